/*
 * Listens to adapter, device and screen broadcasts and routes them. Each action is registered with
 * one callback and an integer code; the receiver looks both up by action, and the dispatcher
 * switches on the code. Adapter state changes and discovery start or finish go to every
 * stateListener while holding that collection's lock, and found or renamed devices go out as
 * onDeviceUpdated. Bond and UUID events connect devices known to the controller's deviceManager.
 * Bonding with UUIDs connects at once; bonding without them sets the static uuidPending flag,
 * which the next UUID broadcast clears and acts on.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class BluetoothEventManager {
    // Set when a bond completed before the device's UUIDs were known
    public static boolean uuidPending;
    /**
     * Dispatch iterates these while holding the collection's own lock.
     */
    public final Collection<BluetoothStateListener> stateListeners = new ArrayList<>();
    /**
     * Both maps are keyed by action string and filled only by registerEvent, so a registered
     * action always has both a callback and a code.
     */
    final Map<String, BluetoothEventCallback> callbacks;
    final Map<String, Integer> eventCodes;
    final IntentFilter intentFilter;
    public Context context;
    private BluetoothEventDispatcher eventDispatcher;
    private BluetoothProfileController profileController;
    /**
     * Collects every registered action; this is the filter passed to registerReceiver.
     */
    private final IntentFilter actionFilter;
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter and screen broadcasts carry no device extra, so device is null for them.
            BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            BluetoothEventCallback callback = callbacks.get(action);
            int eventCode = eventCodes.get(action);

            if (intent.getAction().equals("android.bluetooth.input.profile.action.PROTOCOL_MODE_CHANGED")) {
                int protocolMode = intent.getIntExtra("android.bluetooth.BluetoothInputDevice.extra.PROTOCOL_MODE", -1);
                Log.v("BEManager", "EXTRA_PROTOCOL_MODE value: " + protocolMode);
            } else if (intent.getAction().equals("android.bluetooth.input.profile.action.VIRTUAL_UNPLUG_STATUS")) {
                int unplugStatus = intent.getIntExtra("android.bluetooth.BluetoothInputDevice.extra.VIRTUAL_UNPLUG_STATUS", -1);
                Log.v("BEManager", "EXTRA_VIRTUAL_UNPLUG_STATUS value: " + unplugStatus);
            }
            if (callback != null) {
                callback.onEvent(intent, device, eventCode);
            }
        }
    };

    public BluetoothEventManager(BluetoothProfileController profileController) {
        this.profileController = profileController;
        // Registering on the application context keeps the receiver from being tied to one
        // activity's lifetime.
        this.context = profileController.context.getApplicationContext();
        this.eventDispatcher = new BluetoothEventDispatcher();
        this.callbacks = new HashMap<>();
        this.eventCodes = new HashMap<>();
        this.actionFilter = new IntentFilter();
        this.intentFilter = new IntentFilter();
        // Every action shares the one dispatcher; the number given here is the switch case it
        // runs.
        registerEvent("android.bluetooth.adapter.action.STATE_CHANGED", this.eventDispatcher, 0);
        registerEvent("android.bluetooth.adapter.action.DISCOVERY_STARTED", this.eventDispatcher, 1);
        registerEvent("android.bluetooth.adapter.action.SCAN_MODE_CHANGED", this.eventDispatcher, 15);
        registerEvent("android.bluetooth.device.action.PAIRING_REQUEST", this.eventDispatcher, 16);
        registerEvent("android.bluetooth.adapter.action.DISCOVERY_FINISHED", this.eventDispatcher, 2);
        registerEvent("android.bluetooth.device.action.BOND_STATE_CHANGED", this.eventDispatcher, 6);
        registerEvent("android.bluetooth.device.action.UUID", this.eventDispatcher, 10);
        registerEvent("android.bluetooth.device.action.NAME_CHANGED", this.eventDispatcher, 4);
        registerEvent("android.bluetooth.device.action.UUID", this.eventDispatcher, 10);
        registerEvent("android.intent.action.SCREEN_OFF", this.eventDispatcher, 30);
        registerEvent("android.intent.action.SCREEN_ON", this.eventDispatcher, 31);
        registerEvent("android.bluetooth.device.action.FOUND", this.eventDispatcher, 3);
        // Registration comes last, so the filter passed to registerReceiver already holds every
        // action added above.
        this.context.registerReceiver(this.stateReceiver, this.actionFilter);
    }

    /**
     * Registering an action again replaces its callback and code in the maps.
     */
    private void registerEvent(String action, BluetoothEventCallback callback, int eventCode) {
        this.callbacks.put(action, callback);
        this.eventCodes.put(action, eventCode);
        this.actionFilter.addAction(action);
    }

    private final class BluetoothEventDispatcher implements BluetoothEventCallback {

        @Override
        public final void onEvent(Intent intent, BluetoothDevice device, int eventCode) {
            Log.v("BEManager", "Bluetooth device[" + device + "]Intent [" + intent + "] event [" + eventCode + "]");
            switch (eventCode) {
                case 0:
                    // Integer.MIN_VALUE marks a missing extra and reaches the listeners unchanged.
                    int previousState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", Integer.MIN_VALUE);
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    synchronized (stateListeners) {
                        for (BluetoothStateListener listener : stateListeners) {
                            listener.onBluetoothStateChanged(previousState, state);
                        }
                    }
                    return;
                case 1:
                    synchronized (stateListeners) {
                        for (BluetoothStateListener listener : stateListeners) {
                            listener.onScanningStateChanged(true);
                        }
                    }
                    return;
                case 2:
                    synchronized (stateListeners) {
                        for (BluetoothStateListener listener : stateListeners) {
                            listener.onScanningStateChanged(false);
                        }
                    }
                    return;
                // Found (3) and name-changed (4) broadcasts share this handling.
                case 3:
                case 4:
                    Log.v("BEManager", "phoneSanHostDevicesChanged: " + device.getAddress());
                    if (device == null) {
                        return;
                    }
                    synchronized (stateListeners) {
                        for (BluetoothStateListener listener : stateListeners) {
                            listener.onDeviceUpdated(device);
                        }
                    }
                    return;
                case 6:
                    int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                    ParcelUuid[] uuids = device.getUuids();
                    Log.v("BEManager", "host device show");
                    // Only devices the controller's deviceManager already tracks are connected;
                    // unknown devices are ignored.
                    DeviceConnectionTracker device_t = profileController.deviceManager.findDevice(device);
                    // A device that bonded with known UUIDs connects at once. One without UUIDs
                    // waits for the UUID broadcast.
                    if (device_t != null && bondState == BluetoothDevice.BOND_BONDED) {
                        if (uuids != null) {
                            if (device_t.canConnect()) {
                                // connectTime is read again in the UUID case, where connectTime
                                // plus 5000 ms is only logged.
                                device_t.connectTime = SystemClock.elapsedRealtime();
                                Log.v("CBD", "<---Bond connect--->" + device_t.connectTime);
                                device_t.connect();
                            }
                        } else {
                            // The flag is static, so one pending flag covers all instances and
                            // devices; the next UUID broadcast for any tracked device consumes it.
                            uuidPending = true;
                        }
                    }
                    return;
                case 10:
                    Parcelable[] uuidExtras = intent.getParcelableArrayExtra("android.bluetooth.device.extra.UUID");
                    if (uuidExtras != null) {
                        DeviceConnectionTracker device_t1 = profileController.deviceManager.findDevice(device);
                        // A connect needs a tracked device, at least one UUID and a pending flag
                        // set by an earlier bond.
                        if (device_t1 != null && uuidExtras.length > 0 && uuidPending) {
                            uuidPending = false;
                            // Profiles are refreshed first, and connect runs only if the refreshed
                            // list is not empty.
                            device_t1.refreshProfiles();
                            // With connectTime 100000 this gives 105000; the value is logged next
                            // to the current time and nothing else checks it.
                            long available_time = device_t1.connectTime + 5000L;
                            Log.v("CBD", "time out: " + available_time + " :SystemClock.elapsedRealtime(): " + SystemClock.elapsedRealtime());
                            if (!device_t1.profiles.isEmpty()) {
                                Log.v("CBD", "<-----uuid Connect---->");
                                device_t1.connect();
                            }
                        }
                    }
                    return;
                // Scan-mode (15) and pairing (16) events are received but need no work; screen on
                // and off (30, 31) fall to default and are ignored as well.
                case 15:
                    return;
                case 16:
                    return;
                case 24:
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Takes the intent, its device extra (possibly null) and the code the action was registered
     * with.
     */
    interface BluetoothEventCallback {

        void onEvent(Intent intent, BluetoothDevice device, int eventCode);
    }
}
