/*
 * Shows the settings screen built from the settings XML resource and acts on clicks on six keyed
 * preferences. Depending on the key, a click writes flags through MintSharedPreferences, starts
 * the passcode screen, opens system settings, or logs the user out. onCreate loads the preferences
 * and registers this activity as their click listener, onPreferenceClick routes on the clicked
 * key, and onResume reads the stored flags back into the four checkboxes. Two AppMeasurement
 * objects, one for the settings page and one for the logout alert, get eVar and prop values before
 * each call to the tracking utility.
 */
package com.lorlemex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lorlemex.R;
import com.lorlemex.service.MintService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.lorlemex.util.MintProperties;
import com.lorlemex.util.MintSharedPreferences;
import com.omniture.android.AppMeasurement;

/**
 * MintSettingsActivity displays setting choices to the user.
 */
public class MintSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceClickListener {

    /**
     * Tracker for the settings page. Its eVar4, prop4, eVar26 and prop26 fields are overwritten
     * before each track call, so between calls it holds only the last event's values.
     */
    private AppMeasurement measureView;
    /**
     * Separate tracker set up with the logout page name. Only the logout alert and its two buttons
     * use it.
     */
    private AppMeasurement measureViewLogout;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both trackers are created before any click or resume can reach them, because
        // onPreferenceClick and onResume use them without null checks.
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this, "settings");
        measureViewLogout = MintOmnitureTrackingUtility.initializeAppMeasurement(this, "logout");
        // The preferences must be inflated before setListenerForPreferenceKey runs, since
        // findPreference can only find keys from the loaded XML.
        addPreferencesFromResource(R.xml.settings);
        

        // clicking on any of these preferences should trigger behavior
        // from this class
        setListenerForPreferenceKey("logout_preferenceKey");
        setListenerForPreferenceKey("passcode_enabled_preference");
        setListenerForPreferenceKey("passcode_change_preference");
        setListenerForPreferenceKey("global_search_access_enabled_preference");
        setListenerForPreferenceKey("live_folder_access_enabled_preference");
        setListenerForPreferenceKey("widget_access_enabled_preference");
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Handles a click on one of the registered preferences.
     * The key is used to identify the corresponding logic, if any,
     * that should be executed.
     */
    public boolean onPreferenceClick(Preference preference)
    {
        // Only preferences registered in onCreate reach this method, and each was found by its
        // key, so the key is non-null. Each branch below is a separate if on a distinct key, so at
        // most one of them runs.
        String key = preference.getKey();
        
        if (key.equals("logout_preferenceKey"))
        {
        	   // Records that the confirmation alert was shown. This happens before the user picks
        	   // either button.
        	   measureViewLogout.eVar26 = "logout alert|mint:android";
        	   measureViewLogout.prop26 = "logout alert|mint:android";
        	   MintOmnitureTrackingUtility.track(measureViewLogout);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) stops the back key from dismissing the alert, so it closes only
            // through Logout or Cancel.
            builder.setMessage("For extra security, logging out removes your Mint.com data from your phone.\n\n" +
                               "You can log in again at any time.")
                   .setCancelable(false)
                   .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   measureViewLogout.eVar26 = "logout alert/click logout|mint:android";
                           measureViewLogout.prop26 = "logout alert/click logout|mint:android";
                           MintOmnitureTrackingUtility.track(measureViewLogout);
                            // The widget, live folder and global search flags are cleared before
                            // logoutUser. The update reminder is set back on, and the
                            // ignore-update version is overwritten with an empty string.
                            MintSharedPreferences.setWidgetAccessEnabled(MintSettingsActivity.this, false);
                            MintSharedPreferences.setLiveFolderEnabled(MintSettingsActivity.this, false);
                            MintSharedPreferences.setGlobalSearchEnabled(MintSettingsActivity.this, false);
                            MintSharedPreferences.setShouldRemindOfUpdate(MintSettingsActivity.this, true);
                            MintSharedPreferences.setIgnoreUpdateVersion(MintSettingsActivity.this, "");
                            UserService.logoutUser(MintSettingsActivity.this);
                                                      
                            // Once logout has been requested, finish removes this settings screen.
                            MintSettingsActivity.this.finish();
                       }
                   })
                   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   measureViewLogout.eVar26 = "logout alert/click cancel|mint:android";
                           measureViewLogout.prop26 = "logout alert/click cancel|mint:android";
                           MintOmnitureTrackingUtility.track(measureViewLogout);
                            // Cancel changes no stored state; only the choice is tracked.
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The stored passcode flag picks the mode. When it is off, the passcode screen opens in
        // new-passcode mode; when it is on, it opens in disable mode. The checkbox is re-read from
        // the flag in onResume after that screen returns.
        if (key.equals("passcode_enabled_preference"))
        {
            if(!MintSharedPreferences.isPasscodeEnabled(MintSettingsActivity.this))
            {
            	measureView.eVar4 = "enablePasscode |mint:android";
                measureView.prop4 = "enablePasscode |mint:android";
                // eVar26 and prop26 take the tracker's page name, replacing whatever the previous
                // event left there.
                measureView.eVar26 = measureView.pageName;
                measureView.prop26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
                Intent intent = new Intent();
                // The passcode screen is started by explicit class name in the com.lorlemex package.
                // The type extra tells it whether to create, disable or change a passcode.
                intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_PASSCODE_SET);
                // The bottom status is an empty string in all three passcode modes; only the top
                // prompt and the type extra differ.
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS, "Enter a passcode");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS, "");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TYPE, MintConstants.BUNDLE_PASSCODE_NEW_TYPE);
                startActivity(intent);                	
            }
            else {
            	measureView.eVar4 = "disablePasscode |mint:android";
                measureView.prop4 = "disablePasscode |mint:android";
                measureView.eVar26 = measureView.pageName;
                measureView.prop26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
                Intent intent = new Intent();
                intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_PASSCODE_SET);
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS, "Please enter your passcode");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS, "");
                intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TYPE, MintConstants.BUNDLE_PASSCODE_DISABLE_TYPE);
                startActivity(intent);
            }
        }

        // Change mode is not tracked. It opens the same passcode screen with the change type and a
        // prompt for the current passcode.
        if (key.equals("passcode_change_preference"))
        {

            Intent intent = new Intent();
            intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_PASSCODE_SET);
            intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TOP_STATUS,
                "Please enter current passcode");
            intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_BOTTOM_STATUS, "");
            intent.putExtra(MintConstants.BUNDLE_PASSCODE_SET_TYPE,
                MintConstants.BUNDLE_PASSCODE_CHANGE_TYPE);
            startActivity(intent);
        }

        if (key.equals("global_search_access_enabled_preference"))
        {
            // set the enabled state if it will be triggered.  the dialog
            // displayed is based on the enabled value.
        	if(!MintSharedPreferences.isGlobalSearchEnabled(MintSettingsActivity.this))
            {
                // The alert only explains the manual system step. Its positive button opens the
                // system Settings screen through the android.settings.SETTINGS action and writes
                // no flag itself.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage("In order for transactions to appear in Quick Search results, it must be enabled manually.\n\n" +
                                    "Go to Settings -> Search -> Searchable Items and make sure Mint.com is checked.\n\n" +
                                    "Would you like to go to Settings now?")
                       .setCancelable(false)
                       .setPositiveButton("Go to Phone Settings", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                            	measureView.eVar4 = "enableGlobalSearch |mint:android";
                                measureView.prop4 = "enableGlobalSearch |mint:android";
                                measureView.eVar26 = measureView.pageName;
                                measureView.prop26 = measureView.pageName;
                                MintOmnitureTrackingUtility.track(measureView);
                                Intent intent = new Intent("android.settings.SETTINGS");
                                startActivity(intent);
                           }
                       })
                       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	    measureView.eVar4 = "declineEnableGlobalSearch |mint:android";
                                measureView.prop4 = "declineEnableGlobalSearch |mint:android";
                                measureView.eVar26 = measureView.pageName;
                                measureView.prop26 = measureView.pageName;
                                MintOmnitureTrackingUtility.track(measureView);
                                ((CheckBoxPreference)preference).setChecked(false);
                                // Trace: the flag is false, and the click shows the alert. The
                                // code below then writes true, and Cancel here writes false, so
                                // the flag ends where it started and the box is unchecked to
                                // match.
                                MintSharedPreferences.setGlobalSearchEnabled(MintSettingsActivity.this, false);
                                dialog.cancel();
                           }
                       });
                AlertDialog alert1 = builder1.create();
                alert1.show();



            } else {
            	// Disabling shows no dialog. It is only tracked here, and the toggle below writes
            	// false.
            	measureView.eVar4 = "disableGlobalSearch |mint:android";
                measureView.prop4 = "disableGlobalSearch |mint:android";
                measureView.eVar26 = measureView.pageName;
                measureView.prop26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
            }
        	boolean globalSearch;
        	// show() above does not block, so this reads the flag before the user answers the
        	// dialog. The stored value is flipped on every click; Cancel in the dialog turns it off again.
        	if(!MintSharedPreferences.isGlobalSearchEnabled(MintSettingsActivity.this))
            {
        		globalSearch = true;
            } else {
            	globalSearch = false;
            }
 
        	MintSharedPreferences.setGlobalSearchEnabled(MintSettingsActivity.this, globalSearch);

        }
        
        // Widget access toggles with no dialog: a stored true becomes false, and a stored false
        // becomes true.
        if (key.equals("widget_access_enabled_preference"))
        {
        	boolean widgetEnable;
        	if(!MintSharedPreferences.isWidgetAccessEnabled(MintSettingsActivity.this))
            {
        		widgetEnable = true;
            } else {
            	widgetEnable = false;
            }
 
            // The write comes before the notify call, so anything the service updates reads the
            // new value.
            MintSharedPreferences.setWidgetAccessEnabled(MintSettingsActivity.this, widgetEnable);
            
            // notify mint service so any associated app widgets are updated
            MintService.notifyChange(this, "com.lorlemex.widget.widgetaccesschanged");         
        }

        // Unlike global search, enabling live folder access writes nothing until the user answers
        // the alert.
        if (key.equals("live_folder_access_enabled_preference"))
        {
            // set the enabled state if it will be triggered.  the dialog
            // displayed is based on the enabled value.
            if(!MintSharedPreferences.isLiveFolderEnabled(MintSettingsActivity.this))
            {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setMessage("By enabling Live Folder access, your recent transaction data may be exposed to other apps.\n\n" +
                        "Would you still like to enable?")
                    .setCancelable(false)
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            measureView.eVar4 = "enableLiveFolder |mint:android";
                            measureView.prop4 = "enableLiveFolder |mint:android";
                            measureView.eVar26 = measureView.pageName;
                            measureView.prop26 = measureView.pageName;
                            MintOmnitureTrackingUtility.track(measureView);
                            // Enable is the only place the live folder flag is turned on.
                            MintSharedPreferences.setLiveFolderEnabled(MintSettingsActivity.this, true);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            measureView.eVar4 = "cancelEnableLiveFolder |mint:android";
                            measureView.prop4 = "cancelEnableLiveFolder |mint:android";
                            measureView.eVar26 = measureView.pageName;
                            measureView.prop26 = measureView.pageName;
                            MintOmnitureTrackingUtility.track(measureView);
                            ((CheckBoxPreference)preference).setChecked(false);
                            MintSharedPreferences.setLiveFolderEnabled(MintSettingsActivity.this, false);
                            dialog.cancel();
                        }
                    });

                AlertDialog alert2 = builder2.create();
                alert2.show();
                
                // Returns right after show(), so the enable path itself writes no flag and the
                // dialog buttons decide it.
                return false;

            }
            else{
            	measureView.eVar4 = "disableLiveFolder |mint:android";
                measureView.prop4 = "disableLiveFolder |mint:android";
                measureView.eVar26 = measureView.pageName;
                measureView.prop26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
                // Disabling writes false at once, with no confirmation.
                MintSharedPreferences.setLiveFolderEnabled(MintSettingsActivity.this, false);
            }
        }

        // False reports the click as not consumed, leaving any further handling to the framework.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Each cast assumes the key maps to a CheckBoxPreference in the settings XML. Re-reading
        // here brings in flags written by the passcode screen or by dialog buttons since the
        // checkbox last changed.
        CheckBoxPreference preference = (CheckBoxPreference)findPreference("passcode_enabled_preference");
        preference.setChecked(MintSharedPreferences.isPasscodeEnabled(MintSettingsActivity.this));

        CheckBoxPreference preference2 = (CheckBoxPreference)findPreference("global_search_access_enabled_preference");
        preference2.setChecked(MintSharedPreferences.isGlobalSearchEnabled(MintSettingsActivity.this));

        CheckBoxPreference preference3 = (CheckBoxPreference)findPreference("live_folder_access_enabled_preference");
        preference3.setChecked(MintSharedPreferences.isLiveFolderEnabled(MintSettingsActivity.this));

        CheckBoxPreference preference4 = (CheckBoxPreference)findPreference("widget_access_enabled_preference");
        preference4.setChecked(MintSharedPreferences.isWidgetAccessEnabled(MintSettingsActivity.this));

        Preference preference5 = findPreference("version_number_preference");
        // The version preference's summary shows the string from MintProperties.getVersion.
        preference5.setSummary(MintProperties.getVersion(this));
        // The page view is tracked on every resume, including returns from the passcode screen and
        // system settings. All four fields are reset to the settings page value first.
        measureView.eVar4 = "settings |mint:android";
        measureView.prop4 = "settings |mint:android";
        measureView.eVar26 = "settings |mint:android";
        measureView.prop26 = "settings |mint:android";
        MintOmnitureTrackingUtility.track(measureView);


    }

    /**
     * Registers this activity as the click listener of the preference
     * with the given key.
     *
     * @param preferenceKey  preferenceKey to find
     */
    public void setListenerForPreferenceKey(String preferenceKey) {
    	// findPreference returns null for a key that is not in the loaded XML, which would make
    	// the next line throw. This method therefore has to run after addPreferencesFromResource.
    	Preference preference = findPreference(preferenceKey);
        // All six keys share this one listener, and onPreferenceClick tells them apart by key.
        preference.setOnPreferenceClickListener(this);
    }
}
