/*
 * Tests the accessory link through MirrorSession. It covers opening on attach with and without USB
 * permission, the foreground notification and the keep-alive alarm, and the geometry frame sent
 * after opening. It also covers the mapping of head unit commands to broadcasts, the repeating
 * orientation frame, detach ending the session once, and DataSender's order and failure handling.
 * HeadUnit reads what the app writes and feeds frames back in over real threads, so many checks
 * rely on sleeps or polling.
 */
package com.renvetro.mirroringOBkwd.aoa;

import static com.renvetro.mirroringOBkwd.MirrorSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.renvetro.mirroringOBkwd.AlarmReceiver;
import com.renvetro.mirroringOBkwd.MirrorSession;
import com.renvetro.mirroringOBkwd.aoa.a.DataSender;
import com.renvetro.mirroringOBkwd.aoa.c.CallbackHub;
import com.renvetro.mirroringOBkwd.aoa.c.FrameListener;

import device.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AccessoryLinkTest {
    /**
     * Must match the action prefix MirrorInitializer uses.
     */
    private static final String PREFIX = "com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_";

    @Test
    public void attachOpensThePermittedAccessory() {
        MirrorSession session = new MirrorSession(true);
        assertTrue(session.headUnit.open);
        assertNotNull(session.service.getListener());
    }

    @Test
    public void attachWithoutPermissionOpensOnlyOnTheGrant() {
        MirrorSession session = new MirrorSession(false);
        assertFalse(session.headUnit.open);
        // The permission answer is built the way a USB permission result arrives: the accessory
        // extra plus a granted flag.
        Intent answer = new Intent("com.example.autolink.action.USB_PERMISSION").putExtra("accessory", session.headUnit.accessory);
        // A refusal must leave the accessory closed; only the later grant opens it.
        session.app.sendBroadcast(new Intent(answer).putExtra("permission", false));
        // idle(0) delivers the broadcast on the main looper.
        idle(0);
        assertFalse(session.headUnit.open);
        session.app.sendBroadcast(new Intent(answer).putExtra("permission", true));
        idle(0);
        assertTrue(session.headUnit.open);
    }

    @Test
    public void serviceNotifiesAndKeepsItselfStartedByAlarm() {
        MirrorSession session = new MirrorSession(true);
        // No notification right after create; it must appear within the next 1.5 s of looper time.
        assertNull(shadowOf(session.service).getLastForegroundNotification());
        idle(1500);
        Notification notification = shadowOf(session.service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("channel_id", notification.getChannelId());

        // onStartCommand schedules the keep-alive alarm, which is expected 1000 ms after the fake
        // clock's present time.
        session.service.onStartCommand(new Intent(), 0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(session.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Robolectric's clock moves only on idle, so elapsedRealtime here equals its value when
        // the alarm was set.
        assertEquals(android.os.SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(fired.getBooleanExtra("com.renvetro.mirroringOBkwd.NAME_AOA_CONNECTION_STATUS", false));
        // Cleared so the next check sees only the start the receiver causes.
        shadowOf(session.app).clearStartedServices();
        new AlarmReceiver().onReceive(session.app, fired);
        assertEquals(AoaMirrorService.class.getName(), shadowOf(session.app).getNextStartedService().getComponent().getClassName());
        // With the status extra false, the receiver starts nothing.
        new AlarmReceiver().onReceive(session.app, new Intent(fired).putExtra("com.renvetro.mirroringOBkwd.NAME_AOA_CONNECTION_STATUS", false));
        assertNull(shadowOf(session.app).getNextStartedService());
    }

    @Test
    public void openedAccessoryGetsTheGeometryAndCaptureIsAsked() throws Exception {
        MirrorSession session = new MirrorSession(true);
        // The wake lock is already held right after attach, before any idling.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(500);
        // After 500 ms the activity has asked for a result with request code 2000.
        assertEquals(2000, shadowOf(session.activity.get()).getNextStartedActivityForResult().requestCode);
        DisplayMetrics metrics = new DisplayMetrics();
        session.activity.get().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        byte[] geometry = session.headUnit.next(1, 6);
        int orientation = session.app.getResources().getConfiguration().orientation;
        // The expected bytes are header 1 0 6, then orientation, big-endian width and height, and
        // a zero byte. For example, a height of 480 gives the bytes 0x01 0xE0.
        assertArrayEquals(new byte[] {1, 0, 6, (byte) orientation, (byte) (metrics.widthPixels >> 8), (byte) metrics.widthPixels,
                (byte) (metrics.heightPixels >> 8), (byte) metrics.heightPixels, 0}, geometry);
    }

    @Test
    public void headUnitCommandsBecomeBroadcasts() throws Exception {
        MirrorSession session = new MirrorSession(true);
        // None of the first four frames may produce a broadcast. Command 9 is unknown, first byte
        // 1 is not a command frame, and the two built with HeadUnit.frame must yield no command
        // either.
        session.headUnit.send(0, 9);
        // Pauses give the read thread time to handle each frame on its own before the next one.
        Thread.sleep(200);
        session.headUnit.send(1, 2);
        Thread.sleep(200);
        session.headUnit.send(HeadUnit.frame('A', 'r', 0, 2));
        Thread.sleep(200);
        byte[] badLength = HeadUnit.frame('a', 'r', 0, 2);
        badLength[8] = 1;
        session.headUnit.send(badLength);
        Thread.sleep(200);
        // Header 0 1 plus six address bytes makes 9 bytes with no flag byte, so the intent must
        // lack the flag extra.
        session.headUnit.send(0, 1, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F);
        Intent address = session.broadcast(PREFIX + "ON_RECEIVED_BT_MAC_ADDRESS");
        assertEquals("0A:1B:2C:3D:4E:5F", address.getStringExtra(PREFIX + "ON_RECEIVED_BT_MAC_ADDRESS"));
        assertFalse(address.hasExtra(PREFIX + "ON_BT_AUTO_CONNECTION_FLAG"));
        // Exactly one broadcast shows that none of the earlier frames produced one.
        assertEquals(1, shadowOf(session.app).getBroadcastIntents().size());
        shadowOf(session.app).clearBroadcastIntents();

        // Only five address bytes, so the length check drops this frame.
        session.headUnit.send(0, 1, 1, 2, 3, 4, 5);
        Thread.sleep(200);
        session.headUnit.send(0, 1, 1, 2, 3, 4, 5, 6, 0);
        // getIntExtra falls back to -1, so reading 0 shows the flag byte was attached.
        assertEquals(0, session.broadcast(PREFIX + "ON_RECEIVED_BT_MAC_ADDRESS").getIntExtra(PREFIX + "ON_BT_AUTO_CONNECTION_FLAG", -1));
        session.headUnit.send(0, 2);
        assertNotNull(session.broadcast(PREFIX + "ON_RECEIVED_HU_BT_CONNECTED"));
        session.headUnit.send(0, 3);
        assertNotNull(session.broadcast(PREFIX + "ON_RECEIVED_SCREEN_INFO_ACK"));
        session.headUnit.send(0, 4);
        assertNotNull(session.broadcast(PREFIX + "RESTART_SCREEN_SHOT"));
        // Four after clearing, so the five-byte address frame added none.
        assertEquals(4, shadowOf(session.app).getBroadcastIntents().size());
    }

    @Test
    public void screenInfoAckSendsTheOrientationEverySecond() throws Exception {
        MirrorSession session = new MirrorSession(true);
        // After the ack the app sends a five-byte frame with the orientation at index 3, again
        // every second.
        session.headUnit.send(0, 3);
        // Waited on so the broadcast's delivery is queued before idle(0) runs it.
        session.broadcast(PREFIX + "ON_RECEIVED_SCREEN_INFO_ACK");
        idle(0);
        byte[] orientation = session.headUnit.next(0, 7);
        assertEquals(session.app.getResources().getConfiguration().orientation, orientation[3]);
        assertEquals(5, orientation.length);
        // One more second of fake time must produce another such frame.
        idle(1000);
        assertNotNull(session.headUnit.next(0, 7));
    }

    @Test
    public void detachEndsTheSessionOnce() throws Exception {
        MirrorSession session = new MirrorSession(true);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // USB_STATE with connected set to false is the detach signal.
        Intent detach = new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false);
        // The app ends the process on detach. This SecurityManager turns System.exit into an
        // exception the test can catch, and allows every other check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            session.app.sendBroadcast(detach);
            try {
                idle(0);
                // Reaching this line means exit was never called.
                fail("the process should exit");
            } catch (SecurityException exit) {
                assertEquals("exit 0", exit.getMessage());
            }
            // A second detach must not repeat the shutdown: no exit is thrown here, and the single
            // unbind below proves it.
            session.app.sendBroadcast(detach);
            idle(0);
        } finally {
            System.setSecurityManager(null);
        }
        // Gives the link's threads time to close the accessory.
        Thread.sleep(200);
        assertFalse(session.headUnit.open);
        assertFalse(wakeLock.isHeld());
        assertEquals(1, shadowOf(session.app).getUnboundServiceConnections().size());
        assertTrue(session.activity.get().isFinishing());
        assertFalse(session.service.getSession().running);
        assertTrue(shadowOf(session.service).isStoppedBySelf());
    }

    @Test
    public void packetsReachTheHeadUnitInOrderAndFramed() throws Exception {
        MirrorSession session = new MirrorSession(true);
        // First byte 9 keeps these apart from the app's own frames. The sizes vary, including an
        // empty payload and bytes above 127, to show that framing keeps each packet whole.
        byte[][] packets = {{9, 0, 1, (byte) 200, (byte) 100}, {9, 0, 2}, {9, 0, 3, 7}};
        for (byte[] packet : packets) {
            DataSender.getInstance().send(packet);
        }
        for (byte[] packet : packets) {
            // Read back in the order they were sent.
            assertArrayEquals(packet, session.headUnit.next(p -> p[0] == 9));
        }
    }

    @Test
    public void aPacketWhoseSendFailsIsDroppedAndTheQueueGoesOn() throws Exception {
        MirrorSession session = new MirrorSession(true);
        // The real link is kept and wrapped, so that only the first type-9 packet fails.
        FrameListener link = CallbackHub.getInstance().frameListener;
        AtomicBoolean failed = new AtomicBoolean();
        CallbackHub.getInstance().frameListener = data -> {
            // compareAndSet makes the throw happen exactly once.
            if (data[0] == 9 && failed.compareAndSet(false, true)) {
                throw new IllegalStateException("link failed");
            }
            link.onFrame(data);
        };
        DataSender.getInstance().send(new byte[] {9, 0, 1});
        DataSender.getInstance().send(new byte[] {9, 0, 2});
        // The failed packet is not retried: the head unit's first type-9 frame is the second
        // packet.
        assertArrayEquals(new byte[] {9, 0, 2}, session.headUnit.next(p -> p[0] == 9));
    }
}
