/*
 * Runs one request against a bound account auth service. requestAuth reads the service on an
 * AsyncTask background thread, lets the subclass send its request with a response stub, and
 * unbinds once that background step returns. Each reply from the service arrives on a binder
 * thread and is re-posted to the main looper, so every subclass handler (result, error, exception)
 * runs on the UI thread. A missing service, a RemoteException while sending, or a failed activity
 * launch all end in onServiceException.
 */
package com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.account.IAccountAuthResponse;
import com.meizu.account.IAccountAuthService;
import com.meizu.gamesdk.online.platform.proxy.v2.gamecenter.sdk.ServiceBindHelper;
import com.meizu.gamesdk.platform.GameAppInfo;

/** 封装绑定服务的处理 */
public abstract class BaseController {

	private final String TAG = BaseController.class.getSimpleName();
	private Handler mUiHandler;
	ServiceBindHelper mServiceBinder;
	protected Activity mActivity;
	protected GameAppInfo mGameInfo;

	public BaseController(Activity activity, GameAppInfo gameInfo) {
		mActivity = activity;
		
		// All subclass callbacks are delivered through this handler on the activity's main looper.
		mUiHandler = new Handler(mActivity.getMainLooper());
		mGameInfo = gameInfo;
		if (null == mActivity) {
			throw new IllegalArgumentException("activity cant be null!");
		}
		// Turns the raw binder from ServiceBindHelper into the typed auth service interface.
		ServiceBindHelper.IServiceUser<IAccountAuthService> su = new ServiceBindHelper.IServiceUser<IAccountAuthService>() {
			@Override
			public IAccountAuthService asInterface(IBinder binder) {
				return IAccountAuthService.Stub.asInterface(binder);
			}
		};
		mServiceBinder = new ServiceBindHelper(mActivity, su,
				"com.meizu.account.auth.service",
				"com.meizu.gamecenter.service");
	}

	public final void requestAuth() {
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return requestInBackground();
			}

			@Override
			protected void onPostExecute(Object param) {
				// Runs on the main thread after requestInBackground returns, whether the request
				// was sent, failed or never started.
				mServiceBinder.unbind();
			}

			private Void requestInBackground() {
				// A null service means no request is sent; the subclass hears about it through
				// onServiceException.
				IAccountAuthService service = (IAccountAuthService) mServiceBinder.getService();
				if (null != service) {
					try {
						IAccountAuthResponse response = new IAccountAuthResponse.Stub() {

							@Override
							public void onResult(final Bundle b)
									throws RemoteException {
								postToUi(new Runnable() {

									@Override
									public void run() {
										onAuthResult(b);

									}
								});
							}

							@Override
							public void onError(final int errorCode,
									final String errorMessage)
									throws RemoteException {
								postToUi(new Runnable() {

									@Override
									public void run() {
										onServiceError(errorCode, errorMessage);
									}
								});
							}

							@Override
							public void onStartIntent(Bundle bundle)
									throws RemoteException {
								// A bundle without an "intent" entry is ignored; if starting the
								// contained intent throws, the failure is reported as a service
								// exception on the UI thread.
								if (bundle.containsKey("intent")) {
									try {
										mActivity.startActivity((Intent) bundle
												.getParcelable("intent"));
									} catch (Exception e) {
										Log.w(TAG, e);
										postToUi(new Runnable() {

											@Override
											public void run() {
												onServiceException();
											}
										});
									}
								}
							}
						};
						// The subclass builds and sends the request; a RemoteException from it
						// falls to the catch below.
						sendLoginRequest(service, response);
					} catch (RemoteException e) {
						Log.w(TAG, e);
						postToUi(new Runnable() {

							@Override
							public void run() {
								onServiceException();
							}
						});
					}
				} else {
					postToUi(new Runnable() {

						@Override
						public void run() {
							onServiceException();
						}
					});
				}
				// The result is unused; onPostExecute only unbinds.
				return null;
			}
		}.execute();
	}

	private void postToUi(Runnable r) {
		mUiHandler.post(r);
	}

	protected abstract void sendLoginRequest(IAccountAuthService service,
			IAccountAuthResponse response) throws RemoteException;

	protected abstract void onAuthResult(Bundle b);

	protected abstract void onServiceError(int errorCode, String errorMessage);

	protected abstract void onServiceException();

}
