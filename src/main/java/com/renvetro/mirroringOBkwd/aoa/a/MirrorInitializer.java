/*
 * Installs the one listener that turns inbound accessory frames into app broadcasts, and creates
 * the shared DataSender first. init must run before any frame arrives. After that, each frame
 * handed to CallbackHub.dataListener has its command read from bytes 1 and 2 as an unsigned short.
 * Commands 1 to 4 become broadcast actions under PREFIX, sent through the application context, and
 * every other command is dropped without a word.
 */
package com.renvetro.mirroringOBkwd.aoa.a;

import android.content.Context;
import android.content.Intent;

import com.renvetro.mirroringOBkwd.aoa.c.CallbackHub;
import com.renvetro.mirroringOBkwd.aoa.c.DataListener;
import com.renvetro.mirroringOBkwd.aoa.d.ByteUtils;

import java.util.Arrays;

/**
 * Joins the accessory link to the app: the shared sender, and the head unit's commands turned
 * into the app's own broadcasts.
 */
public final class MirrorInitializer {
    private static final String PREFIX = "com.renvetro.mirroringOBjvc.";
    private static final String BT_MAC_ADDRESS = PREFIX + "GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS";

    /**
     * Runs on the main thread, so the shared DataSender's retry Handler gets its Looper.
     */
    public static void init(Context context) {
        // The result is unused: the call is made so the sender is created now, during init, on the
        // thread that runs init.
        DataSender.getInstance();
        // The application context is kept, not the caller's, so the listener never holds an
        // Activity or Service, though it lives as long as CallbackHub.
        final Context appContext = context.getApplicationContext();
        // This replaces any listener set before, so only the latest init's listener gets frames.
        CallbackHub.getInstance().dataListener = new DataListener() {
            @Override
            public void onData(byte[] data) {
                // Header h0 h1 h2, then the payload. Only h0 = 0 carries a command in h1 h2.
                if (data[0] != 0) {
                    // Frames whose first byte is not 0 never reach the switch and send nothing.
                    return;
                }
                Intent intent;
                // Byte 1 is the high byte, so bytes 0x00 0x01 give command 1.
                switch (ByteUtils.toUnsignedShort(data[1], data[2])) {
                    case 1:
                        // 6 address bytes, then the auto-connection flag byte.
                        if (data.length < 9) {
                            // Fewer than 9 bytes means the six address bytes are not all there.
                            // For example, a header plus 1, 2, 3, 4, 5 is 8 bytes and is dropped
                            // with no broadcast.
                            return;
                        }
                        intent = new Intent(BT_MAC_ADDRESS);
                        // Bytes 3 to 8 become the address string, and the action name doubles as
                        // the extra's key. The tests expect 0A 1B 2C 3D 4E 5F to read
                        // 0A:1B:2C:3D:4E:5F.
                        intent.putExtra(BT_MAC_ADDRESS, ByteUtils.formatMac(Arrays.copyOfRange(data, 3, 9)));
                        // The flag is optional: a 9-byte frame gives an intent without this extra,
                        // so receivers must allow for its absence. Only byte 9 is read; any later
                        // bytes are ignored.
                        if (data.length > 9) {
                            // The mask keeps the value in 0 to 255, so a byte 0xFF arrives as 255,
                            // not -1.
                            intent.putExtra(PREFIX + "GLOBAL_BROADCAST_ON_BT_AUTO_CONNECTION_FLAG", data[9] & 0xff);
                        }
                        break;
                    case 2:
                        intent = new Intent(PREFIX + "GLOBAL_BROADCAST_ON_RECEIVED_HU_BT_CONNECTED");
                        break;
                    case 3:
                        intent = new Intent(PREFIX + "GLOBAL_BROADCAST_ON_RECEIVED_SCREEN_INFO_ACK");
                        break;
                    case 4:
                        intent = new Intent(PREFIX + "GLOBAL_BROADCAST_RESTART_SCREEN_SHOT");
                        break;
                    default:
                        return;
                }
                appContext.sendBroadcast(intent);
            }
        };
    }
}
