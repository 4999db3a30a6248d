/*
 * Holds, in one instance made eagerly, the two listener slots that link the USB transport and the
 * sender. The fields are volatile, so a listener set on one thread is seen by the thread that
 * later reads it.
 */
package com.renvetro.mirroringOBkwd.aoa.c;

/**
 * The one shared place where the accessory link and the sender find each other's listeners.
 */
public final class CallbackHub {
    private static final CallbackHub instance = new CallbackHub();
    /**
     * Set by the last UsbTransport constructed; DataSender's thread hands it each packet.
     */
    public volatile FrameListener frameListener;
    /**
     * Read by UsbTransport's read thread for each inbound frame.
     */
    public volatile DataListener dataListener;

    public static CallbackHub getInstance() {
        return instance;
    }
}
