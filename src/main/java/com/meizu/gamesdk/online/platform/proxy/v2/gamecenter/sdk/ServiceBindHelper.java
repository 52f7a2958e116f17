/*
 * Connects to a service by action and package and hands out the interface made by its
 * IServiceUser. All state is guarded by mLock, which the connection callbacks also take.
 * getService waits on that lock, releasing it, until onServiceConnected stores the interface and
 * notifies. unbind clears the state and wakes any waiter, which then returns null.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds one service of the game center app by action and package. getService() blocks its
 * caller, which must not be the UI thread (the connection arrives there), until the service is
 * connected or the wait times out.
 */
public class ServiceBindHelper {
    private static final String TAG = "ServiceBindHelper";
    /**
     * The longest time getService waits for a connection, in milliseconds.
     */
    private static final long BIND_TIMEOUT_MS = 10000;

    public interface IServiceUser<T> {
        T asInterface(IBinder binder);
    }

    private final Context mContext;
    private final IServiceUser<?> mUser;
    private final String mAction;
    private final String mPackage;
    private final Object mLock = new Object();
    /**
     * True from a successful bindService until unbind; a disconnect leaves it set.
     */
    private boolean mBound = false;
    private Object mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (mLock) {
                mService = mUser.asInterface(binder);
                mLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mLock) {
                // Only the interface is cleared and mBound stays true, so the next getService
                // waits for a reconnection instead of binding again.
                mService = null;
            }
        }
    };

    public ServiceBindHelper(Context context, IServiceUser<?> user, String action, String packageName) {
        mContext = context;
        mUser = user;
        mAction = action;
        mPackage = packageName;
    }

    /**
     * getService calls this while already holding mLock, and synchronized is reentrant, so the
     * nested lock does not block.
     */
    public boolean bind() {
        synchronized (mLock) {
            if (!mBound) {
                Intent intent = new Intent(mAction);
                intent.setPackage(mPackage);
                try {
                    // A false result or a thrown exception leaves mBound false, so bind returns
                    // false and getService returns null without waiting.
                    mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            return mBound;
        }
    }

    public Object getService() {
        synchronized (mLock) {
            if (mService == null && bind()) {
                long end = System.currentTimeMillis() + BIND_TIMEOUT_MS;
                long left;
                // The loop guards against early wakeups and ends when the service arrives, when
                // unbind clears mBound, or when time runs out. Woken after 3000 ms, it waits the
                // remaining 7000.
                while (mService == null && mBound && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        mLock.wait(left);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait, and the caller gets whatever mService holds,
                        // which may be null.
                        break;
                    }
                }
            }
            return mService;
        }
    }

    public void unbind() {
        synchronized (mLock) {
            if (mBound) {
                mBound = false;
                mService = null;
                try {
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                mLock.notifyAll();
            }
        }
    }
}
