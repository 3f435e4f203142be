/*
 * Shared static menu code for the base activities: it builds the options menu and dispatches a
 * selected item by its id. onCreateOptionsMenu adds only SETTINGS and REFRESH_ACCOUNTS, while
 * dispatch also handles LOGOUT and ALERTS. Screens start by explicit class name, and a refresh
 * goes to a service that may be null.
 */
package com.lorlemex.activity.base;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlemex.R;
import com.lorlemex.service.IMintService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;

public class MintActivityMethods {

	/**
	 * These ids serve both as the item ids given to menu.add and as the switch cases, so they must
	 * stay distinct.
	 */
	public static final int LOGOUT          = 0;
	public static final int SETTINGS        = 1;
	public static final int REFRESH_ACCOUNTS= 2;
	public static final int ALERTS          = 3;

	/**
	 * Has an empty body, so calls from the base activities have no effect.
	 */
	public static void displayAppUpdateAlert(boolean alert) {
    }

	/*****************************************************
	 * Setup the top menu.
	 *
	 * @param menu
	 **************************************************************************/

	public static boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, SETTINGS, 0, "Settings")
		.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(0, REFRESH_ACCOUNTS, 0, "Refresh Accounts") 
		.setIcon(R.drawable.mintbuttonrefresh);

		return true;
	}

	/**********************************************************
	 * Handle parent menu.
	 *
	 * @param item
	 * @param parent
	 * @param mService
	 *************************************************************************/

	public static boolean onOptionsItemSelected(MenuItem item, Context parent,
			IMintService mService) {
		// Returns true for handled ids and false for any other id, which lets the framework carry
		// on with its normal handling.
		switch (item.getItemId()) {
		
		case LOGOUT:
			// The user is logged out before the login screen is started.
			UserService.logoutUser(parent.getApplicationContext());
			Intent intent = new Intent();
			intent.setClassName("com.lorlemex",
					"com.lorlemex.activity.MintLoginActivity");
			parent.startActivity(intent);
			return true;
		case SETTINGS:
			Intent intentSettings = new Intent();
			intentSettings
			.setClassName("com.lorlemex", MintConstants.ACTIVITY_SETTINGS_LIST);
			parent.startActivity(intentSettings);
			return true;
		case ALERTS:
			Intent intentAlerts = new Intent();
			intentAlerts.setClassName("com.lorlemex",
					MintConstants.ACTIVITY_ALERTS_LIST);
			parent.startActivity(intentAlerts);
			return true;
		case REFRESH_ACCOUNTS:
			// MintBaseTabActivity always passes null here, so from tabs this branch only logs.
			if (mService != null) {
				mService.refreshData();
			} else {
				Log.e("MintLog", "mService is null!");
			}
			return true;
		default:
			break;
		}

		return false;
	}
}
