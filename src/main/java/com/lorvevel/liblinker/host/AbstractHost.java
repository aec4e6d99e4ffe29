package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One link to one device: its physical link and transport, the queue of received chunks waiting
 * to be parsed, and the named listeners of link events (state) and of received frames (data).
 */
public abstract class AbstractHost {
    protected Context mCtx;
    protected LinkParam mLinkParam;
    /** Largest packet handed to the link. */
    protected int mMaxPacketLength;
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    HostStateListenerMgr mHostStateListenerMgr = new HostStateListenerMgr();
    HostDataListenerMgr mHostDataListenerMgr = new HostDataListenerMgr();
    /**
     * The scheduler gets this host while the host is still being built. Its constructor only
     * stores it and sends nothing.
     */
    protected TxScheduler mTxScheduler = new TxScheduler(this);
    protected AbstractPhysical mPhysical;
    protected AbstractTransport mTransport;
    protected boolean mReopenFlag = false;
    /**
     * A concurrent queue lets chunks be added and read from different threads without a lock.
     */
    private ConcurrentLinkedQueue<byte[]> mRxIncomeQueue = new ConcurrentLinkedQueue<>();

    protected AbstractHost(Context context) {
        mCtx = context;
    }

    public abstract boolean openBus();

    public abstract boolean init();

    public abstract boolean closeBus();

    /** Waits for the device to become connectable again and connects to it. */
    public abstract boolean reopen();

    public abstract boolean isOpened();

    /** Sends data as packets of at most the link's packet size. */
    public abstract boolean send(byte[] data);

    public abstract void sendToScheduler(TxScheduler.ITxScheduledData dataToSchedule);

    public abstract void unlockScheduler(String key);

    public abstract void releaseResource();

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }

    /**
     * Whether the host itself should reopen a dropped link; the connector keeps its own flag and
     * reopens through reopen().
     */
    public final void setReopenFlag(boolean reopen) {
        mReopenFlag = reopen;
    }

    public final boolean addHostStateListener(String name, HostStateListener listener) {
        return mHostStateListenerMgr.addListener(name, listener);
    }

    public final boolean removeHostStateListener(String name) {
        return mHostStateListenerMgr.removeListener(name);
    }

    /**
     * Each received frame is offered to the data listeners until one returns true.
     */
    public final boolean addHostDataListener(String name, HostDataListener listener) {
        return mHostDataListenerMgr.addListener(name, listener);
    }

    public final boolean removeHostDataListener(String name) {
        return mHostDataListenerMgr.removeListener(name);
    }

    protected final void changeTransport(AbstractTransport.Type type) {
        // The old transport is replaced. Packets still queued in it are not carried over.
        mTransport = AbstractTransport.create(type);
    }

    protected final void addRxIncome(byte[] data) {
        mRxIncomeQueue.offer(data);
    }

    protected final int getRxIncomeQueueSize() {
        return mRxIncomeQueue.size();
    }

    /**
     * Reading the front leaves it queued. Only popRxIncomeFront() takes it off, so the parser
     * decides when a chunk is used up.
     */
    protected final byte[] getRxIncomeFront() {
        return mRxIncomeQueue.peek();
    }

    protected final void popRxIncomeFront() {
        mRxIncomeQueue.poll();
    }

    protected final void clearRxIncome() {
        mRxIncomeQueue.clear();
    }

    /** Drops packets cut for sending but not yet handed to the link. */
    protected final void clearTxIncome() {
        // No transport has been set yet, so nothing is queued.
        if (mTransport != null) {
            mTransport.clearTxPacketQueue();
        }
    }
}
