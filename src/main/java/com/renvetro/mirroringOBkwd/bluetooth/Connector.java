/*
 * The common face of one Bluetooth profile on a remote device, with connect, disconnect, state and
 * preference calls keyed by the device.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One Bluetooth profile of a remote device.
 */
public interface Connector {
    /**
     * The A2DP connector of the running Bluetooth host; null before a host exists or while
     * Bluetooth has been off since it started.
     */
    static Connector getInstance() {
        // Read on every call, so it follows both the latest host and the latest connector made on
        // STATE_ON.
        BluetoothHost host = BluetoothHost.running;
        return host == null ? null : host.profileController.profileListener.a2dpConnector;
    }

    int getProfileId();

    boolean connect(BluetoothDevice device);

    String getName();

    boolean disconnect(BluetoothDevice device);

    int getConnectionState(BluetoothDevice device);

    boolean isPreferred(BluetoothDevice device);

    void setPreferred(BluetoothDevice device);
}
