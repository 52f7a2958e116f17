/*
 * Drives a game bar service in another process for one activity. The constructor prepares a binder
 * helper and a dedicated worker thread; initGameBar binds, and every service call (init, resume,
 * pause, show, hide) is queued on that thread so the IPC stays off the UI thread, each task
 * re-reading the service and skipping its call when it is null. The service calls back through
 * mResponse to launch an activity or request a snapshot, which is taken on the main thread while
 * the binder thread waits. destroy unbinds, clears the activity and stops the worker thread, so
 * the object cannot be used again.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.meizu.gamebar.IMzGameBarResponse;
import com.meizu.gamebar.IMzGameBarService;
import com.meizu.gamesdk.model.util.SnapshotHelper;
import com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.sdk.ServiceBindHelper;
import com.meizu.gamesdk.utils.SnapshotUtils;

public class GameBarPlatformImpl {
	private static final String TAG = "GameBarPlatformImpl";
	Handler mUiHandler;
	ServiceBindHelper mServiceBinder;
	Activity mActivity;
	/**
	 * Sent to the service in the init bundle under KEY_GAME_BAR_GRAVITY.
	 */
	private int mInitPos = 0;
	private static final String KEY_GAME_BAR_GRAVITY = "gamebar_gravity";

	private HandlerThread mTaskThread;
	private Handler mTaskHandler;
	/**
	 * Checked by postTask; while false, tasks are dropped rather than queued.
	 */
	private boolean mHasGameBarService = true;
	/**
	 * These callbacks run on a binder thread, not the UI thread.
	 */
	IMzGameBarResponse mResponse = new IMzGameBarResponse.Stub() {
		@Override
		public void onStartIntent(Bundle bundle) throws RemoteException {
			try {
				// A missing intent or a failing startActivity throws inside this try and is only
				// logged.
				Intent intent = bundle.getParcelable("intentBackgroud");
				// The key is spelled "bFullScreem" and must stay that way.
				if ((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0) {
					// The extra records whether the game's window currently has FLAG_FULLSCREEN
					// set.
					intent.putExtra("bFullScreem", true);
				} else {
					intent.putExtra("bFullScreem", false);
				}
				mActivity.startActivity(intent);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

		@Override
		public void onTakeSnapshot() throws RemoteException {
			// With snapshot mode 0 the call returns at once and no snapshot is taken.
			if (SnapshotUtils.getSnapshotMode(mActivity) != 0) {
				// The lock is taken before posting and released only by wait(), so the UI runnable
				// cannot call notifyAll before this thread is waiting; posting outside the lock
				// could lose the notify and leave the binder thread blocked forever.
				synchronized (mTakeSnapshotLock) {
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null) {
								SnapshotHelper.takeSnapshot(mActivity);
							}
							// release the binder thread waiting below
							synchronized (mTakeSnapshotLock) {
								mTakeSnapshotLock.notifyAll();
							}
						}
					});

					try {
						// An interrupt ends the wait early; it is logged and the callback returns.
						mTakeSnapshotLock.wait();
					} catch (InterruptedException e) {
						Log.w(TAG, e);
					}
				}
			}
		}
	};

	/**
	 * Declared after mResponse, but only used inside its callbacks, which can run only after
	 * construction has finished.
	 */
	Object mTakeSnapshotLock = new Object();

	public GameBarPlatformImpl(Activity activity, int initPos) {
		mActivity = activity;
		mInitPos = initPos;
		// Main-thread handler used for taking snapshots.
		mUiHandler = new Handler(Looper.getMainLooper());
		ServiceBindHelper.IServiceUser<IMzGameBarService> su = new ServiceBindHelper.IServiceUser<IMzGameBarService>() {
			@Override
			public IMzGameBarService asInterface(IBinder binder) {
				return IMzGameBarService.Stub.asInterface(binder);
			}
		};
		mServiceBinder = new ServiceBindHelper(mActivity, su,
				"com.meizu.gamecenter.gamebar.service",
				"com.meizu.gamecenter.service");
		// One worker thread runs tasks in posting order, so for example an onResume posted before
		// showGameBar reaches the service first.
		mTaskThread = new HandlerThread("GameBarPlatformThread");
		mTaskThread.start();
		mTaskHandler = new Handler(mTaskThread.getLooper());
	}

	public final void initGameBar() {
		// A failed bind is only logged; the queued task still runs and skips its call if
		// getService() returns null.
		if (!mServiceBinder.bind()) {
			Log.e(TAG, "cant bind gb service!");
		}
		// Copies the position at call time for the task below.
		final int initPos = mInitPos;
		postTask(new Runnable() {
			public void run() {
				IMzGameBarService service = (IMzGameBarService) mServiceBinder.getService();
				if (null != service) {
					try {
						if (null != mActivity) {
							String pkgName = mActivity.getPackageName();
							Bundle b = new Bundle();
							b.putString("packageName", pkgName);
							b.putInt(KEY_GAME_BAR_GRAVITY, initPos);
							// Unlike the other tasks, init catches every exception, not only
							// RemoteException.
							service.init(b);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
				}
			}
		});
	}

	public final void destroy() {
		// Unbinding happens first, while mActivity is still set, and the worker thread is stopped
		// last.
		mServiceBinder.unbind();
		// Clearing the activity turns a task already running into a no-op; the ones still queued
		// are dropped with the thread.
		mActivity = null;
		mTaskThread.quit();
	}

	public final void onResume() {
		postTask(new Runnable() {
			public void run() {
				IMzGameBarService service = (IMzGameBarService) mServiceBinder.getService();
				if (null != service) {
					try {
						// read once: destroy() may clear mActivity on the UI thread meanwhile
						Activity activity = mActivity;
						if (null != activity) {
							String pkgName = activity.getPackageName();
							Bundle b = new Bundle();
							b.putString("packageName", pkgName);
							service.onResume(b, mResponse);
						}
					} catch (RemoteException ignored) {
					}
				}
			}
		});
	}

	public final void onPause() {
		postTask(new Runnable() {
			public void run() {
				IMzGameBarService service = (IMzGameBarService) mServiceBinder.getService();
				if (null != service) {
					try {
						Activity activity = mActivity;
						if (null != activity) {
							String pkgName = activity.getPackageName();
							Bundle b = new Bundle();
							b.putString("packageName", pkgName);
							service.onPause(b);
						}
					} catch (RemoteException ignored) {
					}
				}
			}
		});
	}

	public final void showGameBar() {
		postTask(new Runnable() {
			public void run() {
				IMzGameBarService service = (IMzGameBarService) mServiceBinder.getService();
				if (null != service) {
					try {
						Activity activity = mActivity;
						if (null != activity) {
							String pkgName = activity.getPackageName();
							Bundle b = new Bundle();
							b.putString("packageName", pkgName);
							service.showGameBar(b);
						}
					} catch (RemoteException ignored) {
					}
				}
			}
		});
	}

	public final void hideGameBar() {
		postTask(new Runnable() {
			public void run() {
				IMzGameBarService service = (IMzGameBarService) mServiceBinder.getService();
				if (null != service) {
					try {
						Activity activity = mActivity;
						if (null != activity) {
							String pkgName = activity.getPackageName();
							Bundle b = new Bundle();
							b.putString("packageName", pkgName);
							service.hideGameBar(b);
						}
					} catch (RemoteException ignored) {

					}
				}
			}
		});
	}

	/**
	 * After destroy, the quit looper makes Handler.post return false, so late calls are dropped
	 * without running.
	 */
	private void postTask(Runnable r) {
		if (mHasGameBarService) {
			mTaskHandler.post(r);
		}
	}
}
