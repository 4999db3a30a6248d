package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Stand-in for the car's head unit, a device: it plays the car's end of the USB accessory (AOA)
 * link. It attaches an accessory to Robolectric's UsbManager, and its shadow of openAccessory
 * hands the app one end of a local socket pair, so that the app reads and writes one file
 * descriptor as it would the accessory's. The head unit decodes the 'A' 'R' frames the app writes
 * (3 header bytes, 4-byte length, payload, checksum, CR LF, all checked) and writes 'a' 'r'
 * frames for the app to read.
 */
public final class HeadUnit {
    private static HeadUnit attached;
    public final UsbAccessory accessory = new UsbAccessory("Car", "HeadUnit", "", "1.0", "", "1");
    /** Each packet the app sent: its 3 header bytes, then its payload. */
    public final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    /** Set once the app opens the accessory, cleared when the app closes it. */
    public volatile boolean open;
    private SocketChannel car;

    /** Attaches the accessory; the app may open it only when permission is granted. */
    public static HeadUnit attach(Context context, boolean permission) {
        attached = new HeadUnit();
        ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(attached.accessory);
        if (permission) {
            usb.grantPermission(attached.accessory);
        }
        return attached;
    }

    /** Waits up to 5 s for the next packet the app sends that matches. */
    public byte[] next(Predicate<byte[]> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (byte[] p; (p = packets.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (wanted.test(p)) {
                return p;
            }
        }
        return null;
    }

    /** Waits for the next packet whose header is h0 and the command (h1 h2). */
    public byte[] next(int h0, int command) throws InterruptedException {
        return next(p -> p[0] == h0 && ((p[1] & 0xff) << 8 | p[2] & 0xff) == command);
    }

    /** Writes one 'a' 'r' frame: header h0, command as h1 h2, the payload. */
    public void send(int h0, int command, int... payload) throws IOException {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(frame('a', 'r', h0, command, bytes));
    }

    /** Writes the bytes as they are, in one write. */
    public void send(byte[] bytes) throws IOException {
        car.write(ByteBuffer.wrap(bytes));
    }

    public static byte[] frame(char m0, char m1, int h0, int command, byte... payload) {
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 12);
        frame.put((byte) m0).put((byte) m1).put((byte) h0).putShort((short) command);
        frame.putInt(payload.length).put(payload).put(sum(payload)).put((byte) 13).put((byte) 10);
        return frame.array();
    }

    private static byte sum(byte[] payload) {
        byte sum = 0;
        for (byte b : payload) {
            sum += b;
        }
        return sum;
    }

    /** Opens the link: the app's end goes back as the accessory's file descriptor. */
    private ParcelFileDescriptor open() throws Exception {
        File dir = Files.createTempDirectory("headunit").toFile();
        dir.deleteOnExit();
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(new File(dir, "link").toPath());
        ServerSocketChannel server = ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX).bind(address);
        final SocketChannel phone = SocketChannel.open(address);
        car = server.accept();
        open = true;
        server.close();
        Files.delete(address.getPath());
        Method getFd = phone.getClass().getDeclaredMethod("getFD");
        getFd.setAccessible(true);
        final FileDescriptor fd = (FileDescriptor) getFd.invoke(phone);
        Thread reader = new Thread(this::read, "head-unit");
        reader.setDaemon(true);
        reader.start();
        return new ParcelFileDescriptor(fd) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                phone.shutdownInput();
                phone.close();
            }
        };
    }

    /** Decodes the app's frames until the link closes; a malformed frame ends the link. */
    private void read() {
        try {
            DataInputStream in = new DataInputStream(Channels.newInputStream(car));
            while (true) {
                byte[] head = new byte[9];
                in.readFully(head);
                int length = ByteBuffer.wrap(head, 5, 4).getInt();
                byte[] packet = new byte[length + 3];
                System.arraycopy(head, 2, packet, 0, 3);
                in.readFully(packet, 3, length);
                byte checksum = in.readByte();
                if (head[0] != 'A' || head[1] != 'R' || checksum != sum(java.util.Arrays.copyOfRange(packet, 3, packet.length))
                        || in.readByte() != 13 || in.readByte() != 10) {
                    throw new IOException("malformed frame from the app");
                }
                packets.add(packet);
            }
        } catch (IOException e) {
            System.err.println("head unit: link ended: " + e);
        }
        open = false;
    }

    /** Robolectric's UsbManager, with openAccessory leading to the attached head unit. */
    @Implements(UsbManager.class)
    public static class ShadowHeadUnitUsbManager extends ShadowUsbManager {
        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                return attached.open();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
