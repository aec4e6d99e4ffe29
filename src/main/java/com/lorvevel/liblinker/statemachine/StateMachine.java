package com.lorvevel.liblinker.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A state machine on a thread of its own. Messages go to the current state, and to its parents
 * while unhandled. A transitionTo() takes effect once the message is handled: the states left
 * exit (innermost first), the states entered enter (outermost first), and then the deferred
 * messages go to the front of the queue in the order they were deferred, ahead of anything the
 * exit() or enter() calls posted.
 */
public abstract class StateMachine {
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private final String mName;
    private final HandlerThread mThread;
    private final SmHandler mHandler;
    private final HashMap<State, State> mParentMap = new HashMap<>();
    private final ArrayList<Message> mDeferredMessages = new ArrayList<>();
    private State mInitialState;
    /**
     * Volatile because getCurrentState() may be called from any thread. Only the machine's thread
     * writes it, in start()'s runnable and in performTransitions().
     */
    private volatile State mCurrentState;
    /**
     * Set by transitionTo() while a message is handled and read in performTransitions() right
     * after, both on the machine's thread.
     */
    private State mDestState;

    protected StateMachine(String name) {
        mName = name;
        mThread = new HandlerThread(name);
        // A daemon thread doesn't keep the process alive on its own.
        mThread.setDaemon(true);
        mThread.start();
        // getLooper() blocks until the started thread has prepared its looper, so the handler is
        // never built on a null looper.
        mHandler = new SmHandler(mThread.getLooper());
    }

    public final void setLogger(LorvevelLogger logger) {
        gLogger = logger;
    }

    /**
     * A null parent makes the state a root. A state never added is also treated as a root, because
     * the parent lookup returns null.
     */
    public final void addState(State state, State parent) {
        mParentMap.put(state, parent);
    }

    public final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    /**
     * Enters the initial state (and its parents) on the machine's thread, before any message.
     */
    public void start() {
        // Posted at the front, so messages sent before start() still find the initial state set. A
        // message handled while mCurrentState is null is only logged.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                enterStates(mInitialState, null);
                // performTransitions() runs only from handleMessage, so a transitionTo() called
                // from an enter() here takes effect after the next message.
                mCurrentState = mInitialState;
            }
        });
    }

    public final State getCurrentState() {
        return mCurrentState;
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    public final void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        msg.setTarget(mHandler);
        mHandler.sendMessage(msg);
    }

    /**
     * Only valid while the message is being handled.
     */
    public final void deferMessage(Message msg) {
        // The looper recycles msg once handleMessage returns, so a copy is kept. copyFrom does not
        // copy the target, which obtainMessage already set.
        Message copy = obtainMessage(msg.what);
        copy.copyFrom(msg);
        mDeferredMessages.add(copy);
    }

    /**
     * Only valid while a message is being handled; the move happens once it is handled.
     */
    public final void transitionTo(State destState) {
        mDestState = destState;
    }

    /**
     * Stops the machine's thread once the messages queued so far are handled, then calls
     * onHalting().
     */
    public final void quit() {
        // Posted at the back, so messages queued earlier are handled first. Anything still queued
        // when the looper quits is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onHalting();
                mThread.quit();
            }
        });
    }

    protected void onHalting() {
    }

    /**
     * Recurses to the root first, so the outermost state enters first; stopAt and its ancestors
     * are not entered. For example, with A over B over C, enterStates(C, A) enters B, then C.
     */
    private void enterStates(State state, State stopAt) {
        if (state == null || state == stopAt) {
            return;
        }
        enterStates(mParentMap.get(state), stopAt);
        state.enter();
    }

    /**
     * Also true when ancestor is the state itself.
     */
    private boolean isAncestorOrSelf(State ancestor, State state) {
        for (State s = state; s != null; s = mParentMap.get(s)) {
            if (s == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void performTransitions() {
        // A transitionTo() called from an exit() or enter() sets mDestState again, and this loop
        // carries it out before any deferred message runs.
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;

            // Climbs from dest to the nearest state that is also an ancestor of the current one.
            // It is null when they share none, or before start(); then every current state exits
            // and dest's whole chain enters.
            State common = dest;
            while (common != null && !isAncestorOrSelf(common, mCurrentState)) {
                common = mParentMap.get(common);
            }
            for (State s = mCurrentState; s != null && s != common; s = mParentMap.get(s)) {
                s.exit();
            }
            if (common == dest) {
                // A transition to the current state (or an ancestor) leaves and enters it again.
                dest.exit();
                common = mParentMap.get(dest);
            }
            enterStates(dest, common);
            mCurrentState = dest;
        }

        // Sent to the front in reverse, so the first deferred message ends up first. For example,
        // deferring m1 then m2 leaves the queue as m1, m2.
        for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
            mHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
        }
        mDeferredMessages.clear();
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Walks up the parents until one state returns true.
            State state = mCurrentState;
            boolean handled = false;
            while (state != null && !handled) {
                handled = state.processMessage(msg);
                if (!handled) {
                    state = mParentMap.get(state);
                }
            }
            if (!handled) {
                gLogger.d(mName, "state = unhandled message: " + msg.what);
            }
            // Runs even for an unhandled message, so deferred messages are requeued every time.
            performTransitions();
        }
    }
}
