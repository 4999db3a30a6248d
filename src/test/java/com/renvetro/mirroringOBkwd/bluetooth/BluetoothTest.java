/*
 * Tests the Bluetooth side through a real AoaMirrorService with a Mockito A2DP proxy. The address
 * broadcast connects a bonded head unit, or discovers, bonds and then connects an unbonded one. It
 * waits for UUIDs when none are known, survives a missing proxy, and reacts to the connected
 * signal. It relays adapter events, ignores other devices, and is undone when the service is
 * destroyed. The adapter is enabled and the proxy installed before the service is created, so the
 * controller makes its connector at once.
 */
package com.renvetro.mirroringOBkwd.bluetooth;

import static com.renvetro.mirroringOBkwd.MirrorSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.renvetro.mirroringOBkwd.aoa.AoaMirrorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String PREFIX = "com.renvetro.mirroringOBjvc.GLOBAL_BROADCAST_";
    private static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothA2dp a2dp = mock(BluetoothA2dp.class);
    private final BluetoothDevice headUnit = adapter.getRemoteDevice(ADDRESS);
    private ServiceController<AoaMirrorService> service;
    private BluetoothHost host;

    @Before
    public void startService() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        service = Robolectric.buildService(AoaMirrorService.class).create();
        // The service's create made this host; it is the one Connector.getInstance now returns.
        host = BluetoothHost.running;
    }

    private void receiveAddress() {
        app.sendBroadcast(new Intent(PREFIX + "ON_RECEIVED_BT_MAC_ADDRESS").putExtra(PREFIX + "ON_RECEIVED_BT_MAC_ADDRESS", ADDRESS));
        // Advances 2 s of looper time so any delayed work the address starts has run.
        idle(2000);
    }

    private void deviceBroadcast(String action, BluetoothDevice device, Intent extras) {
        // Copies the given extras, then sets the action and adds the device in EXTRA_DEVICE, where
        // device broadcasts carry it.
        app.sendBroadcast(new Intent(extras).setAction(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(0);
    }

    private void bonded(ParcelUuid... uuids) {
        // The shadow state is set first, so receivers of the broadcast see a bonded device with
        // these UUIDs.
        shadowOf(headUnit).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(headUnit).setUuids(uuids);
        deviceBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headUnit, new Intent().putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    @Test
    public void bondedHeadUnitIsConnectedOnItsAddress() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(headUnit));
        receiveAddress();
        verify(a2dp).connect(headUnit);
        // The preferred step is expected to reach the proxy as priority 100.
        verify(a2dp).setPriority(headUnit, 100);
    }

    @Test
    public void unbondedHeadUnitIsFoundBondedAndConnected() {
        receiveAddress();
        assertTrue(adapter.isDiscovering());
        // Lets createBond succeed in the shadow; the bond state is then expected to be BONDED.
        shadowOf(headUnit).setCreatedBond(true);
        deviceBroadcast(BluetoothDevice.ACTION_FOUND, headUnit, new Intent());
        assertEquals(BluetoothDevice.BOND_BONDED, headUnit.getBondState());
        // Discovery was cancelled before the bond.
        assertFalse(adapter.isDiscovering());
        // Bonding alone connects nothing; the connect waits for the bond broadcast.
        verify(a2dp, never()).connect(any());
        bonded(BluetoothUuid.A2DP_SINK);
        verify(a2dp).connect(headUnit);
    }

    @Test
    public void headUnitBondedWithoutUuidsConnectsOnceTheyCome() {
        receiveAddress();
        // Bonded with null UUIDs, refreshProfiles adds no profile, so nothing connects yet.
        bonded((ParcelUuid[]) null);
        verify(a2dp, never()).connect(any());
        shadowOf(headUnit).setUuids(new ParcelUuid[] {BluetoothUuid.ADV_AUDIO_DIST});
        Intent uuids = new Intent().putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {BluetoothUuid.ADV_AUDIO_DIST});
        deviceBroadcast(BluetoothDevice.ACTION_UUID, headUnit, uuids);
        // The UUID broadcast is sent twice, yet exactly one connect is expected.
        deviceBroadcast(BluetoothDevice.ACTION_UUID, headUnit, uuids);
        verify(a2dp, times(1)).connect(headUnit);
    }

    @Test
    public void withoutTheA2dpProxyNothingConnectsAndNothingCrashes() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(headUnit));
        // Closing the proxy leaves the connector without it. Connect then does nothing, and
        // disconnect returns false instead of throwing.
        adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        receiveAddress();
        verify(a2dp, never()).connect(any());
        assertFalse(host.profileController.profileListener.a2dpConnector.disconnect(headUnit));
    }

    @Test
    public void headUnitConnectedSignalConnectsA2dp() {
        receiveAddress();
        // With the head unit not bonded, this signal alone must bring the connect.
        app.sendBroadcast(new Intent(PREFIX + "ON_RECEIVED_HU_BT_CONNECTED"));
        idle(0);
        verify(a2dp).connect(headUnit);
    }

    @Test
    public void adapterEventsReachTheListenersAndOtherDevicesConnectNothing() {
        BluetoothStateListener listener = mock(BluetoothStateListener.class);
        // Added directly without the lock; only the test's main thread touches the list here.
        host.profileController.eventManager.stateListeners.add(listener);
        A2dpConnector before = host.profileController.profileListener.a2dpConnector;
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        deviceBroadcast(BluetoothDevice.ACTION_NAME_CHANGED, other, new Intent());
        verify(listener).onBluetoothStateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        verify(listener).onScanningStateChanged(true);
        verify(listener).onScanningStateChanged(false);
        verify(listener).onDeviceUpdated(other);
        // The STATE_ON event made a new connector.
        assertNotSame(before, host.profileController.profileListener.a2dpConnector);

        receiveAddress();
        // A different device bonds with an A2DP UUID; since it is not the head unit's address,
        // nothing connects.
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(other).setUuids(new ParcelUuid[] {BluetoothUuid.A2DP_SINK});
        deviceBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, new Intent().putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        verify(a2dp, never()).connect(any());
    }

    @Test
    public void destroyDetachesTheServiceFromLinkAndBluetooth() {
        idle(1500);
        app.sendBroadcast(new Intent(PREFIX + "ON_RECEIVED_SCREEN_INFO_ACK"));
        idle(0);
        // The ack started a repeating task on the main looper.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        service.destroy();
        // destroy removes every task the service scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // destroy also clears the link's listener, closes the A2DP proxy and unregisters the scan
        // callback.
        assertNull(service.get().getAccessoryConnection().connectionListener);
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        assertFalse(host.profileController.eventManager.stateListeners.contains(host.scanCallback));
        // A later ack schedules nothing, so nothing still acts on it.
        app.sendBroadcast(new Intent(PREFIX + "ON_RECEIVED_SCREEN_INFO_ACK"));
        idle(0);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
