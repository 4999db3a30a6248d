/*
 * One queued packet: its bytes, and whether DataSender waits for an acknowledgement.
 */
package com.renvetro.mirroringOBkwd.aoa.a;

public final class SendingTask {
    byte[] data;
    boolean waitAck;
}
