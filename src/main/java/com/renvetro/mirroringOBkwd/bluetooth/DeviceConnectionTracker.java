/*
 * Tracks the head unit and decides whether to connect it, and through which profiles. canConnect
 * and refreshProfiles read the controller's current A2dpConnector each time, so they follow its
 * replacement when Bluetooth turns on. connect rebuilds the profile list from the device's UUIDs
 * before using it.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One remote device and the profiles it supports.
 */
public final class DeviceConnectionTracker {
    final BluetoothDevice device;
    final List<Connector> profiles = new ArrayList<>();
    long connectTime;
    private final BluetoothProfileController controller;

    DeviceConnectionTracker(BluetoothProfileController controller, BluetoothDevice device) {
        this.controller = controller;
        this.device = device;
    }

    /**
     * Bonded, and A2DP neither connected nor connecting.
     */
    boolean canConnect() {
        A2dpConnector a2dp = controller.profileListener.a2dpConnector;
        // A missing connector counts as disconnected, so a bonded device still passes; connect
        // then finds no profile to use.
        int state = a2dp == null ? BluetoothProfile.STATE_DISCONNECTED : a2dp.getConnectionState(device);
        return device.getBondState() == BluetoothDevice.BOND_BONDED
                && state != BluetoothProfile.STATE_CONNECTED && state != BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Profiles are rebuilt from the device's current UUIDs, then each is made preferred and
     * connected.
     */
    void connect() {
        refreshProfiles();
        for (Connector profile : profiles) {
            profile.setPreferred(device);
            profile.connect(device);
        }
    }

    void refreshProfiles() {
        // Cleared first, so a device whose UUIDs no longer include an audio one drops A2DP from
        // the list.
        profiles.clear();
        A2dpConnector a2dp = controller.profileListener.a2dpConnector;
        ParcelUuid[] uuids = device.getUuids();
        // getUuids is null until the device's services are known, and then the list stays empty.
        // One shared UUID with AUDIO_UUIDS is enough. For example, a head unit bonded with no
        // UUIDs is connected only once a later UUID broadcast supplies them.
        if (a2dp != null && uuids != null
                && !Collections.disjoint(Arrays.asList(uuids), Arrays.asList(A2dpConnector.AUDIO_UUIDS))) {
            profiles.add(a2dp);
        }
    }
}
