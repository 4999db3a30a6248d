/*
 * Brings up mirroring when launched by a USB accessory attachment: the activity starts and binds
 * AoaMirrorService, then hands the first attached accessory to the service's UsbTransport, asking
 * for USB permission if needed. When the service reports the accessory opened, the activity takes
 * a wake lock, asks for screen capture and sends a display-info packet through DataSender. The
 * capture result is stored on the service's VideoEncoder, which is then started. On accessory loss
 * it releases the wake lock, detaches its listener, unbinds and finishes every activity in the
 * application's list. Any other launch goes straight to SettingsActivity.
 */
package com.renvetro.mirroringOBkwd;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.renvetro.mirroringOBkwd.aoa.AoaMirrorService;
import com.renvetro.mirroringOBkwd.aoa.a.DataSender;
import com.renvetro.mirroringOBkwd.aoa.a.MirrorInitializer;
import com.renvetro.mirroringOBkwd.aoa.b.VideoEncoder;
import com.renvetro.mirroringOBkwd.aoa.e.UsbTransport;
import com.renvetro.mirroringOBkwd.aoa.d.ByteUtils;
import com.renvetro.mirroringOBkwd.settings.SettingsActivity;

import java.util.Iterator;

public class MainActivity extends AppCompatActivity {

    /**
     * Used only to delay the post-open work by 500 ms.
     */
    private final static Handler mainHandler = new Handler();
    /**
     * Stays null when PowerManager is unavailable, so both the acquire and the release check for
     * null.
     */
    public PowerManager.WakeLock wakeLock;
    private AoaMirrorService.LocalBinder serviceBinder;
    private KenwoodMirrorApplication application;
    /**
     * Set by onRestart; onResume then sends the task to the back and opens settings instead of
     * showing this screen again.
     */
    private boolean wasRestarted = false;
    /**
     * Whichever of onDestroy or onAccessoryLost unbinds first clears this, so the other skips
     * unbindService.
     */
    private boolean serviceBound = false;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v("MainActivity", "---onServiceConnected---");
            // The listener is registered before the transport is touched, so open and loss events
            // from the service reach accessoryCallback.
            MainActivity.this.serviceBinder = (AoaMirrorService.LocalBinder) iBinder;
            MainActivity.this.serviceBinder.service.setListener(MainActivity.this.accessoryCallback);
            UsbTransport transport = MainActivity.this.serviceBinder.service.getAccessoryConnection();
            // Take the first attached accessory, asking for permission first if it is not granted yet
            UsbAccessory[] accessoryList;
            UsbAccessory accessory;
            // Only a transport still in state 0 looks for an accessory; getAccessoryList returns
            // null when none is attached, which leaves accessory null and ends in the log below.
            if (transport.state == 0 && (accessoryList = transport.usbManager.getAccessoryList()) != null) {
                accessory = accessoryList[0];
            } else {
                accessory = null;
            }
            if (accessory != null) {
                if (transport.usbManager.hasPermission(accessory)) {
                    transport.setAccessory(accessory);
                    // The transport moves to state 1 only once the accessory is opened. After a
                    // permission request, the state stays 0 until the grant opens it.
                    transport.state = 1;
                    return;
                }
                Log.v("UsbTransport", "usb manager send permission request");
                // requestPermission returns at once; the user's answer arrives later as a
                // broadcast carrying this action.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(transport.context, 0,
                        new Intent("com.example.autolink.action.USB_PERMISSION"), 0);
                transport.usbManager.requestPermission(accessory, permissionIntent);
                return;
            }
            Log.v("UsbTransport", "usb manager accessory is null");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Log.v("MainActivity", "---onServiceDisconnected---");
            // Clearing the binder makes onActivityResult and onAccessoryLost skip their service
            // calls, and the activity closes because it cannot work unbound.
            MainActivity.this.serviceBinder = null;
            MainActivity.this.finish();
        }
    };

    private final AoaMirrorService.StatusListener accessoryCallback = new AoaMirrorService.StatusListener() {
        @Override
        public final void onAccessoryLost() {
            Log.v("MainActivity", "---onLoseAccessory---");
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (serviceBinder != null) {
                // Clears the listener only if it is still this activity's callback, so one set by
                // another component is left in place.
                if (serviceBinder.service.getListener() == MainActivity.this.accessoryCallback) {
                    serviceBinder.service.setListener(null);
                }
                if (serviceBound) {
                    unbindService(serviceConnection);
                    serviceBound = false;
                }
            }
            // finish() does not run onDestroy during this loop, so removeActivity cannot change
            // the list while it is being iterated.
            Iterator<Activity> it = application.activities.iterator();
            while (it.hasNext()) {
                it.next().finish();
            }
        }

        @Override
        public final void onAccessoryOpened() {
            if (wakeLock != null) {
                wakeLock.acquire();
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // MediaProjection exists from API 21 (Lollipop); on older releases no capture
                    // is requested, but the display packet below is still sent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Request code 2000 is the one onActivityResult matches to receive the
                        // capture grant.
                        MainActivity.this.startActivityForResult(((MediaProjectionManager) MainActivity.this.getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 2000);
                    }
                    int orientation = MainActivity.this.getResources().getConfiguration().orientation;
                    WindowManager windowManager = (WindowManager) MainActivity.this.getSystemService(WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // getRealMetrics gives the full display size, including areas taken by system
                    // bars.
                    windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    DataSender dataSender = DataSender.getInstance();
                    if (dataSender != null) {
                        int widthPixels = displayMetrics.widthPixels;
                        int heightPixels = displayMetrics.heightPixels;
                        // Orientation 0 is Configuration.ORIENTATION_UNDEFINED; the packet is
                        // skipped in that case, for a zero width or height, and when no DataSender
                        // exists.
                        if (orientation != 0 && widthPixels != 0 && heightPixels != 0) {
                            // Nine bytes: a leading 1, a two-byte length, the orientation byte,
                            // two-byte width, two-byte height and the rotation byte. For a
                            // 1080x2340 portrait screen at rotation 0 the fields are 1, 6, 1,
                            // 1080, 2340, 0.
                            byte[] packet = new byte[9];
                            packet[0] = 1;
                            // The length 6 counts the bytes after it: orientation 1 + width 2 +
                            // height 2 + rotation 1.
                            byte[] lengthBytes = ByteUtils.shortToBytes(6);
                            packet[1] = lengthBytes[0];
                            packet[2] = lengthBytes[1];
                            // Configuration orientation is 1 for portrait and 2 for landscape, so
                            // it fits in one byte.
                            packet[3] = (byte) orientation;
                            byte[] widthBytes = ByteUtils.shortToBytes(widthPixels);
                            packet[4] = widthBytes[0];
                            packet[5] = widthBytes[1];
                            byte[] heightBytes = ByteUtils.shortToBytes(heightPixels);
                            packet[6] = heightBytes[0];
                            packet[7] = heightBytes[1];
                            // Display.getRotation returns 0 to 3 for 0, 90, 180 and 270 degrees.
                            packet[8] = (byte) rotation;
                            dataSender.send(packet);
                        }
                    }
                }
            }, 500L);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("MainActivity", "---onActivityResult---" + requestCode);
        switch (requestCode) {
            case 2000:
                // A cancelled or empty capture result starts nothing and leaves the activity in
                // front.
                if (resultCode == RESULT_OK && data != null) {
                    if (this.serviceBinder != null) {
                        Log.v("AoaMirrorService", "---onActivityResult---");
                        // The capture grant is stored on the service's session, which is then
                        // started; if no service is bound, the grant is dropped.
                        VideoEncoder session = this.serviceBinder.service.getSession();
                        session.resultData = data;
                        session.resultCode = resultCode;
                        session.start();
                    }
                    // The task goes to the back even when no service was bound.
                    moveTaskToBack(true);
                }
                return;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The cast requires the app's Application class to be KenwoodMirrorApplication.
        application = (KenwoodMirrorApplication) getApplication();
        application.addActivity(this);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // The lock is only created here; it is acquired when the accessory opens and released
            // when it is lost.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "kenwood:WakeLock");
        }
        MirrorInitializer.init(getApplicationContext());
        Log.v("MainActivity", "---onCreate---");
        // Only a launch from the accessory-attached action starts the service; the version split
        // matches AlarmReceiver.
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(getIntent().getAction())) {
            Log.v("MainActivity", "---USB_ACCESSORY_ATTACHED---");
            Intent startIntent = new Intent();
            startIntent.setClass(this, AoaMirrorService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(startIntent);
            } else {
                startForegroundService(startIntent);
            }
            // serviceBound is set at once, so onDestroy and onAccessoryLost unbind.
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
            return;
        }
        // Any other launch opens settings and closes this activity.
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.v("MainActivity", "---onDestroy---");
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Keeps the application's activity list limited to live activities, so onAccessoryLost
        // finishes only those.
        application.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        wasRestarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user comes back to this activity after it was stopped, the task moves to the
        // back and settings opens in its place.
        if (wasRestarted) {
            moveTaskToBack(true);
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }
}
