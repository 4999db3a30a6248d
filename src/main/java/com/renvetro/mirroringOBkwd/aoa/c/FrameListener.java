/*
 * Receives each outgoing DataSender packet, as three header bytes followed by the payload, for
 * framing.
 */
package com.renvetro.mirroringOBkwd.aoa.c;

public interface FrameListener {
    void onFrame(byte[] data);
}
