/*
 * Callback set for adapter events: a state change with its previous and new values, discovery
 * starting or finishing, and any change reported for one remote device.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Registered in BluetoothEventManager.stateListeners to hear the adapter's broadcasts.
 */
public interface BluetoothStateListener {
    void onBluetoothStateChanged(int previousState, int state);

    void onScanningStateChanged(boolean started);

    void onDeviceUpdated(BluetoothDevice device);
}
