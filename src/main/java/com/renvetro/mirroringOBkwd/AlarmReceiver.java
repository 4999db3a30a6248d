/*
 * Starts AoaMirrorService when this broadcast carries a true AOA connection-status extra; a
 * missing extra reads as false and does nothing, and any exception from starting the service is
 * printed rather than rethrown.
 */
package com.renvetro.mirroringOBkwd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renvetro.mirroringOBkwd.aoa.AoaMirrorService;

public class AlarmReceiver extends BroadcastReceiver {

    private final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "-----onReceive-----");

        boolean isAoaConnection = intent.getBooleanExtra("com.renvetro.mirroringOBkwd.NAME_AOA_CONNECTION_STATUS", false);
        if (!isAoaConnection) {
            return;
        }

        try {
            Intent serviceIntent = new Intent(context, AoaMirrorService.class);

            // Android O (API 26) and later need startForegroundService for a service started from
            // the background, so startService is kept for older releases only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
                return;
            }

            context.startForegroundService(serviceIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
