/*
 * Byte helpers for packet headers and logging: big-endian 16-bit packing and unpacking, and hex
 * formatting.
 */
package com.renvetro.mirroringOBkwd.aoa.d;

public final class ByteUtils {

    /**
     * Masking stops sign extension of bytes above 0x7F; for example, 0x01 and 0xF4 give 500.
     */
    public static int toUnsignedShort(byte msb, byte lsb) {
        return (msb & 0xff) << 8 | lsb & 0xff;
    }

    /**
     * Reads exactly the first six bytes, so shorter arrays throw.
     */
    public static String formatMac(byte[] macUint8Array) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            String hex = Integer.toHexString(macUint8Array[i] & 255).toUpperCase();
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
            if (i != 5) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    public static String toHexString(byte[] bytes, int length) {
        String result = "";
        for (int i = 0; i < length; i++) {
            result += Integer.toHexString(bytes[i] & 255) + " ";
        }
        return result;
    }

    /**
     * Keeps only the low 16 bits, high byte first; for example, 4 gives {0x00, 0x04}.
     */
    public static byte[] shortToBytes(int data) {
        return new byte[]{(byte) (data >> 8), (byte) data};
    }
}
