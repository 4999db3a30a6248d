/*
 * Carries packets over an Android USB accessory connection. The constructor registers a receiver
 * for the permission result and for USB state changes. It also installs a FrameListener in
 * CallbackHub, so each packet DataSender emits is framed and written to the accessory's output
 * stream. setAccessory opens the accessory and starts a ReadThread that parses incoming frames and
 * hands them to CallbackHub's DataListener. A disconnect closes the descriptor, unregisters the
 * receiver and removes the frame listener; input, output and state are shared between these paths.
 */
package com.renvetro.mirroringOBkwd.aoa.e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renvetro.mirroringOBkwd.aoa.c.CallbackHub;
import com.renvetro.mirroringOBkwd.aoa.c.DataListener;
import com.renvetro.mirroringOBkwd.aoa.c.FrameListener;
import com.renvetro.mirroringOBkwd.aoa.d.ByteUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UsbTransport {
    public int state;
    public Context context;
    public ConnectionListener connectionListener;
    public UsbManager usbManager;
    private UsbStateReceiver receiver;
    private UsbAccessory accessory = null;
    FileInputStream input = null;
    private ParcelFileDescriptor pfd;
    private FileOutputStream output = null;
    private ReadThread readThread;

    /**
     * Frames a packet as: 'A', 'R', the three header bytes, the payload length as four big-endian
     * bytes, the payload, a one-byte sum of the payload, then CR LF. That is 12 bytes of overhead,
     * so a 103-byte packet with a 100-byte payload becomes 112 bytes, with length bytes 00 00 00
     * 64.
     */
    private final FrameListener frameListener = new FrameListener() {
        public final void onFrame(byte[] data) {
            byte[] retBytes = null;
            if (data != null) {
                int frameLength = (data.length - 3) + 12;
                retBytes = new byte[frameLength];
                retBytes[0] = 'A';
                retBytes[1] = 'R';
                retBytes[2] = data[0];
                retBytes[3] = data[1];
                retBytes[4] = data[2];
                retBytes[5] = (byte) (((data.length - 3) >> 24) & 255);
                retBytes[6] = (byte) (((data.length - 3) >> 16) & 255);
                retBytes[7] = (byte) (((data.length - 3) >> 8) & 255);
                retBytes[8] = (byte) ((data.length - 3) & 255);
                byte checksum = 0;
                // The sum wraps modulo 256; for example, payload bytes 0xF0 and 0x20 give 0x10.
                for (int i = 0; i < data.length - 3; i++) {
                    retBytes[i + 9] = data[i + 3];
                    checksum = (byte) (checksum + data[i + 3]);
                }
                if (checksum > 256) {
                    retBytes[frameLength - 3] = (byte) (checksum & 255);
                } else {
                    retBytes[frameLength - 3] = checksum;
                }
                retBytes[frameLength - 2] = '\r';
                retBytes[frameLength - 1] = '\n';
            }
            // The result is ignored; with no accessory open, write returns -1 and the packet is
            // lost, unless its DataSender task waits for an ack and is resent.
            UsbTransport.this.write(retBytes, retBytes.length);
            Log.v("UsbTransport", "---sendCommunicationData---" + ByteUtils.toUnsignedShort(data[1], data[2]));
        }
    };

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Reads its own accessory stream until input no longer holds that stream or a read fails.
     */
    private final class ReadThread extends Thread {
        /**
         * Captured when the thread is built, just after setAccessory assigns input, which ties
         * each thread to one accessory's stream.
         */
        private final FileInputStream stream = UsbTransport.this.input;

        public ReadThread() {
            Log.v("UsbTransport", "---CommunicationThread");
        }

        public final void run() {
            byte[] buffer = new byte[1024];
            // closeTransport setting input to null, or a new accessory replacing it, ends the loop
            // once the current read returns.
            while (UsbTransport.this.input == this.stream) {
                try {
                    // One read is treated as one whole frame. A frame split across reads, or two
                    // frames in one read, fails the length check below and is dropped.
                    int readCount = this.stream.read(buffer);
                    if (readCount > 0) {
                        Log.v("UsbTransport", "received data: " + ByteUtils.toHexString(buffer, readCount));
                        byte[] receivedBytes = new byte[readCount];
                        System.arraycopy(buffer, 0, receivedBytes, 0, readCount);
                        if (receivedBytes.length > 4) {
                            byte[] data;

                            int total = receivedBytes.length;
                            // Incoming frames start with lowercase 'a', 'r'. Bytes 2 to 4 are the
                            // header, bytes 5 to 8 the big-endian payload length, and the payload
                            // starts at byte 9.
                            if (total >= 9 && receivedBytes[0] == 'a' && receivedBytes[1] == 'r') {
                                data = new byte[4];
                                System.arraycopy(receivedBytes, 5, data, 0, data.length);
                                int length = (data[0] & 255) << 8;
                                length = (length | (data[1] & 255)) << 8;
                                length = (length | (data[2] & 255)) << 8;
                                int payloadLength = (data[3] & 255) | length;
                                // The total must equal the payload plus 12, as in outgoing frames;
                                // the checksum and CR LF are not checked. A length with its top
                                // bit set reads as negative and is rejected.
                                if (payloadLength >= 0 && total == payloadLength + 12) {
                                    DataListener dataListener = CallbackHub.getInstance().dataListener;
                                    if (dataListener != null) {
                                        // Rebuilds the form that FrameListener receives, three
                                        // header bytes plus the payload; for example, a 15-byte
                                        // frame with length 3 yields 6 bytes.
                                        data = new byte[(payloadLength + 3)];
                                        data[0] = receivedBytes[2];
                                        data[1] = receivedBytes[3];
                                        data[2] = receivedBytes[4];
                                        System.arraycopy(receivedBytes, 9, data, 3, payloadLength);
                                        dataListener.onData(data);
                                    }
                                }
                            }

                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }

            try {
                // input may already hold a newer accessory's stream, which is left alone.
                if (UsbTransport.this.input == this.stream) {
                    UsbTransport.this.input.close();
                    UsbTransport.this.input = null;
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }

        }
    }

    private final class UsbStateReceiver extends BroadcastReceiver {
        private long lastDisconnectTime;

        private UsbStateReceiver() {
            this.lastDisconnectTime = 0;
        }

        /**
         * A granted permission hands the accessory to setAccessory; a denial only logs.
         */
        public final void onReceive(Context context, Intent intent) {
            boolean connected;
            if ("com.example.autolink.action.USB_PERMISSION".equals(intent.getAction())) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbTransport.this.setAccessory(accessory);
                } else {
                    Log.v("UsbTransport", "usb configure fail");
                }

            } else if ("android.hardware.usb.action.USB_STATE".equals(intent.getAction())) {
                connected = intent.getBooleanExtra("connected", false);
                Log.v("UsbTransport", "ACTION_USB_STATE: " + connected);
                if (!connected) {
                    // A disconnect within 300 ms of the last handled one is ignored; for example,
                    // a second broadcast 100 ms later is dropped. lastDisconnectTime only moves on
                    // handled disconnects.
                    if (this.lastDisconnectTime + 300 > System.currentTimeMillis()) {
                        Log.e("UsbTransport", "Disconnect broadcast(Usb State) too frequently, ignore it");
                        return;
                    }
                    this.lastDisconnectTime = System.currentTimeMillis();

                    // When a descriptor was open, closing also unregisters this receiver, so later
                    // broadcasts, including permission results, no longer reach this object.
                    UsbTransport.this.closeTransport();

                    if (UsbTransport.this.connectionListener != null) {
                        UsbTransport.this.connectionListener.onDisconnected();
                    }
                    // With no frame listener, DataSender skips delivery, so outgoing packets are
                    // dropped from here on.
                    CallbackHub.getInstance().frameListener = null;
                }
            }
        }
    }

    public UsbTransport(Context context) {
        this.context = context;

        this.usbManager=(UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.state = 0;

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction("com.example.autolink.action.USB_PERMISSION");
        usbFilter.addAction("android.hardware.usb.action.USB_STATE");

        this.receiver = new UsbStateReceiver();
        this.context.registerReceiver(this.receiver, usbFilter);
        // Replaces any earlier frame listener, so the newest UsbTransport receives every outgoing
        // packet.
        CallbackHub.getInstance().frameListener = this.frameListener;
    }

    /**
     * Does nothing unless a descriptor was opened. accessory and pfd stay set, so a later
     * setAccessory with the same accessory is a no-op.
     */
    private void closeTransport() {
        if (this.pfd != null) {
            try {
                this.pfd.close();
                if (this.receiver != null) {
                    this.context.unregisterReceiver(this.receiver);
                    this.receiver = null;
                }
                this.input = null;
                this.output = null;
                this.state = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns len on success, and -1 when no accessory or stream is open or the write throws; the
     * buffer goes out in a single write.
     */
    public final int write(byte[] buf, int len) {
        int i;
        if (this.accessory == null || this.output == null) {
            i = -1;
        } else {
            try {
                this.output.write(buf, 0, len);

                i = len;

            } catch (IOException e) {
                e.printStackTrace();
                i = -1;
            }
        }
        return i;
    }

    /**
     * The same accessory again is a no-op. A different one first closes the old transport, then
     * opens the new one, wraps its descriptor in input and output streams and calls onConnected
     * before starting the ReadThread, so the listener runs before any incoming frame is
     * dispatched. Null sets state to 0.
     */
    public final void setAccessory(UsbAccessory accessory) {
        if (this.accessory != accessory) {
            if (this.accessory != null) {
                closeTransport();
            }
            this.accessory = accessory;
            if (this.accessory != null) {
                if (this.accessory != null) {
                    this.state = 3;
                    this.pfd = this.usbManager.openAccessory(this.accessory);
                    if (this.pfd != null) {
                        FileDescriptor fd = this.pfd.getFileDescriptor();
                        this.input = new FileInputStream(fd);
                        this.output = new FileOutputStream(fd);
                        Log.v("UsbTransport", "---openTransport successful ");

                        if (this.connectionListener != null) {
                            this.connectionListener.onConnected();
                        }

                        Log.v("UsbTransport",  "---manageConnectedSocket");

                        this.readThread = new ReadThread();
                        this.readThread.start();
                    }
                }
                // state ends at 1 whether or not openAccessory returned a descriptor.
                this.state = 1;
            } else {
                this.state = 0;
            }
        }
    }
}
