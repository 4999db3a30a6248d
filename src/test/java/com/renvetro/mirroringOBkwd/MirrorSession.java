/*
 * Test helper that builds one attached mirroring session in Robolectric. It creates an
 * AoaMirrorService, attaches a HeadUnit with or without USB permission, and makes the bind resolve
 * to that service. MainActivity is then set up with the attach intent. Tests advance the main
 * looper with idle and poll the app's broadcasts with broadcast.
 */
package com.renvetro.mirroringOBkwd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renvetro.mirroringOBkwd.aoa.AoaMirrorService;

import device.HeadUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * A mirroring session started as the system starts it: the head unit attaches, the system opens
 * MainActivity with USB_ACCESSORY_ATTACHED and binds it to the running AoaMirrorService.
 */
public final class MirrorSession {
    public final Application app = RuntimeEnvironment.getApplication();
    public final HeadUnit headUnit;
    public final AoaMirrorService service = Robolectric.buildService(AoaMirrorService.class).create().get();
    public final ActivityController<MainActivity> activity;

    public MirrorSession(boolean permission) {
        // The head unit is attached and the bind answer registered before the activity is built,
        // so both are in place when its setup runs.
        headUnit = HeadUnit.attach(app, permission);
        Intent bind = new Intent(app, AoaMirrorService.class);
        // Makes bindService for this intent return the existing service's binder instead of
        // creating a second service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AoaMirrorService.class), service.onBind(bind));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("android.hardware.usb.action.USB_ACCESSORY_ATTACHED")).setup();
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks due within the given time while advancing the fake clock;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits up to 5 s for the app to have sent a broadcast with this action, then up to 1 s for its
     * delivery to be posted to the main looper: Robolectric records a broadcast before it posts it.
     */
    public Intent broadcast(String action) throws InterruptedException {
        // 100 passes of 50 ms make up the 5 s; if the action never appears, the method returns
        // null.
        for (int i = 0; i < 100; i++) {
            // toArray takes a snapshot, since the app's own threads may add broadcasts while this
            // loop reads.
            for (Object intent : shadowOf(app).getBroadcastIntents().toArray()) {
                if (action.equals(((Intent) intent).getAction())) {
                    // Sleeps while the looper has nothing queued, at most 100 × 10 ms; the
                    // caller's idle then runs the delivery.
                    for (int j = 0; j < 100 && shadowOf(Looper.getMainLooper()).isIdle(); j++) {
                        Thread.sleep(10);
                    }
                    return (Intent) intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
