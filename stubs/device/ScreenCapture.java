package device;

import android.app.ActivityOptions;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.PermissionEnforcer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's screen-capture service, a device: the projection binder that a granted
 * capture request hands back, from which MediaProjectionManager builds a real MediaProjection.
 * The H.264 encoder is Robolectric's MediaCodec shadow; the screen's part, frames entering the
 * encoder, is done by feed().
 */
public final class ScreenCapture extends IMediaProjection.Stub {
    public int starts;
    public boolean stopped;

    private ScreenCapture() {
        super(new PermissionEnforcer() {
        });
    }

    /** The result data of a granted capture request, holding a new projection binder. */
    public static Intent grant() {
        // Robolectric turns on every change whatever the target; the phone asks a projection
        // callback only of apps that target 34 or later, and this app targets 30.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                return change != 269849258L;
            }
        });
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new ScreenCapture());
        return new Intent().putExtras(extras);
    }

    public static ScreenCapture of(Intent grant) {
        return (ScreenCapture) grant.getExtras().getBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION");
    }

    /** Makes an H.264 encoder available; it hands each frame on as its encoded buffer. */
    public static void installEncoder() {
        Encoder.released = 0;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    /** Puts one screen frame into the encoder, as the screen does through the input surface. */
    public static void feed(MediaCodec codec, byte[] frame) {
        int index = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(index).put(frame);
        codec.queueInputBuffer(index, 0, frame.length, 0, 0);
    }

    /** Robolectric's encoder, counting the codecs released, as the phone frees their hardware. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        public static int released;

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        // The callback is ignored and the call is only counted. The real projection service keeps
        // the callback and calls its onStop when the projection ends, so here no callback ever
        // learns of a stop.
        starts++;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
