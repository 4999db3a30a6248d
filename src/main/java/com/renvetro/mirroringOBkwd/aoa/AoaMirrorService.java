/*
 * Runs the mirroring session as a service: it creates the USB accessory transport, a video encoder
 * session and a Bluetooth host, then reacts to app-wide broadcasts and accessory callbacks.
 * Accessory state changes go to one optional StatusListener, and losing the accessory ends the
 * whole process. A static handler repeatedly sends the screen orientation through DataSender once
 * an acknowledgement broadcast starts it. The foreground notification is posted after a delay, and
 * onDestroy undoes the receiver, handler and Bluetooth registrations made during the service's
 * life.
 */
package com.renvetro.mirroringOBkwd.aoa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.renvetro.mirroringOBkwd.AlarmReceiver;
import com.renvetro.mirroringOBkwd.R;
import com.renvetro.mirroringOBkwd.bluetooth.A2dpConnector;
import com.renvetro.mirroringOBkwd.bluetooth.BluetoothEventManager;
import com.renvetro.mirroringOBkwd.bluetooth.BluetoothHost;
import com.renvetro.mirroringOBkwd.bluetooth.Connector;
import com.renvetro.mirroringOBkwd.aoa.a.DataSender;
import com.renvetro.mirroringOBkwd.aoa.b.VideoEncoder;
import com.renvetro.mirroringOBkwd.aoa.d.ByteUtils;
import com.renvetro.mirroringOBkwd.aoa.e.UsbTransport;

import java.lang.ref.WeakReference;

public class AoaMirrorService extends Service
{
    /**
     * Starts true, so an alarm fired before any accessory callback reports the link as open.
     */
    private boolean accessoryOpen = true;
    private final LocalBinder binder = new LocalBinder();
    private Connector connector;
    private UsbTransport accessoryConnection;
    private VideoEncoder session;
    /**
     * Static, so the handler created by the latest onCreate is shared; MirrorHandler reads this
     * field to schedule its own next message.
     */
    private static Handler mirrorHandler;
    private NotificationManager notificationManager;
    private BluetoothHost bluetoothHost;

    /**
     * Installed on the transport in onCreate and removed in onDestroy only if it is still the
     * installed listener.
     */
    private final UsbTransport.ConnectionListener accessoryCallback = new UsbTransport.ConnectionListener()
    {
        // The listener is told before the session is finished, and the process is then killed
        // about 200 ms after stopSelf. If the sleep is interrupted, the exception is printed and
        // the exit does not happen.
        public final void onDisconnected()
        {
            accessoryOpen = false;
            Log.v("AoaMirrorService", "---onLoseAccessory---");

            if(listener != null)
            {
                listener.onAccessoryLost();
            }

            session.finish();
            stopSelf();
            try
            {
                Thread.sleep(200);
                System.exit(0);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        public final void onConnected()
        {
            accessoryOpen = true;
            Log.v("AoaMirrorService", "---onAccessoryOpened---");

            if(listener != null)
            {
                listener.onAccessoryOpened();
            }
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        // Each action matches one added to the filter in onCreate, so only those four reach this
        // method.
        public final void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            Log.v("AoaMirrorService", "action: " + action);

            if (action.equals("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS"))
            {
                String btAddress = intent.getStringExtra("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS");
                // The flag defaults to 1 when the extra is absent, and it is only logged here.
                int btAuto = intent.getIntExtra("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_BT_AUTO_CONNECTION_FLAG", 0x1);
                Log.v("AoaMirrorService", "btAddress: " + btAddress + " btAuto: " + btAuto);
                if (bluetoothHost != null)
                {
                    bluetoothHost.targetBTAddress(btAddress);
                    // The bonded-device query runs 2 seconds after the target address is set, on
                    // the handler's thread.
                    mirrorHandler.postDelayed(new Runnable()
                    {
                        public final void run()
                        {
                            bluetoothHost.getBluetoothBondedDevices();
                        }
                    }, 2000);

                }
            }
            else if (action.equals("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_HU_BT_CONNECTED"))
            {
                if (bluetoothHost != null)
                {
                    bluetoothHost.connect();
                }
            }
            else if (action.equals("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_SCREEN_INFO_ACK"))
            {
                // One repeating chain: a pending repeat gives way to the send at once.
                mirrorHandler.removeMessages(0);
                mirrorHandler.sendEmptyMessage(0);
            }
            else
            {
                if (action.equals("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT"))
                {
                    // After 200 ms the notification is rebuilt and posted under id 1001, the same
                    // id used by startForeground, so it replaces the foreground notification and
                    // does not add a second one.
                    mirrorHandler.postDelayed(new Runnable()
                    {
                        public final void run()
                        {
                            Notification notification;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                // Creating a channel whose id already exists does not make a
                                // second channel, so repeating this on every restart is harmless.
                                NotificationChannel channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(channel);
                                Notification.Builder builder = new Notification.Builder(AoaMirrorService.this, "channel_id");
                                builder.setContentTitle(getText(R.string.app_name));
                                builder.setContentText(getText(R.string.kenwood_mirror_notification));
                                builder.setSmallIcon(R.mipmap.notification_icon);
                                builder.setOngoing(true);
                                notification = builder.build();
                                notificationManager.notify(1001, notification);
                            }
                            else
                            {
                                notification = new NotificationCompat.Builder(AoaMirrorService.this).setContentTitle(getText(R.string.app_name)).setContentText(getText(R.string.kenwood_mirror_notification)).setSmallIcon(R.mipmap.notification_icon).setOngoing(true).build();
                                notificationManager.notify(1001, notification);
                            }
                        }
                    }, 200);
                }
            }
        }
    };

    /**
     * The order matters: the handler must exist before any registered broadcast can reach the
     * SCREEN_INFO_ACK or RESTART branches, which use it. Foreground promotion is posted 1.5 s
     * later on that handler.
     */
    public void onCreate()
    {
        super.onCreate();
        Log.v("AoaMirrorService", "---onCreate---");

        bluetoothHost = new BluetoothHost(getApplicationContext());
        connector = Connector.getInstance();

        IntentFilter hostFilter = new IntentFilter();
        hostFilter.addAction("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS");
        hostFilter.addAction("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_HU_BT_CONNECTED");
        hostFilter.addAction("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_ON_RECEIVED_SCREEN_INFO_ACK");
        hostFilter.addAction("com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT");

        registerReceiver(statusReceiver, hostFilter);

        accessoryConnection = new UsbTransport(getApplicationContext());

        // From here on, accessory connect and disconnect events reach accessoryCallback.
        accessoryConnection.connectionListener = accessoryCallback;

        session = new VideoEncoder(getApplicationContext());

        mirrorHandler = new MirrorHandler(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1001 is shared with the restart branch in statusReceiver, so later posts
        // update this same foreground notification.
        mirrorHandler.postDelayed(new Runnable()
        {
            public final void run()
            {
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                    Notification.Builder builder = new Notification.Builder(AoaMirrorService.this, "channel_id");
                    builder.setContentTitle(getText(R.string.app_name));
                    builder.setContentText(getText(R.string.kenwood_mirror_notification));
                    builder.setSmallIcon(R.mipmap.notification_icon);
                    builder.setOngoing(true);
                    notification = builder.build();
                    startForeground(1001, notification);
                }
                else
                {
                    notification = new NotificationCompat.Builder(AoaMirrorService.this).setContentTitle(getText(R.string.app_name)).setContentText(getText(R.string.kenwood_mirror_notification)).setSmallIcon(R.mipmap.notification_icon).setOngoing(true).build();
                    startForeground(1001, notification);
                }
            }
        }, 1500);
    }

    /**
     * Cleanup mirrors onCreate: it detaches the accessory listener, stops the orientation loop,
     * removes the notification and receiver, and then releases the Bluetooth resources held by the
     * host.
     */
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("AoaMirrorService", "---onDestroy---");

        // Detach the accessory listener
        if (accessoryConnection.connectionListener == accessoryCallback)
        {
            accessoryConnection.connectionListener = null;
        }

        // Release message
        if (mirrorHandler.hasMessages(0))
        {
            mirrorHandler.removeMessages(0);
        }

        stopForeground(true);
        unregisterReceiver(statusReceiver);
        if (bluetoothHost != null)
        {
            // Each level of the Bluetooth object chain is null-checked, so a host whose profile
            // controller or listener never formed is skipped without error.
            if (bluetoothHost.profileController != null)
            {
                if (bluetoothHost.profileController.profileListener != null)
                {
                    A2dpConnector a2dpConnector = bluetoothHost.profileController.profileListener.a2dpConnector;
                    if (a2dpConnector != null && a2dpConnector.a2dp != null)
                    {
                        // Releases the A2DP profile proxy held by the connector, through the
                        // default adapter.
                        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpConnector.a2dp);
                    }
                }

                if (bluetoothHost.profileController.eventManager != null)
                {
                    BluetoothEventManager eventManager = bluetoothHost.profileController.eventManager;
                    if (eventManager.context != null)
                    {
                        eventManager.context.unregisterReceiver(eventManager.stateReceiver);
                    }
                }

                if (bluetoothHost.profileController.eventManager != null)
                {
                    BluetoothEventManager eventManager = bluetoothHost.profileController.eventManager;
                    // The listener list is locked while the scan callback is removed, matching the
                    // lock on the same list object.
                    synchronized (eventManager.stateListeners)
                    {
                        eventManager.stateListeners.remove(bluetoothHost.scanCallback);
                    }
                }
            }
        }
    }

    public IBinder onBind(Intent intent)
    {
        Log.v("AoaMirrorService", "---onBind---");
        return binder;
    }

    /**
     * Each start command sets a one-shot wakeup alarm 1000 ms later on the elapsed-realtime clock.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending broadcast, and its extra is
     * replaced with the current accessoryOpen value.
     */
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        Log.v("AoaMirrorService", "---onStartCommand---");

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAtMillis = SystemClock.elapsedRealtime() + 1000;
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.putExtra("com.renvetro.mirroringOBkwd.NAME_AOA_CONNECTION_STATUS", accessoryOpen);
        // Set the alarm
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return super.onStartCommand(intent, flag, startId);
    }

    public boolean onUnbind(Intent intent)
    {
        Log.v("AoaMirrorService", "---onUnbind---");
        return super.onUnbind(intent);
    }

    /**
     * Holds at most one listener; setListener replaces the previous one, and a null value makes
     * the accessory callbacks skip notification.
     */
    private StatusListener listener;

    public StatusListener getListener()
    {
        return listener;
    }

    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    public UsbTransport getAccessoryConnection()
    {
        return accessoryConnection;
    }

    public VideoEncoder getSession()
    {
        return session;
    }

    /**
     * Clients in the same process bound through onBind reach the running service instance through
     * the service field.
     */
    public final class LocalBinder extends Binder
    {
        public final AoaMirrorService service = AoaMirrorService.this;
    }

    public interface StatusListener
    {
        void onAccessoryOpened();

        void onAccessoryLost();
    }

    /**
     * Holds the service only weakly, so a pending message does not keep a destroyed service
     * reachable through the handler.
     */
    private static final class MirrorHandler extends Handler
    {
        private final WeakReference<AoaMirrorService> serviceRef;

        public MirrorHandler(AoaMirrorService service)
        {
            this.serviceRef = new WeakReference<>(service);
        }

        /**
         * Message 0 reads the configuration orientation, the display metrics and the rotation,
         * then sends them if a DataSender instance exists. It then reschedules itself whether or
         * not anything was sent.
         */
        public final void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 0:
                    int orientation = this.serviceRef.get().getResources().getConfiguration().orientation;
                    WindowManager windowManager = (WindowManager)this.serviceRef.get().getSystemService(WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    Log.v("AoaMirrorService", "---rotation---" + rotation);
                    DataSender dataSender = DataSender.getInstance();
                    if (dataSender != null)
                    {
                        int widthPixels = displayMetrics.widthPixels;
                        int heightPixels = displayMetrics.heightPixels;
                        Log.v("SendingDataHandler", "---sendOrientationChange: " + orientation);
                        // A zero orientation, which is Configuration.ORIENTATION_UNDEFINED, or a
                        // zero-sized display skips the send, but the loop still continues below.
                        if (orientation != 0 && widthPixels != 0 && heightPixels != 0)
                        {
                            // The packet is five bytes: 0, the two bytes of shortToBytes(7), the
                            // orientation, then the rotation. For example, landscape (2) at
                            // ROTATION_90 (1) gives {0, b0, b1, 2, 1}.
                            dataSender.send(new byte[]{0, ByteUtils.shortToBytes(7)[0], ByteUtils.shortToBytes(7)[1], (byte)orientation, (byte)rotation});
                        }
                    }
                    // Send the orientation again every second
                    mirrorHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
            }
        }
    }
}
