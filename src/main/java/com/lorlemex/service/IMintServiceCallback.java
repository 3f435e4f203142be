/*
 * Receives refresh progress, completion, connectivity and new-version notices, and supplies the
 * caller's Context.
 */
package com.lorlemex.service;

import android.content.Context;

public interface IMintServiceCallback {
	void doneRefreshing();
	void updateProgress(String stringToShow);
	Context getContext();
    void noConnectionDetected();
    void connected();
	void newVersionAvailable(boolean optional);
}
