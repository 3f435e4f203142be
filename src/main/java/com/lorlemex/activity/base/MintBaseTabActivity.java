/*
 * TabActivity version that keeps the token check and the shared menu but holds no binder delegate.
 * Because of that, menu dispatch always gets a null service.
 */
package com.lorlemex.activity.base;

import android.app.TabActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;

public abstract class MintBaseTabActivity extends TabActivity implements
		MintBaseActivityInterface {

	private String _token = null;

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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return MintActivityMethods.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Refresh Accounts therefore only logs an error from tab screens.
		return MintActivityMethods.onOptionsItemSelected(item, this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finish this activity if the session token changed since it was created
		if (!MintUtils.nullHandlingEquals(MintSharedPreferences
				.getToken(this), _token)) {
			Log.i("MintLog", "finishing early because tokens didn't match");
			// Finishes the tab host itself when the token changed.
			finish();
		}
	}

}
