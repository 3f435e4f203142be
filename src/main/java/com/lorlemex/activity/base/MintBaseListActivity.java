/*
 * ListActivity version of MintBaseActivity. It wires the binder delegate into the lifecycle,
 * finishes on resume when the stored token differs from the one recorded in onCreate, and routes
 * the menu through MintActivityMethods. It registers no screen-off receiver, and every subclass
 * shows the menu.
 */
package com.lorlemex.activity.base;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;

public abstract class MintBaseListActivity extends ListActivity implements MintBaseActivityInterface {

	protected MintBinderDelegate _binderDelegate;
	private String _token = null;

	public MintBaseListActivity() {
		_binderDelegate = new MintBinderDelegate(this);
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
		// Called after the token snapshot, in the same order as in MintBaseActivity.
		_binderDelegate.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MintActivityMethods.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		_binderDelegate.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Passes the delegate's service, which may be null.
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
			// The delegate's onResume still runs after finish is called.
			finish();
		}

		_binderDelegate.onResume();
	}

	@Override
	public abstract void refreshActivity();

}
