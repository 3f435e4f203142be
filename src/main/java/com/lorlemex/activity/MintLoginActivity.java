package com.lorlemex.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.activity.base.MintBinderDelegate;
import com.lorlemex.db.MintDBAdaptor;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.service.IMintService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.lorlemex.util.MintProperties;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;
import com.lorlemex.widget.MintAppWidgetProvider;
import com.omniture.android.AppMeasurement;

/** Displays login form and handles user interaction. */
public class MintLoginActivity extends MintBaseActivity implements android.view.View.OnClickListener {

	/** Id of the progress dialog shown while logging in. */
	private static final int DIALOG_LOGIN = 1;

	public static boolean shouldCheckForUpdate = false;

	AppMeasurement measureView = null;

	private Dialog _dialog = null;

  private boolean mIsUserLoggedIn;

  private boolean mSkipLaunch;

	/** @see android.app.Activity#onCreate */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        	measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this, "login");

		mIsUserLoggedIn = UserService.isLoggedIn(this);
		// A passcode keeps even a logged-in user on this screen; only a logged-in user without a
		// passcode skips straight to the overview.
		if (mIsUserLoggedIn && !MintSharedPreferences.isPasscodeEnabled(this)) {
			// user is already logged in and passcode protection is NOT on, so go straight
			// to overview
			shouldCheckForUpdate = true;
			// Marks this instance as already handed off, so onResume skips the login-screen setup
			// and passcode handling for an activity that is finishing.
			mSkipLaunch = true;
			MintUtils.launchOverview(this, true);
			finish();
			return;
		}

		// if user is not logged in or has passcode protection on, show login screen
		setContentView(R.layout.login);

		Boolean isDemo = MintProperties.isDemo(this);
		EditText userText = (EditText) this.findViewById(R.id.username);
		EditText passwordText = (EditText) this.findViewById(R.id.password);
		// Demo builds pre-fill fixed credentials and make the fields non-focusable so they cannot
		// be edited.
		if (isDemo) {
			userText.setText("demo");
			passwordText.setText("password");
			userText.setFocusable(false);
			passwordText.setFocusable(false);
		} else {
			userText.setText("");
			userText.setText("");
			userText.setFocusable(true);
			passwordText.setFocusable(true);
		}

		Button loginButton = (Button) this.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);

		TextView learnMore = (TextView) this.findViewById(R.id.learnMore);
		learnMore.setOnClickListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Once the window regains focus, any leftover login progress dialog is closed.
		// removeDialog drops the cached instance, so the next showDialog builds a new one through
		// onCreateDialog.
		if (hasFocus && _dialog != null) {
			_dialog.dismiss();
			removeDialog(DIALOG_LOGIN);
		}
	}

	/** @see android.app.Activity#onCreateDialog */
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every managed dialog of this activity is the login progress
		// dialog.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Downloading Data...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// This reference is kept so the focus, login-result and no-connection handlers can dismiss
		// the dialog.
		this._dialog = progressDialog;

		return this._dialog;
	}

	/** @see android.app.Activity#onCreateOptionsMenu */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false; // true to display
	}

	/**
	 * on back key pressed, don't do anything
	 * 
	 * @see android.app.Activity#onKeyDown(int,android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called for the back key, so the default back handling never runs and the
		// screen stays put.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// do nothing, screen should not go anywhere when back key pressed
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** This is the main action handler. */
	public void onClick(View view) {
		Button loginButton = (Button) this.findViewById(R.id.loginButton);
		TextView learnMore = (TextView) this.findViewById(R.id.learnMore);

		if (view.equals(loginButton)) {
			EditText userText = (EditText) this.findViewById(R.id.username);
			EditText passwordText = (EditText) this.findViewById(R.id.password);
			String username = userText.getText().toString();
			String password = passwordText.getText().toString();

			if (username.length() != 0 && password.length() != 0 && username.contains("@")
					&& username.contains(".")) {
				// If we have a valid username and password set,
				// display a progress dialog.

				// clear out the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

				showDialog(DIALOG_LOGIN);

				// call registerLoginAndRefreshUser on mint service to verify
				// this
				IMintService service = this._binderDelegate.getService();
				// The service can be null if it is not bound yet; in that case no login request is
				// sent, and the dialog closes so the user can try again.
				if (service != null) {
					service.registerLoginAndRefreshUser(username, password);
				} else {
					_dialog.dismiss();
					removeDialog(DIALOG_LOGIN);
					toastMessage("There was an error logging in.  Please try again");
				}
			} else {
				toastMessage("Enter a valid email address and password to continue");
			}
		}

		if (view.equals(learnMore)) {
			Intent intent = new Intent();
			intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_LEARN_ABOUT_MINT);
			startActivity(intent);

		}
	}

	/** @see android.app.Activity#onResume */
	protected void onResume() {
		baseResume();

		if (!mSkipLaunch) {

	         MintGlobalVariables.CURRENT_ACTIVITY = MintConstants.ACTIVITY_LOGIN;
             MintDBAdaptor db = MintDBAdaptor.getInstance(this);
             if(db == null || db.getMDb() == null || !db.getMDb().isOpen())
                MintSharedPreferences.clearAllPrefs(this); // reset all prefs when db is closed

			// user is logged in but passcode protection is on
			if (mIsUserLoggedIn && MintSharedPreferences.isPasscodeEnabled(this)) {
				// The passcode is reset to locked before the base resume runs.
				_binderDelegate.setPasscodeUnlocked(false);
				super.onResume();
			}
		}

		// Omniture tracking
		measureView.eVar7 = "login|mint:android";
		measureView.prop7 = measureView.eVar7;
		measureView.eVar26 = "login|mint:android";
		measureView.prop26 = measureView.eVar26;
        	MintOmnitureTrackingUtility.track(measureView);
	}

	/**
	 * Method to update current activity to indicate the user has logged in and
	 * that the app should start on the Overview tab if possible
	 */
	public void refreshActivity() {

		// Only USER_SUCCESSFULLY_REGISTERED counts as success. Any other stored status, or a code
		// that fromInt maps to null, takes the failure branch.
		MintResponseStatus status = MintResponseStatus.fromInt(MintSharedPreferences.getResponseStatus(getApplicationContext()));

		if (status != null && status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {

          MintAppWidgetProvider.getInstance().notifyChange(getApplicationContext(), "com.lorlemex.widget.userloggedin");

			// Omniture tracking
			measureView.eVar7 = "login msg:LOGIN_SUCCESS";
			measureView.prop17 = measureView.eVar7;
			measureView.eVar26 = "LOGIN_SUCCESS/loginmint:android";
			measureView.prop26 = measureView.eVar26;
				MintOmnitureTrackingUtility.track(measureView);

			// Sets the shared forceUpdate flag before the overview starts, so it is already set
			// when the overview runs.
			MintBinderDelegate.forceUpdate = true;
			MintUtils.launchOverview(this, false);

			// all done, close this activity and display the overview tab
			finish();

		} else {

			if (_dialog != null) {
				_dialog.dismiss();
				removeDialog(DIALOG_LOGIN);
			}

			toastMessage("There was an error logging in.  Please check your username and password");

			// Omniture tracking
			measureView.eVar7 = "login msg:LOGIN_FAIL";
			measureView.prop17 = measureView.eVar7;
			measureView.eVar26 = "LOGIN_FAIL/loginmint:android";
			measureView.prop26 = measureView.eVar26;
				MintOmnitureTrackingUtility.track(measureView);
		}
	}

	public void displayAppUpdateAlert(boolean hardUpdate)
	{
		Log.d("MintLog","isObsolete: " + hardUpdate);
		super.displayAppUpdateAlert(hardUpdate);
	}
	/**
	 * Displays a Toast with the given message
	 * 
	 * @param message
	 */
	private void toastMessage(String message) {
		Context context = getApplicationContext();
		CharSequence text = message;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	public void noConnectionDetected() {
		super.noConnectionDetected();

		// If dialog was displayed, dismiss it first
		if (_dialog != null) {
			_dialog.dismiss();
			removeDialog(DIALOG_LOGIN);
		}

		// The cast requires an unstyled string resource, because styled text is not a String and
		// the cast would throw.
		toastMessage((String) this.getResources().getText(R.string.no_connection_detected));
	}

}
