/*
 * Ties an activity's lifecycle to one shared, reference-counted binding to the background service,
 * and routes the service's callbacks back to that activity. Each delegate makes its own callback,
 * while the single static wrapper holds the ServiceConnection, the reference count and the most
 * recently set callback, so the screen that bound or rebound last is the one registered on
 * connect. onCreate and onResume take a reference, onPause releases it, and onDestroy unregisters
 * this delegate's callback from the service. onResume also wires the home button, refreshes the
 * status bar, may replay the update dialog through static flags shared by all screens, and sends a
 * locked user to the passcode screen.
 */
package com.lorlemex.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.MintLoginActivity;
import com.lorlemex.activity.MintPasscodeLogin;
import com.lorlemex.service.IMintService;
import com.lorlemex.service.IMintServiceCallback;
import com.lorlemex.service.MintMobileProtocolVersion;
import com.lorlemex.service.MintService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintProperties;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;

/**
 * this class handles service binding
 *
 */
public class MintBinderDelegate {

  /**
   * Tag put on the home button once its listener is set, so later onResume calls on the same view
   * don't add it again.
   */
  private static final String FLAG_GOTO_OVERVIEW = "FLAG_LISTENER";

  /**
   * Static, so it is shared by every screen: set true when the optional update dialog is shown,
   * and reset by forceUpdate in onResume.
   */
  static boolean updateShown = false;
  /**
   * When true, the next onResume clears updateShown and re-enables the update check, then clears
   * this flag before showing the dialog.
   */
  public static boolean forceUpdate = false;
  /**
   * Last obsolete value passed to newVersionAvailable; onResume passes it again so a mandatory
   * update stays mandatory on each screen.
   */
  static boolean updateIsObsolete = false;

  /**
   * Whether this delegate holds one of the wrapper's references; keeps this delegate's bind and
   * unbind calls paired so the shared count is not raised twice.
   */
  private boolean bound = false;

  private Activity _activity;

  private ServiceConnectionWrapper mWrapper;
  private IMintServiceCallback mCallback;

  /**
   * Static, so unlocking on the passcode screen applies to every screen in the process until set
   * back to false.
   */
  private static boolean passcodeUnlocked = false;

  public MintBinderDelegate(Activity activity) {
    mCallback = new MyMintServiceCallback();
    _activity = activity;
    // getInstance also makes this callback the wrapper's current one.
    mWrapper = ServiceConnectionWrapper.getInstance(mCallback);
  }

  protected void bind() {
    mWrapper.bind();
    bound = true;
  }

  public boolean getPasscodeUnlocked() {
    return passcodeUnlocked;
  }

  public IMintService getService() {
    return mWrapper.getService();
  }

  protected void onCreate(Bundle savedInstanceState) {
    // onResume calls rebind right after, and this flag keeps that from taking a second reference.
    if (!bound) {
      bind();
    }
  }

  protected void onDestroy() {
    // Only drops the callback from the service; the reference itself was already released in
    // onPause.
    mWrapper.unregister(mCallback);
  }

  protected void onPause() {
    if (bound) {
      unbind();
    }
  }

  protected void onResume() {
    rebind();
    ImageButton ib = (ImageButton) _activity.findViewById(R.id.titleGoHome);
    // A null tag means this button view has no listener from here yet.
    if (ib != null && ib.getTag() == null) {
      ib.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          MintUtils.launchOverview(_activity, false);
        }
      });
      ib.setTag(FLAG_GOTO_OVERVIEW);
    }

    updateStatusInfo(MintUtils.getStatusBarText(_activity));
    // Check that we show at least one update alert, unless updateShown has been reset to false
    if (forceUpdate) {
      updateShown = false;
      MintLoginActivity.shouldCheckForUpdate = true;
    }
    // Example: installed version 2.0 and stored server version 2.1 on a screen other than login
    // leads to newVersionAvailable with the remembered obsolete flag.
    if (!updateShown || MintLoginActivity.shouldCheckForUpdate) {
      if (MintLoginActivity.shouldCheckForUpdate) {
        String localVersion = MintProperties.getVersion(_activity);
        String serverVersion = MintSharedPreferences.getCurrentVersion(_activity);

        // equals(null) returns false, so a missing server version passes the first test and is
        // rejected only by the null check.
        if (!localVersion.equals(serverVersion) && serverVersion != null) {
          if (!(_activity instanceof MintLoginActivity)) {
            forceUpdate = false;
            mCallback.newVersionAvailable(updateIsObsolete);
          }
        }
      }
    }

    // check for passcode-ness
    if (!(_activity.getClass().getName().equals(MintPasscodeLogin.class.getName()))) {
      if (UserService.isLoggedIn(_activity) && MintSharedPreferences.isPasscodeEnabled(_activity)) {
        if (!getPasscodeUnlocked()) {
          Intent intent = new Intent();
          // finish() closes the current screen so it does not stay under the passcode screen.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_PASSCODE_LOGIN);
          _activity.startActivity(intent);
          _activity.finish();
        }
      }
    }
  }

  /** onPause unbound this screen; bind again with this delegate's callback as the current one. */
  protected void rebind() {
    if (!bound) {
      ServiceConnectionWrapper.getInstance(mCallback);
      bind();
    }
  }

  public void setPasscodeUnlocked(boolean unlocked) {
    passcodeUnlocked = unlocked;
  }

  protected void unbind() {
    mWrapper.unbind();
    bound = false;
  }

  public void updateStatusInfo(String status) {
    ProgressBar bar = (ProgressBar) _activity.findViewById(R.id.progress_small);
    if (bar != null) {
      // Shown only when there is status text and the shared progress flag is on; empty or null
      // text hides it.
      bar.setVisibility(TextUtils.isEmpty(status)
          || !MintBaseActivity.progressWrapper.getInstance().getProgress() ? View.GONE : View.VISIBLE);
    }
    TextView statusText = (TextView) _activity.findViewById(R.id.statusBarText);
    if (statusText != null) {
      statusText.setText(status);
    }
  }

  /**
   * Each event is forwarded to the activity only if it implements MintBaseActivityInterface;
   * otherwise it is dropped.
   */
  private class MyMintServiceCallback implements IMintServiceCallback {

    @Override
    public void connected() {
      if (_activity instanceof MintBaseActivityInterface) {
        MintBaseActivityInterface baseActivity = (MintBaseActivityInterface) _activity;
        baseActivity.justConnected();
      }
    }

    @Override
    public void doneRefreshing() {
      if (_activity instanceof MintBaseActivityInterface) {
        MintBaseActivityInterface baseActivity = (MintBaseActivityInterface) _activity;
        baseActivity.refreshActivity();
      }
    }

    @Override
    public Context getContext() {
      // The wrapper binds and unbinds with whichever callback is current at that moment, so
      // returning the application context keeps both calls on the same context across screens.
      return _activity.getApplicationContext();
    }

    @Override
    public void newVersionAvailable(boolean obsolete) {
      updateIsObsolete = obsolete;

      // The mandatory dialog can't be cancelled; its only button logs the user out and opens the
      // store page.
      if (obsolete) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);

        alertDialogBuilder.setMessage("Good news! We have just released a new version of Mint for Android. You'll need to upgrade to the new version now")
               .setTitle("New version available!")
               .setCancelable(false)
               .setPositiveButton("Go get it", new DialogInterface.OnClickListener() {
                  @Override
                    public void onClick(DialogInterface dialog, int id) {
                      UserService.logoutUser(_activity);
                      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorlemex"));
                      _activity.startActivity(intent);
                    }
               });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
      } else if (MintLoginActivity.shouldCheckForUpdate && (!(_activity instanceof MintLoginActivity))) {
        String ignore = MintSharedPreferences.getIgnoreVersionUpdate(_activity);
        // Until the user presses Ignore, the server version is compared with the installed one.
        if (TextUtils.isEmpty(ignore)) {
          ignore = MintProperties.getVersion(_activity);
        }
        String version = MintSharedPreferences.getCurrentVersion(_activity);

        // With no server version, the installed version is compared with the ignored one instead.
        if (version == null) {
          version = MintProperties.getVersion(_activity);
        }

        MintMobileProtocolVersion vObj = new MintMobileProtocolVersion(version);
        MintMobileProtocolVersion iObj = new MintMobileProtocolVersion(ignore);

        boolean isNew = vObj.isNewer(iObj);
        boolean remind = MintSharedPreferences.shouldRemindOfVersionUpdate(_activity);

        if (isNew && remind) {
          // Clearing the check and marking the dialog shown stops onResume from showing it again
          // until forceUpdate is set.
          MintLoginActivity.shouldCheckForUpdate = false;
          updateShown = true;

          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
  
          alertDialogBuilder.setMessage("We have just released a new version of Mint for Android!").setTitle("New version available!")
                 .setCancelable(false).setPositiveButton("Go get it", new DialogInterface.OnClickListener() {
                  @Override
                    public void onClick(DialogInterface dialog, int id) {
                      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorlemex"));
                      _activity.startActivity(intent);
                    }
                 }).setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                  @Override
                    public void onClick(DialogInterface dialog, int id) {
                      // Keeps reminders on, so the dialog can return on a later check.
                      MintSharedPreferences.setShouldRemindOfUpdate(_activity, true);
                    }
                 }).setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                  @Override
                    public void onClick(DialogInterface dialog, int id) {
                      String version = MintSharedPreferences.getCurrentVersion(_activity);
                      MintSharedPreferences.setShouldRemindOfUpdate(_activity, false);
                      // Stores the server version shown now as the baseline for the isNewer
                      // comparison, and turns reminders off.
                      MintSharedPreferences.setIgnoreUpdateVersion(_activity, version);
                    }
                 });
  
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
        }
      }
    }

    @Override
    public void noConnectionDetected() {
      if (_activity instanceof MintBaseActivityInterface) {
        MintBaseActivityInterface baseActivity = (MintBaseActivityInterface) _activity;
        baseActivity.noConnectionDetected();
      }
    }

    @Override
    public void updateProgress(String info) {
      updateStatusInfo(info);
    }
  }

  /**
   * Process-wide holder of the service connection; every delegate shares the one instance.
   */
  private static class ServiceConnectionWrapper {
    private IMintService mService;
    private static ServiceConnectionWrapper mInstance;
    /**
     * Callback registered with the service on connect and on later binds; replaced by each
     * getInstance call.
     */
    private IMintServiceCallback mCurrentCallback;

    private ServiceConnection mConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        // Cast requires the service to run in this process and return its LocalBinder.
        MintService.LocalBinder binder = (MintService.LocalBinder) service;
        mService = binder.getService();
        // Registers before calling connected(), so the activity may use the service from inside
        // that call.
        mService.registerCallback(mCurrentCallback);
        mCurrentCallback.connected();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.e("MintLog", "Service disconnected");
        mService = null;
      }
    };

    /**
     * Count of bind calls not yet matched by unbind; the real bindService happens on 0 to 1 and
     * unbindService on 1 to 0.
     */
    private int mRefCount;

    /**
     * Get a singleton wrapper for the connection to the MintService.
     * 
     * @param callback
     *            The callback used for receiving updates from the service.
     * @return A wrapper used to connect to the service.
     */
    public static ServiceConnectionWrapper getInstance(IMintServiceCallback callback) {
      synchronized (ServiceConnectionWrapper.class) {
        if (mInstance == null) {
          mInstance = new ServiceConnectionWrapper();
        }
        mInstance.setCurrentCallback(callback);
        return mInstance;
      }
    }

    /**
     * Set the callback used for receiving updates from the service. Note that this should be set prior to binding to the
     * service.
     * 
     * @param callback
     *            The callback.
     */
    private void setCurrentCallback(IMintServiceCallback callback) {
      mCurrentCallback = callback;
    }

    /**
     * Bind to the Mint service if there are no active references already held.
     */
    public void bind() {
      synchronized (this) {
        // The first reference starts an asynchronous bind; onServiceConnected then registers
        // whichever callback is current when it arrives.
        if (mRefCount == 0) {
          Intent serviceIntent = new Intent().setAction("com.lorlemex.service.MintBindService");
          mCurrentCallback.getContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
          Log.d("MintLog", "Bint with mint service");
        }
        else if (mService != null) {
          mService.registerCallback(mCurrentCallback); 
        }
        mRefCount++;
      }
    }

    /**
     * Get the backing service or null if not bound.
     * 
     * @return The backing service or null if not bound.
     */
    public IMintService getService() {
      return mService;
    }

    /**
     * Unbind from the Mint service.
     */
    public void unbind() {
      synchronized (this) {
        // Expects exactly one call for each earlier bind.
        mRefCount--;
        if (mRefCount == 0) {
          mCurrentCallback.getContext().unbindService(mConnection);
          // A voluntary unbind gets no onServiceDisconnected, so getService is cleared here.
          mService = null;
          Log.d("MintLog", "Unbound from mint service");
        }
      }
    }

    /**
     * Removes the given callback, not the current one, so a finishing screen drops only its own.
     */
    public void unregister(IMintServiceCallback callback) {
      synchronized (this) {
        if (mService != null) {
          mService.unregisterCallback(callback); 
        }
      }
    }
  }
}
