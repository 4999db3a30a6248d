/*
 * Robolectric tests of the settings screen. Each test works on the activity the field builds,
 * clicks views by id, idles the main looper, and then checks which fragment fills
 * setting_container or which dialog ShadowDialog saw last. The MainActivity tests check that it
 * hands off to SettingsActivity both on launch and when it comes back to the front. An AboutDialog
 * is already showing once setup ends, so any test about dialogs has to allow for it.
 */
package com.renvetro.mirroringOBkwd.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.mirroringOBkwd.MainActivity;
import com.renvetro.mirroringOBkwd.R;
import com.renvetro.mirroringOBkwd.settings.about.AboutDialog;
import com.renvetro.mirroringOBkwd.settings.fragment.FaqOneFragment;
import com.renvetro.mirroringOBkwd.settings.fragment.FaqTwoFragment;
import com.renvetro.mirroringOBkwd.settings.fragment.SettingMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity
     * taken through create, start and resume by setup().
     */
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    private Fragment shown() {
        return settings.getFragmentManager().findFragmentById(R.id.setting_container);
    }

    private void tap(int id) {
        settings.findViewById(id).performClick();
        // Fragment commits and dialog shows that a click triggers are posted to the main looper.
        // Idling runs them before the caller reads the fragment manager; without it shown() could
        // still return the old fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * row and back are view ids and page is the fragment class expected in between. The test
     * passes only if back leaves SettingMainFragment in the container again.
     */
    private void assertFaqOpensAndReturns(int row, Class<? extends Fragment> page, int back) {
        tap(row);
        assertTrue(page.isInstance(shown()));
        tap(back);
        assertTrue(shown() instanceof SettingMainFragment);
    }

    @Test
    public void launcherOpensTheSettingsListUnderTheAboutDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // This takes the intent off Robolectric's started-activity queue. If MainActivity started
        // nothing, next is null and the next line throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SettingsActivity opened = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(opened.getFragmentManager().findFragmentById(R.id.setting_container) instanceof SettingMainFragment);
        // This startup dialog is why aboutRowOpensABottomDialogThatOkCloses dismisses it before
        // tapping.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstFaqOpensAndBackReturns() {
        assertFaqOpensAndReturns(R.id.id_setting_faq_one_layout, FaqOneFragment.class, R.id.id_setting_faq_one_back_btn);
    }

    @Test
    public void secondFaqOpensAndBackReturns() {
        assertFaqOpensAndReturns(R.id.id_setting_faq_two_layout, FaqTwoFragment.class, R.id.id_setting_faq_two_back_btn);
    }

    @Test
    public void aboutRowOpensABottomDialogThatOkCloses() {
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        tap(R.id.id_setting_about_layout);
        Dialog about = ShadowDialog.getLatestDialog();
        // Without this check, the dialog shown at startup could pass the checks that follow in
        // place of one opened by the tap.
        assertNotSame(first, about);
        assertTrue(about.isShowing());
        assertEquals(Gravity.BOTTOM, about.getWindow().getAttributes().gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, about.getWindow().getAttributes().width);
        assertTrue(shadowOf(about).isCancelableOnTouchOutside());
        about.findViewById(R.id.id_about_dialog_ok_btn).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void versionRowShowsTheVersionName() {
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.id_setting_app_version_text_view)).getText().toString());
    }

    @Test
    public void comingBackToMainActivityOpensTheSettings() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // This drains the intent from the first launch, so the read on the last line sees only
        // what the restart started.
        shadowOf(main.get()).getNextStartedActivity();
        // This takes the activity fully to the background and back, through onRestart, which is
        // the path the test covers.
        main.pause().stop().restart().start().resume();
        assertTrue(shadowOf(main.get()).isTaskMovedToBack());
        assertEquals(SettingsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
