/*
 * Queues outgoing packets and delivers them one at a time, in order, to the frame listener
 * registered in CallbackHub, on a dedicated thread. send appends a task to a linked list under the
 * sending thread's lock object and wakes the thread. The thread polls the head and delivers it.
 * Then it either drops the task at once or, if the task waits for an acknowledgement, blocks until
 * ackTask sees a matching sequence number or a Handler timeout gives up after repeated resends.
 * The queue, the current task and the resend counter are shared between callers, the sending
 * thread and that Handler.
 */
package com.renvetro.mirroringOBkwd.aoa.a;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renvetro.mirroringOBkwd.aoa.c.CallbackHub;
import com.renvetro.mirroringOBkwd.aoa.c.FrameListener;
import com.renvetro.mirroringOBkwd.aoa.d.ByteUtils;

import java.util.LinkedList;

public final class DataSender {
    private static DataSender instance;
    private CallbackHub hub = CallbackHub.getInstance();
    /**
     * Has no initializer, so the list assigned by the SendingThread constructor during field
     * initialisation on the next line is not overwritten.
     */
    LinkedList<SendingTask> queue;
    SendingThread sendThread = new SendingThread();

    /**
     * Synchronized, so only one instance is created; the first call also starts the sending
     * thread.
     */
    public static synchronized DataSender getInstance() {
        if (instance == null) {
            instance = new DataSender();
        }
        return instance;
    }

    public DataSender() {
        this.sendThread.start();
    }

    /**
     * Completes the current ack-waiting task when seq equals the big-endian number in bytes 1 and
     * 2 of its packet; for example, bytes 0x00 0x04 match seq 4. It resets the retry count,
     * cancels the pending timeout (message 0), wakes the thread and clears current, so the
     * thread's next pass polls the queue. A mismatched seq, or a task that waits for no ack, is
     * ignored.
     */
    public final void ackTask(int seq) {
        if (this.sendThread != null) {
            SendingThread t = this.sendThread;
            synchronized (t.lock) {
                if (t.current != null && t.current.waitAck) {
                    byte[] data = t.current.data;
                    if (data != null && ByteUtils.toUnsignedShort(data[1], data[2]) == seq) {
                        t.resendCount = 0;
                        t.handler.removeMessages(0);
                        t.lock.notify();
                        t.current = null;
                    }
                }
            }
        }
    }

    /**
     * Queues the packet at the tail as a task that waits for no ack, so packets go out in call
     * order. The notify is only sent while no task is current; otherwise the thread reaches the
     * queue on its own next pass.
     */
    public final void send(byte[] data) {
        SendingTask task = new SendingTask();
        task.data = data;
        task.waitAck = false;
        SendingThread t = this.sendThread;
        synchronized (t.lock) {
            this.queue.addLast(task);
        }
        if (t.current == null) {
            synchronized (t.lock) {
                t.lock.notify();
            }
        }
    }

    final class SendingThread extends Thread {
        /**
         * Timeouts counted for the current task. After the first send, timeouts 1 to 4 each
         * trigger a resend and the 5th skips the task, so a packet is sent at most five times.
         */
        int resendCount = 0;
        SendingTask current;
        Handler handler;
        Object lock = new Object();
        /**
         * Milliseconds between timeouts; five of them give an unacknowledged task about 4000 ms
         * before it is skipped.
         */
        private int resendDelay = 800;
        private boolean running = true;

        public SendingThread() {
            if (DataSender.this.queue == null) {
                DataSender.this.queue = new LinkedList<>();
            }
            // The no-argument Handler binds to the Looper of the thread that constructs
            // DataSender, so timeouts run there, not on this thread. Message 0 wakes the waiting
            // thread, which re-delivers current, and schedules the next timeout.
            this.handler = new Handler() {
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        SendingThread.this.resendCount++;
                        if (SendingThread.this.resendCount >= 5) {
                            Log.v("SendingDataHandler", "skip to next task");
                            SendingThread.this.resendCount = 0;
                            SendingThread.this.current = null;
                            synchronized (SendingThread.this.lock) {
                                SendingThread.this.lock.notify();
                            }
                            return;
                        }
                        synchronized (SendingThread.this.lock) {
                            SendingThread.this.lock.notify();
                        }
                        Log.v("SendingDataHandler", "current resend time = " + SendingThread.this.resendCount);
                        SendingThread.this.handler.sendEmptyMessageDelayed(0, SendingThread.this.resendDelay);
                    }
                }
            };
        }

        public final void run() {
            while (this.running) {
                try {
                    // A non-null current here is an ack-waiting task woken by a timeout, so its
                    // packet goes out again and the thread waits for the next ack or timeout.
                    if (this.current != null) {
                        synchronized (this.lock) {
                            byte[] data = this.current.data;
                            FrameListener hubListener = DataSender.this.hub.frameListener;
                            if (hubListener != null) {
                                hubListener.onFrame(data);
                            }
                            this.lock.wait();
                        }
                    } else {
                        // The queue is checked under the lock, so a send's notify cannot fall
                        // between the check and the wait. The wait can end with nothing queued,
                        // so pollFirst below may return null; that case waits again.
                        synchronized (this.lock) {
                            if (DataSender.this.queue.size() <= 0) {
                                this.lock.wait();
                            }
                        }
                        synchronized (this.lock) {
                            this.current = DataSender.this.queue.pollFirst();
                        }
                        if (this.current != null) {
                            synchronized (this.lock) {
                                // The timer is armed and the packet delivered while the lock is
                                // held until wait releases it, so ackTask, which needs the same
                                // lock, cannot notify before this wait begins.
                                if (this.current.waitAck) {
                                    this.resendCount = 0;
                                    this.handler.sendEmptyMessageDelayed(0, this.resendDelay);
                                }
                                byte[] data = this.current.data;
                                FrameListener hubListener = DataSender.this.hub.frameListener;
                                if (hubListener != null) {
                                    hubListener.onFrame(data);
                                }
                                if (this.current.waitAck) {
                                    this.lock.wait();
                                } else {
                                    // Tasks from send finish as soon as onFrame returns.
                                    this.current = null;
                                }
                            }
                        } else {
                            synchronized (this.lock) {
                                if (DataSender.this.queue.size() <= 0) {
                                    this.lock.wait();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupted wait, is printed and the loop
                    // carries on. The packet whose send failed is dropped, so it is not resent
                    // forever.
                    e.printStackTrace();
                    this.current = null;
                }
            }
        }
    }
}
