package com.galtenor.open;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the work a host is doing (running tasks and pending messages) and tells the host when
 * nothing is left.
 */
public class BusyManager {
    private final Set<Object> mBusy = new HashSet<Object>();
    private final Runnable mOnIdle;

    public BusyManager(Runnable onIdle) {
        mOnIdle = onIdle;
    }

    public void add(Object task) {
        synchronized (mBusy) {
            mBusy.add(task);
        }
    }

    public void remove(Object task) {
        boolean idle;
        synchronized (mBusy) {
            mBusy.remove(task);
            idle = mBusy.isEmpty();
        }
        if (idle) {
            mOnIdle.run();
        }
    }

    public void addMsg(FakeServiceHelper helper, int what) {
        add(Arrays.asList(helper, what));
    }

    public void removeMsg(FakeServiceHelper helper, int what) {
        remove(Arrays.asList(helper, what));
    }
}
