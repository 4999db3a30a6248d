/*
 * Tests screen capture once the session is open. Granting consent creates one virtual display and
 * streams encoded frames to the head unit, while refusal starts nothing. The restart broadcast
 * rebuilds capture from the stored grant, finish ends it for good, and start rejects a running or
 * uninitialised encoder. ScreenCapture supplies the grant intent, the encoder hooks and the frames
 * fed in.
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

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;

import com.renvetro.mirroringOBkwd.MainActivity;
import com.renvetro.mirroringOBkwd.MirrorSession;
import com.renvetro.mirroringOBkwd.aoa.b.VideoEncoder;

import device.ScreenCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private static final String RESTART = "com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT";
    private MirrorSession session;
    private MainActivity activity;
    private VideoEncoder encoder;

    @Before
    public void attach() {
        // Installed before the session is built, so the encoder the session creates is in place
        // from the start.
        ScreenCapture.installEncoder();
        session = new MirrorSession(true);
        activity = session.activity.get();
        encoder = session.service.getSession();
        // 500 ms lets the activity issue its capture request, which grant() then answers.
        idle(500);
    }

    @After
    public void stop() {
        // Clearing running after each test leaves no encoder marked running into the next.
        encoder.running = false;
    }

    private Intent grant() {
        Intent grant = ScreenCapture.grant();
        // Answers the pending request with RESULT_OK and the grant intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, grant);
        return grant;
    }

    private void assertFrameFlows(byte[] frame) throws InterruptedException {
        ScreenCapture.feed(encoder.codec, frame);
        // Waits for a packet whose byte 2 is 4 and that carries a payload, which skips empty
        // type-4 packets.
        byte[] packet = session.headUnit.next(p -> p[2] == 4 && p.length > 3);
        // Header 0 0 4 comes before the encoded bytes, which pass through unchanged.
        assertArrayEquals(new byte[] {0, 0, 4}, Arrays.copyOf(packet, 3));
        assertArrayEquals(frame, Arrays.copyOfRange(packet, 3, packet.length));
    }

    private int virtualDisplays() {
        // Minus one for the default display, so 0 means no virtual display.
        return session.app.getSystemService(DisplayManager.class).getDisplays().length - 1;
    }

    @Test
    public void grantedCaptureStreamsTheScreen() throws Exception {
        grant();
        assertEquals(1, virtualDisplays());
        Point size = new Point();
        session.app.getSystemService(DisplayManager.class).getDisplays()[1].getRealSize(size);
        // The virtual display is 800 by 480 whatever the device's own size.
        assertEquals(new Point(800, 480), size);
        assertFrameFlows(new byte[] {1, 2, 3, 4, 5});
        // After the grant the app moves its task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void refusedCaptureStartsNothing() {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A refused grant leaves no codec.
        assertNull(encoder.codec);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void restartRebuildsTheCaptureFromTheStoredResult() throws Exception {
        ScreenCapture capture = ScreenCapture.of(grant());
        session.app.sendBroadcast(new Intent(RESTART));
        idle(200);
        // Notification 1001 is posted during the restart.
        assertNotNull(shadowOf(session.app.getSystemService(NotificationManager.class)).getNotification(1001));
        // The restart stops the old capture and releases one encoder before starting again, giving
        // two starts and still only one virtual display.
        assertTrue(capture.stopped);
        assertEquals(1, ScreenCapture.Encoder.released);
        assertEquals(2, capture.starts);
        assertEquals(1, virtualDisplays());
        assertFrameFlows(new byte[] {6, 7});
    }

    @Test
    public void finishEndsTheSessionForGood() throws Exception {
        ScreenCapture capture = ScreenCapture.of(grant());
        // Taken before finish so the test can join that exact thread.
        Thread loop = encoder.encodeThread;
        encoder.finish();
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertEquals(0, virtualDisplays());
        assertTrue(capture.stopped);
        // After finish, a restart must start nothing, so starts stays at 1.
        session.app.sendBroadcast(new Intent(RESTART));
        idle(0);
        assertEquals(1, capture.starts);
    }

    @Test
    public void startRefusesWhileRunningAndWithoutACodec() {
        grant();
        try {
            // start on an encoder that is already running must throw.
            encoder.start();
            fail();
        } catch (RuntimeException running) {
            assertEquals("必须先停止", running.getMessage());
        }
        try {
            // A fresh encoder with no codec must throw, with a different message.
            new VideoEncoder(session.app).start();
            fail();
        } catch (RuntimeException noCodec) {
            assertEquals("请初始化视频编码器", noCodec.getMessage());
        }
    }
}
