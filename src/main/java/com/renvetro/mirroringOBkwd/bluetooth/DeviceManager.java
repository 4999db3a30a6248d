/*
 * Holds the single target head unit and matches any device against it by address string.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Knows the one remote device this app connects to: the head unit.
 */
public final class DeviceManager {
    DeviceConnectionTracker headUnit;

    /**
     * The head unit's tracker when the device has its address, else null.
     */
    DeviceConnectionTracker findDevice(BluetoothDevice device) {
        // Matching by address lets a separately built BluetoothDevice for the same head unit still
        // match. The result is null while no target is set.
        if (headUnit != null && headUnit.device.getAddress().equals(device.getAddress())) {
            return headUnit;
        }
        return null;
    }
}
