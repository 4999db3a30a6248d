/*
 * Drives the phone side of the Bluetooth link to the head unit. targetBTAddress must be called
 * first, to record the head unit in the shared DeviceManager. getBluetoothBondedDevices then
 * connects at once or starts discovery. ScanCallback, registered with the event manager in the
 * constructor, bonds the head unit when discovery reports it. The connect goes through the
 * A2dpConnector that ProfileListener holds, and the static running field lets
 * Connector.getInstance reach that connector.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Connects the phone's A2DP to the head unit whose address the head unit sent: at once when it
 * is bonded, else after discovery finds it and it bonds.
 */
public final class BluetoothHost {
    /**
     * The host made last, whose A2DP connector Connector.getInstance() returns.
     */
    static BluetoothHost running;
    public final BluetoothProfileController profileController;
    public final ScanCallback scanCallback = new ScanCallback();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothHost(Context context) {
        profileController = new BluetoothProfileController(context);
        // The lock is taken on the list itself, the same monitor the controller uses when it adds
        // its own listener.
        synchronized (profileController.eventManager.stateListeners) {
            profileController.eventManager.stateListeners.add(scanCallback);
        }
        // Set last, so a host is visible through Connector.getInstance only once its controller
        // and callback are in place. Constructing another host replaces it.
        running = this;
    }

    /**
     * Any earlier target is replaced with a fresh tracker. getRemoteDevice needs a colon form such
     * as 0A:1B:2C:3D:4E:5F and throws on a malformed address.
     */
    public void targetBTAddress(String address) {
        profileController.deviceManager.headUnit =
                new DeviceConnectionTracker(profileController, adapter.getRemoteDevice(address));
    }

    /**
     * A bonded head unit is connected; otherwise discovery starts, and scanCallback bonds the
     * head unit when it is found.
     */
    public void getBluetoothBondedDevices() {
        DeviceConnectionTracker headUnit = profileController.deviceManager.headUnit;
        // Nothing happens until an address has been given.
        if (headUnit == null) {
            return;
        }
        // BluetoothDevice equality is by address, so a separately built device object for the same
        // head unit still counts as bonded.
        if (adapter.getBondedDevices().contains(headUnit.device)) {
            connect();
        } else {
            adapter.startDiscovery();
        }
    }

    /**
     * Connects A2DP to the head unit.
     */
    public void connect() {
        DeviceConnectionTracker headUnit = profileController.deviceManager.headUnit;
        A2dpConnector a2dp = profileController.profileListener.a2dpConnector;
        // Either may be missing: no target yet, or Bluetooth was off when the controller was made
        // and has not turned on since. In both cases the call does nothing.
        if (headUnit != null && a2dp != null) {
            a2dp.setPreferred(headUnit.device);
            a2dp.connect(headUnit.device);
        }
    }

    public final class ScanCallback implements BluetoothStateListener {
        @Override
        public void onBluetoothStateChanged(int previousState, int state) {
        }

        @Override
        public void onScanningStateChanged(boolean started) {
        }

        @Override
        public void onDeviceUpdated(BluetoothDevice device) {
            // Only the head unit, and only while it is unbonded: BOND_BONDING and BOND_BONDED are
            // ignored, so repeated found or name events never start a second bond.
            if (profileController.deviceManager.findDevice(device) != null
                    && device.getBondState() == BluetoothDevice.BOND_NONE) {
                // Discovery is cancelled before bonding and is not restarted here.
                adapter.cancelDiscovery();
                // This callback never connects; the bond's outcome arrives later as an adapter
                // broadcast.
                device.createBond();
            }
        }
    }
}
