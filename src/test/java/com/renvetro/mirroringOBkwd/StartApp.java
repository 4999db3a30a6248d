/*
 * Runs the app end to end in one test and prints what it shows rather than asserting. The launcher
 * start of MainActivity is followed to the activity it opens, which is then built as
 * SettingsActivity. The texts on that screen and on the latest dialog are printed, and the screen
 * is saved as a PNG. Then a permitted head unit session starts, the looper runs for 500 ms, and
 * the first frame the head unit decodes is printed. When that frame is type 1, its geometry fields
 * are printed too.
 */
package com.renvetro.mirroringOBkwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.mirroringOBkwd.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app in Robolectric, its host here, as the system would: from the launcher, then from
 * an attached head unit (the stand-in in stubs/). Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // If the launcher start opened nothing, this is null and the next line throws a
        // NullPointerException.
        Intent opened = shadowOf(main).getNextStartedActivity();
        System.out.println("Launcher start opens " + opened.getComponent().getShortClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        View screen = settings.getWindow().getDecorView();
        print("Settings screen:", screen);
        // getLatestDialog is null if the settings screen showed no dialog, which would end the run
        // here.
        print("Dialog over it:", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Native graphics mode gives the decor view a real size and real pixels. A zero width or
        // height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist,
        // as it does in a Maven build.
        try (FileOutputStream png = new FileOutputStream("target/settings.png")) {
            // PNG is lossless and ignores the quality argument; 100 is just a legal value.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Picture of the settings screen: target/settings.png");

        MirrorSession session = new MirrorSession(true);
        System.out.println("Head unit attached; accessory open: " + session.headUnit.open);
        MirrorSession.idle(500);
        // p -> true accepts whatever frame comes first.
        byte[] packet = session.headUnit.next(p -> true);
        System.out.println("Head unit decoded a frame: header " + Arrays.toString(Arrays.copyOf(packet, 3))
                + ", payload " + Arrays.toString(Arrays.copyOfRange(packet, 3, packet.length)));
        // Header byte 1 marks the geometry frame. It holds orientation, then width and height as
        // big-endian 16-bit values, then rotation. For example, bytes 0x03 0x20 give a width of
        // 800.
        if (packet[0] == 1) {
            System.out.printf("  geometry: orientation %d, width %d, height %d, rotation %d%n", packet[3],
                    (packet[4] & 0xff) << 8 | packet[5] & 0xff, (packet[6] & 0xff) << 8 | packet[7] & 0xff, packet[8]);
        }
    }

    private static void print(String title, View root) {
        System.out.println(title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Only shown TextViews are printed; a hidden one is skipped along with its text.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
