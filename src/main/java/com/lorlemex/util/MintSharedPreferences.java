/*
 * Stores app settings and session values as typed key/value pairs in one private SharedPreferences
 * file, with a static getter and setter for each key. Each call opens the file by the
 * SHAREDPREFERENCES_SCOPE name, so callers share state only through that file and never through
 * fields here. Getters return a fixed default when a key is absent: null for most strings, 0 for
 * numbers and false for most flags. Every setter writes one key and calls commit, which writes
 * synchronously, so the value is stored by the time the setter returns. clearAllPrefs removes
 * every key, after which each getter falls back to its default.
 */
package com.lorlemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

public class MintSharedPreferences {
	/**
	 * These public keys are visible to other code, which may read or write the same entries by
	 * name; renaming one leaves values already stored under the old name unread.
	 */
	public static final String PASSCODE_ENABLED_PREFERENCE          = "passcode_enabled_preference";
	public static final String WIDGET_ACCESS_ENABLED_PREFERENCE      = "widget_access_enabled_preference";
	public static final String GLOBAL_SEARCH_ACCESS_ENABLED_PREFERENCE = "global_search_access_enabled_preference";
	public static final String LIVE_FOLDER_ACCESS_ENABLED_PREFERENCE  = "live_folder_access_enabled_preference";
	public static final String REMIND_OF_VERSION_UPDATE_PREFERENCE    = "remind_of_version_update";
	public static final String WIDGET_TYPE_NAME                      = "widget_type";
	
	/**
	 * Name of the preference file; mode 0 in every call is Context.MODE_PRIVATE. MintUtils opens
	 * the same file name, so its status bar text is stored alongside these keys.
	 */
	private static final String SHAREDPREFERENCES_SCOPE            = "com.lorlemex.sharedpreferences";
	private static final String PASSCODE_NAME                      = "passcode";
	private static final String TOKEN_NAME                         = "token";
	private static final String GUID_NAME                          = "guid";
	private static final String CURRENT_VERSION_NAME               = "currentVersion";
	private static final String EARLIEST_CONTIGUOUS_TRANSACTION_DATE_NAME = "earliestContiguousTransactionDate";
	private static final String RESPONSE_STATUS_NAME              = "responseStatus";
	private static final String LAST_UPDATE_DATE                  = "last_update_date";
	private static final String USERID_NAME                        = "userId";
	
	/**
	 * Uses the application context, but getSharedPreferences returns the same file for a given
	 * name from any context of the app, so this clears the data the other methods read. The clear
	 * applies to every key in the file, including the passcode, the token and the status bar text
	 * that MintUtils stores.
	 */
	public static void clearAllPrefs(final Context context) {
		Editor editor = context.getApplicationContext().getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0).edit();
		editor.clear();
		editor.commit();	
	}
	
	public static String getCurrentVersion(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(CURRENT_VERSION_NAME, null);
	}
	
	public static String getEarliestContiguousTransactionDate(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(EARLIEST_CONTIGUOUS_TRANSACTION_DATE_NAME, null);
	}
	
	public static String getGuid(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(GUID_NAME, null);
	}
	
	public static String getIgnoreVersionUpdate(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString("ignoreVersionUpdate", "");
	}
	
	/**
	 * The date is stored as epoch milliseconds and a missing key reads as 0, so 0 and any earlier
	 * time come back as null; for example, a stored 1000 gives a Date one second after the epoch,
	 * while a stored 0 gives null.
	 */
	public static Date getLastUpdateDate(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		long lastUpdateDateValue = preferences.getLong(LAST_UPDATE_DATE, 0);
		return lastUpdateDateValue > 0 ? new Date(lastUpdateDateValue) : null;
	}
	
	public static String getPasscode(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(PASSCODE_NAME, null);
	}
	
	/**
	 * getInt returns a primitive that is boxed here, so the result is never null and an unset
	 * status reads as 0.
	 */
	public static Integer getResponseStatus(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getInt(RESPONSE_STATUS_NAME, 0);
	}
	
	public static String getToken(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(TOKEN_NAME, null);
	}
	
	/**
	 * An unset id reads as 0 and the result is never null, so callers cannot tell an unset id from
	 * a stored 0.
	 */
	public static Long getUserId(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getLong(USERID_NAME, 0);
	}
	
	/**
	 * An unset widget type reads as "light_widget_type".
	 */
	public static String getWidgetType(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(WIDGET_TYPE_NAME, "light_widget_type");
	}
	
	/**
	 * Like the other access flags, an unset value reads as false, so each feature starts disabled
	 * until its setter stores true.
	 */
	public static boolean isGlobalSearchEnabled(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getBoolean(GLOBAL_SEARCH_ACCESS_ENABLED_PREFERENCE, false);
	}
	
	public static boolean isLiveFolderEnabled(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		
		return preferences.getBoolean(LIVE_FOLDER_ACCESS_ENABLED_PREFERENCE, false);
	}
	
	/**
	 * The enabled flag and the stored passcode are separate keys, so either one can be set without
	 * the other.
	 */
	public static boolean isPasscodeEnabled(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		
		return preferences.getBoolean(PASSCODE_ENABLED_PREFERENCE, false);
	}
	
	public static boolean isWidgetAccessEnabled(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);

		return preferences.getBoolean(WIDGET_ACCESS_ENABLED_PREFERENCE, false);
	}
	
	/**
	 * For this and the other string setters, putString with a null value removes the key, so the
	 * matching getter then returns its default.
	 */
	public static void setCurrentVersion(final Context context, String currentVersion) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString(CURRENT_VERSION_NAME, currentVersion);
		editor.commit();
	}
	
	public static void setEarliestContiguousTransactionDate(final Context context, String date) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString(EARLIEST_CONTIGUOUS_TRANSACTION_DATE_NAME, date);
		editor.commit();
	}
	
	public static void setGlobalSearchEnabled(final Context context, boolean isGlobalSearchEnabled) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putBoolean(GLOBAL_SEARCH_ACCESS_ENABLED_PREFERENCE, isGlobalSearchEnabled);
		editor.commit();
	}
	
	public static void setGuid(final Context context, String guid) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString(GUID_NAME, guid);
		editor.commit();
	}
	
	/**
	 * The key literal matches the one getIgnoreVersionUpdate reads, so the stored version is what
	 * that getter returns.
	 */
	public static void setIgnoreUpdateVersion(final Context context, String version) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString("ignoreVersionUpdate", version);
		editor.commit();
	}
	
	/**
	 * getTime needs a non-null updateDate; null throws NullPointerException before anything is
	 * written.
	 */
	public static void setLastUpdateDate(final Context context, Date updateDate) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putLong(LAST_UPDATE_DATE, updateDate.getTime());
		editor.commit();
	}
	
	public static void setLiveFolderEnabled(final Context context, boolean isLiveFolderEnabled) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putBoolean(LIVE_FOLDER_ACCESS_ENABLED_PREFERENCE, isLiveFolderEnabled);
		editor.commit();
	}
	
	public static void setPasscode(final Context context, String passcode) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString(PASSCODE_NAME, passcode);
		editor.commit();
	}
	
	public static void setPasscodeEnabled(final Context context, boolean isPasscodeEnabled) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putBoolean(PASSCODE_ENABLED_PREFERENCE, isPasscodeEnabled);
		editor.commit();
	}
	
	public static void setResponseStatus(final Context context, Integer responseStatus) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		// responseStatus is unboxed here, so null throws NullPointerException and nothing is
		// written.
		editor.putInt(RESPONSE_STATUS_NAME, responseStatus);
		editor.commit();
	}
	
	public static void setShouldRemindOfUpdate(final Context context, boolean shouldRemind) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putBoolean(REMIND_OF_VERSION_UPDATE_PREFERENCE, shouldRemind);
		editor.commit();
	}
	
	public static void setToken(final Context context, String token) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString(TOKEN_NAME, token);
		editor.commit();
	}
	
	/**
	 * userId is unboxed at putLong, so null throws NullPointerException and nothing is written.
	 */
	public static void setUserId(final Context context, Long userId) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putLong(USERID_NAME, userId);
		editor.commit();
	}
	
	public static void setWidgetAccessEnabled(final Context context, boolean isWidgetAccessEnabled) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putBoolean(WIDGET_ACCESS_ENABLED_PREFERENCE, isWidgetAccessEnabled);
		editor.commit();
	}
	
	public static void setWidgetType(final Context context, String widgetType) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString(WIDGET_TYPE_NAME, widgetType);
		editor.commit();
	}
	
	/**
	 * The literal equals REMIND_OF_VERSION_UPDATE_PREFERENCE, so this reads what
	 * setShouldRemindOfUpdate writes; unlike the other flags, an unset value means true, so
	 * reminders stay on until they are turned off.
	 */
	public static boolean shouldRemindOfVersionUpdate(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		
		return preferences.getBoolean("remind_of_version_update", true);
	}
}
