/*
 * Mirrors the screen into an H.264 stream and feeds it to DataSender. start obtains a
 * MediaProjection from the stored permission result and builds an 800×480 AVC encoder with surface
 * input, plus a virtual display that draws into it. Then it runs a thread that drains encoded
 * output and wraps each buffer in a three-byte header. A receiver registered in the constructor
 * tears everything down and calls start again on the restart broadcast; finish tears down for good
 * and unregisters it.
 */
package com.renvetro.mirroringOBkwd.aoa.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.renvetro.mirroringOBkwd.aoa.a.DataSender;
import com.renvetro.mirroringOBkwd.aoa.d.ByteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoEncoder {
    private int width;
    private int height;
    private int densityDpi;
    /**
     * Read by the encode thread on each pass; finish and a restart clear it, so the loop ends
     * after its current dequeue.
     */
    public volatile boolean running;
    public MediaCodec codec;
    public Context context;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    /**
     * resultCode and resultData hold the screen-capture permission result; without resultData,
     * start only opens the MAIN/LAUNCHER activity.
     */
    public int resultCode;
    public Intent resultData = null;
    /**
     * Reused for every dequeue, and only the encode thread touches it.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public Thread encodeThread;

    /**
     * Registers the restart receiver right away, so finish has to run to unregister it. Only
     * densityDpi comes from the real display; the capture size is fixed at 800×480 whatever the
     * screen.
     */
    public VideoEncoder(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT");
        this.context.registerReceiver(this.restartReceiver, filter);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        this.densityDpi = metrics.densityDpi;
        this.width = 800;
        this.height = 480;
        Log.v("VideoEncoder", "--mScreenDensity-" + this.densityDpi);
    }

    /**
     * Does nothing while a virtual display exists, so start reuses codec until releaseDisplay
     * clears the display. Needs projection to be non-null. The codec's input surface is the
     * display's target, so mirrored frames reach the encoder directly. If the encoder can't be
     * created, it returns and codec is left unchanged.
     */
    private void configureEncoder() {
        MediaFormat format;
        MediaCodec codec;
        Surface inputSurface;
        if (this.virtualDisplay == null) {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // 4 Mbit/s and 30 fps, with a key frame every second, since KEY_I_FRAME_INTERVAL is in
            // seconds.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            this.virtualDisplay = this.projection.createVirtualDisplay("-display", this.width, this.height, this.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface, null, null);
            this.codec = codec;
        }
    }

    /**
     * The order is projection, then configureEncoder, then the checks and the thread. On a first
     * call with resultData null, the launcher activity is opened and no projection results.
     * Because codec is then still null, the RuntimeException follows.
     */
    public final void start() {
        Intent startIntent;

        if (this.projection == null) {
            if (this.resultData == null) {
                startIntent = new Intent("android.intent.action.MAIN");
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.addCategory("android.intent.category.LAUNCHER");
                this.context.startActivity(startIntent);
            } else {
                this.projection = ((MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(this.resultCode, this.resultData);
            }
            if (this.projection != null) {
                configureEncoder();
            }
        } else {
            configureEncoder();
        }

        // Throws when no encoder was built, or when the encode loop is still marked running.
        if (this.codec == null) {
            throw new RuntimeException("请初始化视频编码器");
        } else if (this.running) {
            throw new RuntimeException("必须先停止");
        } else {
            // codec.start runs on this thread. Each dequeue waits up to 10000 µs (10 ms), and any
            // exception ends the thread after printing it.
            this.encodeThread = new Thread() {
                public final void run() {
                    byte[] frame;
                    VideoEncoder.this.codec.start();
                    while (VideoEncoder.this.running) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        try {
                            int id = VideoEncoder.this.codec.dequeueOutputBuffer(VideoEncoder.this.bufferInfo, 10000);
                            Log.v("VideoEncoder", "------id = " + id);
                            // Every pass that yields no frame still sends a header-only packet.
                            // Try-again-later first sleeps 10 ms.
                            if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                frame = new byte[0];
                                VideoEncoder.sendPacket(frame);
                            } else if (id == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                try {
                                    sleep(10);
                                } catch (InterruptedException e) {
                                }
                                frame = new byte[0];
                                VideoEncoder.sendPacket(frame);
                            } else if (id < 0) {
                                frame = new byte[0];
                                VideoEncoder.sendPacket(frame);
                            } else {
                                // bufferInfo.size bytes are copied out, and the buffer is returned
                                // to the codec only after the copy is queued; render is false
                                // because nothing displays it.
                                ByteBuffer outputBuffer = VideoEncoder.this.codec.getOutputBuffer(id);
                                frame = new byte[VideoEncoder.this.bufferInfo.size];
                                outputBuffer.get(frame);
                                Log.v("VideoEncoder", "Frame: " + frame.length);
                                Log.v("VideoEncoder", "Size: " + VideoEncoder.this.bufferInfo.size);
                                VideoEncoder.sendPacket(frame);
                                VideoEncoder.this.codec.releaseOutputBuffer(id, false);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            return;
                        }
                    }
                }
            };
            this.running = true;
            this.encodeThread.start();
        }
    }

    /**
     * Prefixes data with byte 0 and the big-endian command 4 (0x00 0x04), then queues it with no
     * ack wait. A 100-byte frame becomes a 103-byte packet; an empty frame gives the three header
     * bytes alone.
     */
    static void sendPacket(byte[] data) {
        DataSender sender;
        byte[] packetData;
        byte[] cmdBytes;
        sender = DataSender.getInstance();
        if (sender != null) {
            packetData = new byte[(data.length + 3)];
            packetData[0] = 0;
            cmdBytes = ByteUtils.shortToBytes(4);
            packetData[1] = cmdBytes[0];
            packetData[2] = cmdBytes[1];
            System.arraycopy(data, 0, packetData, 3, data.length);

            sender.send(packetData);
        }
    }

    /**
     * Tears the encoder down and rebuilds it, in order. Clearing running lets the encode loop
     * exit. The codec is stopped and released. Releasing the display lets configureEncoder build a
     * new one. Stopping the projection makes start obtain a fresh one from resultData. This runs on
     * the broadcast thread and sleeps 100 ms there.
     */
    public BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.v("VideoEncoder", "---onReceive: " + intent.getAction());

            if ("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT".equals(intent.getAction())) {
                VideoEncoder.this.running = false;
                // The old thread is not joined; it sees running false on its next pass.
                VideoEncoder.this.encodeThread = null;
                if (VideoEncoder.this.codec != null) {
                    VideoEncoder.this.codec.stop();
                    VideoEncoder.this.codec.release();
                }
                VideoEncoder.this.releaseDisplay();
                VideoEncoder.this.stopProjection();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                VideoEncoder.this.start();
            }
        }
    };

    /**
     * Ends the session for good: the encode loop stops, the codec is released with the display
     * and the projection, and restart broadcasts no longer reach this encoder.
     */
    public final void finish() {
        this.running = false;
        this.encodeThread = null;
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
        }
        releaseDisplay();
        stopProjection();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // finish can run only once per encoder.
        this.context.unregisterReceiver(this.restartReceiver);
    }

    /**
     * Clearing the field makes the next start request a new projection from resultData.
     */
    public final void stopProjection() {
        if (this.projection != null) {
            this.projection.stop();
            this.projection = null;
        }
    }

    /**
     * Clearing the field is what lets configureEncoder build a new codec and display.
     */
    public final void releaseDisplay() {
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
    }

}
