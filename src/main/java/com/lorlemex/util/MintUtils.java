/*
 * Small static helpers: storing status bar text in the same preference file as
 * MintSharedPreferences, loading a Drawable from a URL, starting the overview screen,
 * null-tolerant equality and toasts. None of them keep state between calls.
 */
package com.lorlemex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public class  MintUtils {

	/**
	 * Returns null until setStatusBarText stores a value, whose key literal matches
	 * STATUS_BAR_TEXT_NAME, and again after MintSharedPreferences.clearAllPrefs empties the shared
	 * file.
	 */
	public static String getStatusBarText(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		return preferences.getString(STATUS_BAR_TEXT_NAME, null);
	}
	
	/**
	 * Any failure, including a relative URI that toURL rejects, yields null instead of an
	 * exception.
	 */
	public static Drawable imageFromUrl(URI u) {
		try {
			return MintUtils.imageFromUrl(u.toURL());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fetches the URL's content and decodes it; an IOException yields null, and once the stream is
	 * opened it is closed on both paths.
	 */
	public static Drawable imageFromUrl(URL u) {
		InputStream is = null;
		try {
			is = (InputStream) u.getContent();
			return Drawable.createFromStream(is, "src");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// The image is already decoded or lost; a failed close changes neither.
			}
		}
	}

	public static void launchOverview(Activity a, boolean fromLogin) {
		Intent i = new Intent();
		// With CLEAR_TOP, if an overview activity is already in the task, the activities above it
		// are finished instead of a new copy being stacked on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClassName("com.lorlemex", MintConstants.ACTIVITY_OVERVIEW);
		if (fromLogin) {
			i.putExtra(MintConstants.BUNDLE_OVERVIEW_REFERRING_SOURCE, "login");
		}
		a.startActivity(i);
	}

	/**
	 * Two nulls are equal and one null never equals a value, so (null, "a") gives false; otherwise
	 * left.equals decides.
	 */
	public static boolean nullHandlingEquals(Object left, Object right) {
		if (left == null || right == null) {
			return left == null && right == null;
		}
		
		return left.equals(right);
	}

	public static void setStatusBarText(final Context context, String statusBarText) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_SCOPE, 0);
		Editor editor = preferences.edit();
		
		editor.putString("statusBarText", statusBarText);
		editor.commit();
	}
	
	/**
	 * Show a short toast.
	 */
	public static void showToast(final Context context, final String str) {
		MintUtils.showToast(context, str, false);
	}
	
	/**
	 * Show a toast, long if {@code isLong} is true, short otherwise.
	 */
	public static void showToast(final Context context, final String str, final boolean isLong)
	{
		int lengthInt;
		if (isLong) {
			lengthInt = Toast.LENGTH_LONG;
		} else {
			lengthInt = Toast.LENGTH_SHORT;
		}
		Toast.makeText(context, str, lengthInt).show();
	}
	
	private static final String SHAREDPREFERENCES_SCOPE = "com.lorlemex.sharedpreferences";
	private static final String STATUS_BAR_TEXT_NAME    = "statusBarText";
}
