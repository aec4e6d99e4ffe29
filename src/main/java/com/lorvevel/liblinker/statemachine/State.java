package com.lorvevel.liblinker.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine. processMessage returns true when it handled the message; false
 * hands it to the parent state.
 */
public class State {
    /**
     * Protected, so a state is always a subclass that overrides only the hooks it needs.
     */
    protected State() {
    }

    public void enter() {
    }

    public void exit() {
    }

    /**
     * Returning false by default lets every message fall through to the parent state.
     */
    public boolean processMessage(Message msg) {
        return false;
    }

    /**
     * The simple class name, e.g. "CheckReadyState".
     */
    public String getName() {
        return getClass().getSimpleName();
    }
}
