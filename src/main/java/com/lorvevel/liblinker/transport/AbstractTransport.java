package com.lorvevel.liblinker.transport;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns outgoing data into link-sized packets and incoming bytes into whole frames, each kept in
 * its own queue for the host to drain.
 */
public abstract class AbstractTransport {
    public enum Type {
        H4,
    }

    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Concurrent queues, so filling and draining may happen on different threads.
     */
    protected ConcurrentLinkedQueue<byte[]> mTxPacketQueue = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<byte[]> mRxPacketQueue = new ConcurrentLinkedQueue<>();

    public static AbstractTransport create(Type type) {
        // Every type, default included, yields an H4Transport. A null type throws
        // NullPointerException at the switch.
        switch (type) {
            case H4:
            default:
                return new H4Transport();
        }
    }

    public final void setLogger(LorvevelLogger logger) {
        gLogger = logger;
    }

    /**
     * Queues data as packets of at most maxLen bytes; false, with nothing queued, when it can't.
     */
    public abstract boolean parseTxDataToPacket(byte[] data, int maxLen);

    /**
     * Adds received bytes and queues every frame they complete; false when the bytes can't be
     * taken.
     */
    public abstract boolean parseRxDataToPacket(byte[] data);

    /** Drops bytes of a frame not yet complete. */
    public abstract void clearRxBuffer();

    public final int getTxPacketQueueSize() {
        return mTxPacketQueue.size();
    }

    /**
     * Null when the queue is empty. Popping an empty queue does nothing.
     */
    public final byte[] getTxPacketFront() {
        return mTxPacketQueue.peek();
    }

    /**
     * Peek-then-pop takes two calls. With more than one drainer, the packet popped may not be the
     * one read.
     */
    public final void popTxPacketFront() {
        mTxPacketQueue.poll();
    }

    public final void clearTxPacketQueue() {
        mTxPacketQueue.clear();
    }

    public final int getRxPacketQueueSize() {
        return mRxPacketQueue.size();
    }

    public final byte[] getRxPacketFront() {
        return mRxPacketQueue.peek();
    }

    public final void popRxPacketFront() {
        mRxPacketQueue.poll();
    }

    public final void clearRxPacketQueue() {
        mRxPacketQueue.clear();
    }
}
