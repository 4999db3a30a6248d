/*
 * Receives each frame parsed from the accessory stream, as three header bytes followed by the
 * payload.
 */
package com.renvetro.mirroringOBkwd.aoa.c;

public interface DataListener {
    void onData(byte[] data);
}
