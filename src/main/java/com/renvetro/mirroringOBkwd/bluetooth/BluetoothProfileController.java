/*
 * Bundles the state the Bluetooth classes share: the context, the single DeviceManager, the event
 * manager that relays adapter broadcasts, and ProfileListener, which owns the current
 * A2dpConnector. The constructor registers ProfileListener and makes a connector at once only if
 * the adapter is already on. Otherwise the connector stays null until a STATE_ON event arrives.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Holds the profiles, the known devices and the event manager that BluetoothHost works through.
 */
public final class BluetoothProfileController {
    public final Context context;
    public final DeviceManager deviceManager = new DeviceManager();
    public final ProfileListener profileListener = new ProfileListener();
    public final BluetoothEventManager eventManager;

    BluetoothProfileController(Context context) {
        this.context = context;
        this.eventManager = new BluetoothEventManager(this);
        synchronized (eventManager.stateListeners) {
            eventManager.stateListeners.add(profileListener);
        }
        // With Bluetooth off the connector stays null, and callers such as BluetoothHost.connect
        // and DeviceConnectionTracker check for that.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            profileListener.a2dpConnector = new A2dpConnector(context);
        }
    }

    /**
     * The adapter hands the profile proxy over only while it is on, so the connector is made
     * again each time Bluetooth turns on.
     */
    public final class ProfileListener implements BluetoothStateListener {
        /**
         * Read by other classes without locking. It is replaced but never cleared, so after
         * Bluetooth turns off the old connector stays until the next STATE_ON.
         */
        public A2dpConnector a2dpConnector;

        @Override
        public void onBluetoothStateChanged(int previousState, int state) {
            // Each STATE_ON, even a repeated one, makes a new connector. The tests check that the
            // instance changes.
            if (state == BluetoothAdapter.STATE_ON) {
                a2dpConnector = new A2dpConnector(context);
            }
        }

        @Override
        public void onScanningStateChanged(boolean started) {
        }

        @Override
        public void onDeviceUpdated(BluetoothDevice device) {
        }
    }
}
