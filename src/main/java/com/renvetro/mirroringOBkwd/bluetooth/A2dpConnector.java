/*
 * Wraps the A2DP profile proxy: the constructor asks the default adapter for the proxy, and the
 * inner listener stores or clears it as the profile service binds and unbinds. Because the proxy
 * arrives asynchronously, the device operations return false or STATE_DISCONNECTED, or do nothing,
 * until it is set. Connecting first disconnects every other connected or pending device, so only
 * the requested one connects.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.List;

public final class A2dpConnector implements Connector {
    static final ParcelUuid[] AUDIO_UUIDS = {BluetoothUuid.A2DP_SINK, BluetoothUuid.ADV_AUDIO_DIST};
    private Context context;
    public BluetoothA2dp a2dp;

    private final class ProfileServiceListener implements BluetoothProfile.ServiceListener {
        private ProfileServiceListener() {
        }

        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Runs some time after the constructor's request; until then a2dp is null.
            a2dp = (BluetoothA2dp) proxy;
        }

        @Override
        public final void onServiceDisconnected(int profile) {
            a2dp = null;
        }
    }

    A2dpConnector(Context context) {
        this.context = context;
        // The proxy is not ready when the constructor returns; it arrives through
        // ProfileServiceListener.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new ProfileServiceListener(), BluetoothProfile.A2DP);
    }

    @Override
    public final int getProfileId() {
        return BluetoothProfile.A2DP;
    }

    @Override
    public final boolean connect(BluetoothDevice device) {
        // Nothing connects while no proxy is bound.
        if (a2dp == null) {
            return false;
        }
        // Every connected, connecting or disconnecting device is dropped first, so only the
        // requested one connects.
        List<BluetoothDevice> connectedDevices = a2dp.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTING});

        if (connectedDevices != null) {
            for (BluetoothDevice d : connectedDevices) {
                a2dp.disconnect(d);
            }
        }

        try {
            // The try covers only connect; any exception it throws is printed and reported as
            // false.
            return a2dp.connect(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final String getName() {
        return "A2DP";
    }

    @Override
    public final boolean disconnect(BluetoothDevice device) {
        // Reports false when no proxy is bound, without attempting anything.
        return a2dp != null && a2dp.disconnect(device);
    }

    @Override
    public final int getConnectionState(BluetoothDevice device) {
        return a2dp != null ? a2dp.getConnectionState(device) : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public final boolean isPreferred(BluetoothDevice device) {
        // A priority above 0 (off) counts as preferred, but only while a proxy is bound.
        return a2dp != null && a2dp.getPriority(device) > BluetoothProfile.PRIORITY_OFF;
    }

    @Override
    public final void setPreferred(BluetoothDevice device) {
        // Raises the priority to PRIORITY_ON only when it is lower; a higher priority is left
        // unchanged.
        if (a2dp != null && a2dp.getPriority(device) < BluetoothProfile.PRIORITY_ON) {
            a2dp.setPriority(device, BluetoothProfile.PRIORITY_ON);
        }
    }

    @Override
    public final String toString() {
        return "A2DP";
    }
}
