package com.lorlemex.activity;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.lorlemex.service.WebService;
import com.lorlemex.util.MintSharedPreferences;

/**
 * Service that refreshes the user's data in the background and then stops
 * itself.
 */
public class MintAlarmService extends Service {
	/**
	 * Name under which this should be logged
	 */
	private static final String TAG = "MintLog";

	/**
	 * The binder being created
	 */
	private final IBinder mBinder;

	/**
	 * Notification manager; fetched on create but not used otherwise.
	 */
	NotificationManager mNM;

	/**
	 * Creates the IBinder returned to clients binding to this service.
	 */
	public MintAlarmService() {
		// onTransact only logs, then hands the call to Binder's default handling.
		mBinder = new Binder() {
			protected boolean onTransact(int code, Parcel data, Parcel reply,
					int flags) throws RemoteException {
				Log.d(TAG, "onTransact");
				return super.onTransact(code, data, reply, flags);
			}
		};
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Runnable to refresh user data
	 */
	Runnable mTask = new Runnable() {

		public void run() {
			// Locking on the binder lets only one run of this task hold it at a time within this
			// service instance.
			synchronized (mBinder) {
				try {
					Log.d(TAG, "Running Mint Alarm Task");
					Long userId = MintSharedPreferences.getUserId(getApplicationContext());
					String refreshFrequency = "background";
					if ((userId != null) && (userId > 0)) {
						WebService.refreshUserData(getApplicationContext(), null,
								MintSharedPreferences.getUserId(getApplicationContext()), refreshFrequency, true);
					} 
				} catch (Exception e) {
					Log.e(TAG, "Mint Alarm Task failed", e);
				}
			}
			// Outside the try, so the service stops after every run, whether the refresh ran, was
			// skipped or threw.
			stopSelf();
		}
	};

	@Override
	public void onCreate() {

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		Thread thr = new Thread(null, mTask, "MintAlarmService");
		thr.start();

	}

	@Override
	public void onDestroy() {
	}

}
