/*
 * Runs as an Android service that starts data refreshes and logins through the web and user
 * services and reports the outcome to registered callbacks. Refresh requests arrive through a
 * broadcast receiver, through start commands or through refreshData. The background work posts
 * Message objects whose Bundle holds a "task" code and a "statusMessage". mHandler turns each code
 * into progress-indicator changes, status-bar text and calls on every callback. Clients reach the
 * instance through LocalBinder and register a callback to hear results.
 */
package com.lorlemex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;
import com.lorlemex.widget.MintAppWidgetProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MintService extends Service implements IMintService {

	public static final String WIDGET_ACCESS_CHANGED = "com.lorlemex.widget.widgetaccesschanged";
	public static final String USER_LOGGEDIN = "com.lorlemex.widget.userloggedin";
	public static final String DATA_REFRESH_FAILED = "com.lorlemex.widget.datarefreshfailed";
	public static final String DATA_REFRESH_STARTED = "com.lorlemex.widget.datarefreshstarted";
	public static final String DATA_REFRESH_SUCCESS = "com.lorlemex.widget.datarefreshed";
	public static final String USER_LOGGEDOUT = "com.lorlemex.widget.userloggedout";

	/**
	 * These are the action names the receiver registers for, and CMDNAME is the extra key it reads
	 * for the "appwidgetupdate" command.
	 */
	public static final String SERVICECMD = "com.lorlemex.widget.widgetservicecommand";
	public static final String REFRESH_ACTION = "com.lorlemex.widget.widgetservicecommand.refresh";
	public static final String CMDREFRESH = "refresh";
	public static final String CMDNAME = "command";

	// The following keys and values are used in passing messages between the
	// service and the GUI
	public static final int UPDATE_STATUS_BAR = 1;
	/**
	 * These task codes are put under the "task" key of createMessage bundles, and mHandler
	 * switches on them.
	 */
	public static final int REFRESH_DATA = 2;
	public static final int UPDATE_PROGRESS = 3;
	public static final int NO_CONNECTION = 4;
	public static final int VERSION_OBSOLETE = 5;
	public static final int VERSION_DEPRECATED = 6;
	public static final int SERVER_UNAVAILABLE = 7;

	/**
	 * This field is static, so every instance of the service shares the one widget provider that
	 * notifyChange forwards to.
	 */
	private static MintAppWidgetProvider mAppWidgetProvider = MintAppWidgetProvider.getInstance();

	/**
	 * Callbacks are notified in registration order. A callback added twice is notified twice.
	 */
	private List<IMintServiceCallback> mCallbacks = new ArrayList<IMintServiceCallback>();
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The command extra is only checked when the action is not REFRESH_ACTION, so a
			// refresh action starts one refresh whatever command it carries.
			String cmd = intent.getStringExtra(CMDNAME);

			if (REFRESH_ACTION.equals(action)) {
				WebService.refreshUserData(MintService.this, mHandler, MintSharedPreferences.getUserId(getApplicationContext()), "userInitiated", false);
			} else if ("appwidgetupdate".equals(cmd)) {
				// Refresh data from Mint every time the OS asks us to
				// update the widget
				WebService.refreshUserData(MintService.this, mHandler, MintSharedPreferences.getUserId(getApplicationContext()), "userInitiated", false);
			}
		}
	};

	private final IBinder mBinder = new LocalBinder();

	/**
	 * The task code goes into the bundle rather than into Message.what, so mHandler reads it back
	 * with getInt("task"). A null statusMessage is stored as it is.
	 */
	public static Message createMessage(Integer task, String statusMessage) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("statusMessage", statusMessage);
		data.putInt("task", task);
		msg.setData(data);
		return msg;
	}

	public static void notifyChange(Context ctx, String action) {
		mAppWidgetProvider.notifyChange(ctx, action);
	}

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds the
	 * service. Messages sent from the refresh thread or the login task therefore reach the
	 * callbacks on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (Integer.valueOf(msg.getData().getInt("task"))) {
				case REFRESH_DATA:
					refreshData();
					break;
				case UPDATE_PROGRESS:
					updateProgress(msg.getData().getString("statusMessage"));
					break;
				case NO_CONNECTION:
					noConnection();
					// After a missing connection, the status text falls back to the time of the
					// last stored update, or to a notice when no update was ever recorded.
					Date lastUpdateDate = MintSharedPreferences.getLastUpdateDate(getBaseContext());
					if (lastUpdateDate != null) {
						updateProgress("Last updated: " + MintFormatUtils.formatLastUpdatedString(lastUpdateDate));
					} else {
						updateProgress("Local data has yet to be updated");
					}
					break;
				case VERSION_OBSOLETE:
					newVersionAvailable(true);
					break;
				case VERSION_DEPRECATED:
					newVersionAvailable(false);
					break;
				case SERVER_UNAVAILABLE:
					// The handler sets its own error text here and ignores any statusMessage in
					// the message.
					MintBaseActivity.progressWrapper.getInstance().setProgress(false);
					updateProgress("There was an error connecting to Mint.com");
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

		private void newVersionAvailable(boolean obsolete) {
			for (Iterator<IMintServiceCallback> i = mCallbacks.iterator(); i.hasNext(); ) {
				IMintServiceCallback callback = i.next();
				callback.newVersionAvailable(obsolete);
			}
		}

		private void noConnection() {
			MintBaseActivity.progressWrapper.getInstance().setProgress(false);
			for (Iterator<IMintServiceCallback> i = mCallbacks.iterator(); i.hasNext(); ) {
				IMintServiceCallback callback = i.next();
				callback.noConnectionDetected();
			}
		}

		private void refreshData() {
			// Clears the progress indicator before telling each callback that the refresh is done.
			MintBaseActivity.progressWrapper.getInstance().setProgress(false);
			for (Iterator<IMintServiceCallback> i = mCallbacks.iterator(); i.hasNext(); ) {
				IMintServiceCallback callback = i.next();
				callback.doneRefreshing();
			}
		}

		private void updateProgress(String string) {
			// Status text goes to the status bar as well as to every callback.
			MintUtils.setStatusBarText(getApplicationContext(), string);
			for (Iterator<IMintServiceCallback> i = mCallbacks.iterator(); i.hasNext(); ) {
				IMintServiceCallback callback = i.next();
				callback.updateProgress(string);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Hook up to get notified of changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICECMD);
        filter.addAction(REFRESH_ACTION);
        // This is paired with unregisterReceiver in onDestroy, so the receiver listens for as long
        // as the service exists.
        registerReceiver(mIntentReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mIntentReceiver);
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is checked because START_STICKY lets the system restart a killed service
		// with a null intent.
		if (intent != null && REFRESH_ACTION.equals(intent.getAction())) {
			WebService.refreshUserData(this, mHandler, MintSharedPreferences.getUserId(getApplicationContext()), "userInitiated", false);
		}
		return START_STICKY;
	}

    public class LocalBinder extends Binder {
		public MintService getService() {
			return MintService.this;
		}
	}

	/**
	 * Turns the progress indicator on, then runs the web refresh on a new thread so the caller is
	 * not blocked. Only the no-connection, obsolete-version and server-unavailable results are
	 * posted from here, and other statuses post nothing from this thread.
	 */
	public void refreshData() {
	    MintBaseActivity.progressWrapper.getInstance().setProgress(true);

	    Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					MintResponseStatus status = WebService.refreshUserData(getApplicationContext(), mHandler, MintSharedPreferences.getUserId(getApplicationContext()), "userInitiated", true);
					if (status == MintResponseStatus.NO_CONNECTION_DETECTED) {
						mHandler.sendMessage(createMessage(NO_CONNECTION, null));
					} else if (status == MintResponseStatus.VERSION_OBSOLETE) {
						mHandler.sendMessage(createMessage(VERSION_OBSOLETE, null));
					} else if (status == MintResponseStatus.SERVER_UNAVAILABLE) {
						mHandler.sendMessage(createMessage(SERVER_UNAVAILABLE, "There was an error connecting to Mint.com"));
					}
				} catch (Exception e) {
					// An exception is logged and handled as an unavailable server, so the progress
					// indicator is cleared and callbacks hear that the refresh ended.
					Log.e("MintLog", "Error refreshing data: " + e.getMessage());
					mHandler.sendMessage(createMessage(SERVER_UNAVAILABLE, null));
				}
			}
		};
		Log.d("MintService", "Start thread!");
		thread.start();
	}


	@Override
	public void registerCallback(IMintServiceCallback callback) {
		mCallbacks.add(callback);
	}

	/**
	 * Turns the progress indicator on and runs the login and first refresh on an AsyncTask.
	 * Results come back as messages to mHandler.
	 */
	public void registerLoginAndRefreshUser(String email, String password) {
		MintBaseActivity.progressWrapper.getInstance().setProgress(true);
	    new LoginAndRefreshTask().execute(email, password);
	}

	/**
	 * Expects the params as the email followed by the password.
	 */
	final class LoginAndRefreshTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
            String email = params[0];
            String password = params[1];

			ResponseDTO responseDTO = UserService.registerLoginAndRefreshUser(getApplicationContext(), email, password);
            // The login status is saved to shared preferences before it is examined.
            MintSharedPreferences.setResponseStatus(getApplicationContext(), responseDTO.getStatus().toInt());

          //determine if we get data and call
			if (responseDTO != null &&
					(responseDTO.getStatus() == MintResponseStatus.DOWNLOADED_COMPLETE_PRIMARY_SUCCESS
							|| responseDTO.getStatus() == MintResponseStatus.DOWNLOADED_COMPLETE_SECONDARY_SUCCESS
							|| responseDTO.getStatus() == MintResponseStatus.USER_SUCCESSFULLY_LOGGED_IN)) {

				//we have data so lets start getting it
				WebService.refreshUserData(getApplicationContext(), mHandler, MintSharedPreferences.getUserId(getApplicationContext()), "login", true);
				// REFRESH_DATA is posted only after the refresh call returns, so callbacks hear
				// doneRefreshing once the data is in.
				mHandler.sendMessage(createMessage(REFRESH_DATA, null));
			} else if (responseDTO.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) {
				mHandler.sendMessage(createMessage(NO_CONNECTION, null));
			} else if (responseDTO.getStatus() == MintResponseStatus.VERSION_OBSOLETE) {
				mHandler.sendMessage(createMessage(VERSION_OBSOLETE, null));
			} else {
				// Any other status also ends with REFRESH_DATA, which turns the progress indicator
				// off and tells callbacks the refresh is done.
				mHandler.sendMessage(createMessage(REFRESH_DATA, null));
			}
			// The deprecated-version notice is sent after, and in addition to, whichever message
			// the status chose.
			if (responseDTO != null && responseDTO.getVersionStatus() != null && (responseDTO.getVersionStatus() == MintConstants.VERSION_STATUS_DEPRECATED)) {
				mHandler.sendMessage(createMessage(VERSION_DEPRECATED, null));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}


	@Override
	public void unregisterCallback(IMintServiceCallback callback) {
		// Removes the first matching entry, and a callback that was never registered is ignored.
		mCallbacks.remove(callback);
	}

}
