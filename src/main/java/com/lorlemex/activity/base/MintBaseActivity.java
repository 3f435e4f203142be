/*
 * Abstract base for plain activities. It forwards lifecycle callbacks to a MintBinderDelegate and
 * records the stored token in onCreate. onResume finishes the activity when that token has
 * changed. A receiver registered in onCreate and unregistered in onDestroy marks the passcode
 * locked when the screen turns off. Menu creation and selection go to MintActivityMethods, and
 * progressWrapper holds one progress flag for the whole process.
 */
package com.lorlemex.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorlemex.activity.MintPasscodeLogin;
import com.lorlemex.activity.MintPasscodeSet;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;

public abstract class MintBaseActivity extends Activity implements
		MintBaseActivityInterface {

	/**
	 * Lazily creates a single instance under the class lock; the flag is read and written under
	 * the instance lock so every thread sees the latest value.
	 */
	public static class progressWrapper {
		private boolean mProgressOn;

		private static progressWrapper mInstance;

		public static progressWrapper getInstance() {

			synchronized (progressWrapper.class) {
				if (mInstance == null) {
					mInstance = new progressWrapper();
				}
				return mInstance;
			}
		}

		public boolean getProgress() {
			synchronized (this) {
				return this.mProgressOn;
			}
		}

		public void setProgress(boolean progress) {
			synchronized (this) {
				this.mProgressOn = progress;
			}

		}

		private progressWrapper() {

		}
	}

	protected MintBinderDelegate _binderDelegate;
	/**
	 * A snapshot of the token taken in onCreate; it may be null, which the resume comparison
	 * allows for.
	 */
	private String _token = null;
	
	public MintBaseActivity() {
		// Built in the constructor so the delegate exists before any lifecycle callback uses it.
		_binderDelegate = new MintBinderDelegate(this);
	}
	
	/**
	 * Calls Activity.onResume directly, skipping this class's token check and the delegate's
	 * onResume; only the service binding that onPause dropped is made again.
	 */
	protected void baseResume() {
		super.onResume();
		_binderDelegate.rebind();
	}
	
	public void justConnected() {
	}
	
	public void noConnectionDetected() {
	}
	
	public void displayAppUpdateAlert(boolean alert) {
		MintActivityMethods.displayAppUpdateAlert(alert);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_token = MintSharedPreferences.getToken(this);

		_binderDelegate.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Pairs with unregisterReceiver in onDestroy; skipping either step would leave the
		// receiver registered or fail on unregister.
		registerReceiver(receiver, filter);
	}

	// locks the passcode again whenever the screen turns off
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				_binderDelegate.setPasscodeUnlocked(false);
			}
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The passcode screens return false so they show no menu.
		if (this instanceof MintPasscodeLogin
				|| this instanceof MintPasscodeSet) {
			return false;
		} else {
			return MintActivityMethods.onCreateOptionsMenu(menu);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		_binderDelegate.onDestroy();
		
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Passes the delegate's current service, which may be null; a refresh is then only logged.
		return MintActivityMethods.onOptionsItemSelected(item, this,
				this._binderDelegate.getService());
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		_binderDelegate.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finish this activity if the session token changed since it was created
		if (!MintUtils.nullHandlingEquals(MintSharedPreferences
				.getToken(this), _token)) {
			Log.i("MintLog", "finishing early because tokens didn't match");
			// finish does not return early, so the delegate's onResume below still runs.
			finish();
		}

		_binderDelegate.onResume();
	}

	@Override
	public abstract void refreshActivity();

	/**
	 * Uses the application context, so the toast does not hold this activity.
	 */
	void toast(String s) {
		Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
		toast.show();
	}
	
}
