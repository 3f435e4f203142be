/*
 * Callbacks each base activity implements for connection, update alert and refresh events.
 */
package com.lorlemex.activity.base;

public interface MintBaseActivityInterface {
	
	public void displayAppUpdateAlert(boolean alert);
	public void justConnected();
	public void noConnectionDetected();
	
	public void refreshActivity();

}
