/*
 * Keeps track of whether a user is signed in, and drives sign-in, registration and sign-out around
 * the server calls in WebService. Sign-in and registration hand off to WebService to pull or
 * refresh data, and any failure they can't recover from falls through to a full logout. A full
 * logout sends a server logout and then wipes local state: databases, preferences, the background
 * alarm and widgets, ending on the login screen. AlarmWrapper is a process-wide singleton that
 * owns the repeating refresh alarm, so scheduling and cancelling must go through the same
 * instance.
 */
package com.lorlemex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lorlemex.activity.MintAlarmService;
import com.lorlemex.db.MintDBAdaptor;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintProperties;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.widget.MintAppWidgetProvider;

/**
 * Service to handle the user.
 */
public class UserService {

    /**
     * A user counts as logged in only when a non-empty token is stored, so both null and "" mean
     * logged out.
     */
    public static boolean isLoggedIn(Context context) {
        String token = MintSharedPreferences.getToken(context.getApplicationContext());
        return !TextUtils.isEmpty(token);
    }
    
    /**
     * Login and refresh.
     */
    public static MintResponseStatus loginAndRefreshUser(Context context) {
    	String token = MintSharedPreferences.getToken(context);
    	if(token == null || token.equals("")) {
    		logoutUser(context);
    		return MintResponseStatus.USER_NOT_REGISTERED;
    	} else {
	    	// Refreshes with no handler and with polling on. The returned status is then the final
	    	// status from polling whenever polling made more than one request.
	    	MintResponseStatus status = WebService.refreshUserData(context, null, MintSharedPreferences.getUserId(context), "login", true);
	    	// Either success status counts as a login. Anything else, including null, no
	    	// connection or an obsolete version, falls through to a full logout.
	    	if(status != null && (status == MintResponseStatus.USER_SUCCESSFULLY_LOGGED_IN || status == MintResponseStatus.DOWNLOADED_COMPLETE_PRIMARY_SUCCESS))
	    		return MintResponseStatus.USER_SUCCESSFULLY_LOGGED_IN;
	    	else {
	    		logoutUser(context);
	    		return MintResponseStatus.USER_NOT_REGISTERED;
	    	}
    	}
    }
    
    /**
     * Logs out both a local user and also on the server.
     */
    public static void logoutUser(Context context) {
   		// The server logout reads the token while building its parameters, before the local wipe
   		// below clears preferences, so the order of these two calls matters.
   		WebService.logout(context);
        logoutUserLocally(context);
    }

    /**
     * Logs out a local user and clears out all the relevant data.
     * Starts up the login screen.
     */
    public static void logoutUserLocally(Context context) {
        // The database names are listed and the shared adaptor is closed before any file is
        // deleted, so that no open handle stays on a deleted database.
        String[] databases = context.databaseList();
        MintDBAdaptor dba = MintDBAdaptor.getInstance(context);
        dba.close();

        for (int i = 0; i < databases.length; i++) {
        	context.deleteDatabase(databases[i]);
        	Log.d("MintLog", "Deleting databases " + databases[i]);
        }
        
        // Clearing preferences removes the token, so isLoggedIn returns false from here on.
        MintSharedPreferences.clearAllPrefs(context);

        // Cancel our background alarms
        Log.d("MintLog", "Cancel background alarm");
        AlarmWrapper.getInstance(context).cancelAlarm();
        
        // Let updaters know of the change
        MintAppWidgetProvider.getInstance().notifyChange(context, "com.lorlemex.widget.userloggedout");

        Intent launch = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be a service or the
        // application rather than an Activity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.setClassName("com.lorlemex", MintConstants.ACTIVITY_LOGIN);
        launch.putExtra("source", "logout");
        context.startActivity(launch);
    }

    /**
     * Register, login, and refresh.
     */
    public static ResponseDTO registerLoginAndRefreshUser(Context context, String email, String password) {
        // Registration runs synchronously, so the DTO below holds the real server result, or a
        // NO_CONNECTION_DETECTED DTO when the request failed.
        ResponseDTO dto = WebService.registerUser(email, password, context);

        if (dto != null && dto.getStatus() == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
            // Only after a successful registration is the user's data pulled. The registration DTO
            // is still what this method returns.
            WebService.pullUserData(context);
        } else if ((dto != null && dto.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED)
                    || (dto != null && dto.getStatus() == MintResponseStatus.VERSION_OBSOLETE)) {
           // No connection and an obsolete version are returned without logging out, so a retry
           // after upgrading or reconnecting finds local state intact.
           return dto;
        } else {
            /* Unable to register the user. Issue a logout which will clear
             * out any data. */
        	logoutUser(context);
        }

        // May return null if registerUser produced no DTO; in that case a logout has already run.
        return dto;
    }
    
    public static MintResponseStatus submitUserEmail(Context context, String email) {
    	return WebService.submitUserEmail(context, email);
    }

    /**
     * A wrapper which manages the background alarm to refresh the users data.
     */
    public static class AlarmWrapper {
        /**
         * Holds the application context rather than the caller's, so the singleton keeps no
         * Activity alive.
         */
        private Context mContext;
        /**
         * Kept in memory only, so a new process starts with false and scheduleAlarm will schedule
         * again.
         */
        private boolean mAlarmScheduled;
        private PendingIntent mAlarmSender;

        /**
         * Created lazily under the class lock in getInstance, so every caller shares one
         * PendingIntent and one scheduled flag.
         */
        private static AlarmWrapper mInstance;

        private AlarmWrapper(Context context) {
            mContext = context.getApplicationContext();
        }

        public static AlarmWrapper getInstance(Context context) {
            synchronized (AlarmWrapper.class) {
                if (mInstance == null) {
                    mInstance = new AlarmWrapper(context);
                }
                return mInstance;
            }
        }

        public void cancelAlarm() {
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mAlarmSender);
            // Resetting the flag lets the next scheduleAlarm call register the alarm again.
            mAlarmScheduled = false;
        }

        public void scheduleAlarm() {
            // Scheduling happens once until cancelAlarm. Later calls do nothing.
            if (!mAlarmScheduled) {
                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Clears any previous alarm for this sender before a fresh PendingIntent is built.
                am.cancel(mAlarmSender);
                mAlarmSender = PendingIntent.getService(mContext, 0, new Intent(mContext, MintAlarmService.class), 0);
                // The first run fires at the current elapsed time, so at once, and then repeats
                // every interval. For example, 30 minutes gives 1000 × 60 × 30 = 1,800,000 ms.
                // ELAPSED_REALTIME_WAKEUP wakes the device to run it.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime(), 1000L * (60L * MintProperties.getAlarmRefreshIntervalMinutes(mContext)),
                        mAlarmSender);
                mAlarmScheduled = true;
            }
        }
    }
}
