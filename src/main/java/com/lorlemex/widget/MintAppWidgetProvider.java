/*
 * Builds and pushes the home-screen widget's views. performUpdate picks a layout from login state,
 * the widget-access setting, the stored widget type and the notify action, fills in balances and a
 * last-updated label, and hands off to linkButtons for tap intents and to pushUpdate to deliver
 * them. onUpdate first shows a default layout, then broadcasts an update command carrying the
 * widget ids to receivers registered at runtime. notifyChange is the entry point for app events:
 * it returns early when no widget is placed and passes recognised actions on with null ids, so
 * every instance is updated. getInstance hands out one lazily created shared object for callers
 * outside the broadcast path.
 */
package com.lorlemex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.lorlemex.R;
import com.lorlemex.activity.MintExternalFilterActivity;
import com.lorlemex.activity.MintLoginActivity;
import com.lorlemex.dto.BalancesDTO;
import com.lorlemex.service.MintBalancesService;
import com.lorlemex.service.MintService;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MintAppWidgetProvider extends AppWidgetProvider {

    static final String TAG = "MintAppWidgetProvider";

    public final static String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    /**
     * Hard-coded package and class names; hasInstances and the push to all instances rely on this
     * component matching the declared provider.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("com.lorlemex",
            "com.lorlemex.widget.MintAppWidgetProvider");

    /**
     * Written only inside getInstance under the class lock, so every caller gets the same object
     * for the life of the process.
     */
    private static MintAppWidgetProvider sInstance;

    /**
     * Any non-null layout first gets ParentLayout opening the login screen. The checks below then
     * add a refresh button to normal layouts, or replace the parent tap with the filter screen on
     * disabled layouts. Null views get no wiring.
     */
    private void linkButtons(Context context, RemoteViews views, String appWidgetAction) {

        if (null != views)
        {
            // Launch activity action
            views.setOnClickPendingIntent(R.id.ParentLayout, PendingIntent.getActivity(context, 0,
                    new Intent(context, MintLoginActivity.class), 0));

            // Refresh action

            if ((views.getLayoutId() == R.layout.mint_appwidget)
               || (views.getLayoutId() == R.layout.mint_appwidget_dark)
               ) {

                ComponentName serviceName = new ComponentName(context, MintService.class);
               
                Intent refreshIntent = new Intent("com.lorlemex.widget.widgetservicecommand.refresh");
        		refreshIntent.setComponent(serviceName);
        		// Explicit service intent to MintService with the refresh action. Request code 0
        		// and flags 0 mean a matching PendingIntent that already exists is reused as is.
        		PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, refreshIntent, 0);
                
                views.setOnClickPendingIntent(R.id.RefreshButton, refreshPendingIntent);
            }

            // Launch Filter activity action
            if ((views.getLayoutId() == R.layout.mint_appwidget_disabled)
                    || (views.getLayoutId() == R.layout.mint_appwidget_disabled_dark)
                    ){
                Intent launchFilterIntent = new Intent(context, MintExternalFilterActivity.class);
                // The extra tells the filter screen that the widget launched it.
                // FLAG_UPDATE_CURRENT makes this extra replace the one in any existing matching
                // PendingIntent.
                launchFilterIntent.putExtra(".accountTypeSource",
                        ".accountTypeSource.Widget");
                views.setOnClickPendingIntent(
                        R.id.ParentLayout,
                        PendingIntent.getActivity(context, 0, launchFilterIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Launch login activity action
            if ((views.getLayoutId() == R.layout.mint_appwidget_nologin)
                    || (views.getLayoutId() == R.layout.mint_appwidget_nologin_dark)){
                // Sets the same login intent as the default above, so no-login layouts keep
                // opening the login screen.
                views.setOnClickPendingIntent(R.id.ParentLayout, PendingIntent.getActivity(context, 0,
                        new Intent(context, MintLoginActivity.class), 0));
            }
        }
    }

    public static MintAppWidgetProvider getInstance() {
        // Locking on the class makes the null check and the creation one step, so callers racing
        // here cannot create two instances.
        synchronized (MintAppWidgetProvider.class) {
            if (sInstance == null) {
                sInstance = new MintAppWidgetProvider();
            }
            return sInstance;
        }
    }

    /**
     * True when at least one widget of THIS_APPWIDGET is placed; notifyChange uses it to skip work
     * when none exist.
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET);

        if (appWidgetIds.length > 0) {
            return true;
        }
        return false;
    }

    private void defaultAppWidget(Context context, int[] appWidgetIds)
    {
        RemoteViews views;

        // A stored last update date is taken to mean data has loaded before, so the balance update
        // runs and pushes its own views.
        if (MintSharedPreferences.getLastUpdateDate(context) != null) {
            // performUpdate still checks login and widget access, so a logged-out user with a
            // stored date still gets the no-login layout.
            performUpdate(context, appWidgetIds, "com.lorlemex.widget.userloggedin");
            return;
        } else {
            // Any stored type ending in "light_widget_type" picks the light layout; every other
            // value picks dark.
            views = new RemoteViews(context.getPackageName(), MintSharedPreferences.getWidgetType(context)
                    .endsWith("light_widget_type") ? R.layout.mint_appwidget_nologin : R.layout.mint_appwidget_nologin_dark);
        }

        linkButtons(context, views, "");
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Two dates count as the same day when formatDateForTxnView gives equal text. Example with now
     * Wednesday 10:00: Wednesday 08:05 gives "Today at 8:05 AM", Tuesday 15:30 gives "Yesterday at
     * 3:30 PM", last Friday gives "Friday at …", and a null date gives "Never".
     */
    private String properDateText(Date date) {
        String dateText;

        if (date != null) {
            Date currentDate = new Date();

            dateText = MintFormatUtils.formatDateForTxnView(date);

            if (dateText.equals(MintFormatUtils.formatDateForTxnView(currentDate))) {

                SimpleDateFormat sdf = new SimpleDateFormat("'Today at' h:mm a");
                dateText = sdf.format(date);
            } else {

                // Check for yesterday
                Calendar yesterday = Calendar.getInstance();
                yesterday.setTime(currentDate);
                // Calendar subtraction rolls across month and year ends, so on the 1st of a month
                // "yesterday" is the last day of the previous month.
                yesterday.add(Calendar.DAY_OF_MONTH, -1);

                if (dateText.equals(MintFormatUtils.formatDateForTxnView(yesterday.getTime()))) {
                    SimpleDateFormat sdf = new SimpleDateFormat("'Yesterday at' h:mm a");
                    dateText = sdf.format(date);
                } else {

                    Calendar aWeekAgo = Calendar.getInstance();
                    Date today = new Date();
                    aWeekAgo.setTime(today);
                    aWeekAgo.add(Calendar.DAY_OF_MONTH, -7);

                    Date oneWeekAgo = aWeekAgo.getTime();

                    // Only dates strictly between seven days ago and now get the weekday form;
                    // today and yesterday were already caught above.
                    if (date.before(currentDate) && date.after(oneWeekAgo)) {
                        SimpleDateFormat outSdf = new SimpleDateFormat("EEEE 'at' h:mm a");
                        dateText = outSdf.format(date);
                    } else {
                        // Dates older than a week in the current year show month and day, such as
                        // "March 3". Future dates past today, dates exactly at the week boundary,
                        // and dates from earlier years all fall through to the transaction-view
                        // format.
                        if (date.before(oneWeekAgo) && (date.getYear() == currentDate.getYear())) {
                            SimpleDateFormat outSdf = new SimpleDateFormat("MMMM d");
                            dateText = outSdf.format(date);
                        } else {
                            dateText = MintFormatUtils.formatDateForTxnView(date);}

                    }
                }
            }
        } else {
        	dateText = "Never";
        }

        return dateText;
    }
    
    public void notifyChange(Context context, String appWidgetnotifyAction) {
        // Without a placed widget there is nothing to redraw, so the balance lookup in
        // performUpdate is skipped.
        if (!hasInstances(context))
            return;

        if (null != appWidgetnotifyAction) {
            if ("com.lorlemex.widget.userloggedin".equals(appWidgetnotifyAction)
                    || "com.lorlemex.widget.userloggedout".equals(appWidgetnotifyAction)
                    || "com.lorlemex.widget.datarefreshed".equals(appWidgetnotifyAction)
                    || "com.lorlemex.widget.datarefreshstarted".equals(appWidgetnotifyAction)
                    || "com.lorlemex.widget.datarefreshfailed".equals(appWidgetnotifyAction)
                    || "com.lorlemex.widget.widgetaccesschanged".equals(appWidgetnotifyAction)) {
                // Null ids make pushUpdate update every placed instance, not just one set.
                performUpdate(context, null, appWidgetnotifyAction);

            }
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }           

    /**
     * The default layout is pushed at once, so the widget shows something before any listener
     * reacts to the broadcast below.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // On the initial add the layout is set up, then the widget service is asked for an update
        
    	defaultAppWidget(context, appWidgetIds);
     
    	Intent serviceDataIntent = new Intent("com.lorlemex.widget.widgetservicecommand");
        serviceDataIntent.putExtra("command", CMDAPPWIDGETUPDATE);
        serviceDataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so no
        // manifest receiver is started. The command and the ids tell the listener which widgets to
        // refresh.
        serviceDataIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(serviceDataIntent);
    	
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Logged in with access enabled and one of the five data actions gives the light or dark
     * balances layout. Logged in without access gives the disabled layout. Logged out gives the
     * no-login layout.
     */
    public void performUpdate(Context context, int[] appWidgetIds, String appWidgetnotifyAction)
    {
        RemoteViews views = null;

        if (UserService.isLoggedIn(context)) {
            if (MintSharedPreferences.isWidgetAccessEnabled(context)) 
            {
                if ("com.lorlemex.widget.datarefreshed".equals(appWidgetnotifyAction)
                        || "com.lorlemex.widget.widgetaccesschanged".equals(appWidgetnotifyAction)
                        || "com.lorlemex.widget.userloggedin".equals(appWidgetnotifyAction)
                        || "com.lorlemex.widget.datarefreshstarted".equals(appWidgetnotifyAction)
                        || "com.lorlemex.widget.datarefreshfailed".equals(appWidgetnotifyAction))
                {
                    if (MintSharedPreferences.getWidgetType(context).endsWith("light_widget_type")) {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.mint_appwidget);
                    } else {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.mint_appwidget_dark);
                    }
                } else {
                    // Any other action pushes no layout
                    linkButtons(context, views, appWidgetnotifyAction);
                    pushUpdate(context, appWidgetIds, views);
                    return;
                }

                // Balances come from MintBalancesService at each update, not from any value
                // carried by the action.
                BalancesDTO balDTO = MintBalancesService.getBalances(context);

                views.setTextViewText(R.id.TopStatus, "LAST UPDATED");
    			views.setTextViewText(R.id.BottomStatus, properDateText(MintSharedPreferences.getLastUpdateDate(context)));
                    
                views.setTextViewText(R.id.cashTxt, MintFormatUtils.formatCurrencyNoCentsNoDollarSign(balDTO.getCashBalance().intValue()));
                
				// intValue drops the fraction toward zero for standard number types. A credit
				// balance of -250.75 becomes -250 and is shown as 250.
				int debtAmount = balDTO.getCreditBalance().intValue();

				views.setTextViewText(R.id.debtTxt, MintFormatUtils.formatCurrencyNoCentsNoDollarSign(Math.abs(debtAmount)));
					
				// debtAmount is a whole number, so the test means zero or more. NegTxt appears
				// only for -1 and below; -0.5 truncates to 0 and shows no marker.
				if (debtAmount > -.01) {
			    	   views.setViewVisibility(R.id.NegTxt,View.GONE);
				} else {
			    	   views.setViewVisibility(R.id.NegTxt,View.VISIBLE);
				}
				
                // While a refresh runs, the spinner takes the refresh button's place. Every other
                // data action restores the button, so a failed refresh does not leave the spinner
                // showing.
                if ("com.lorlemex.widget.datarefreshstarted".equals(appWidgetnotifyAction)) {
                    views.setViewVisibility(R.id.RefreshButton, View.INVISIBLE);
                    views.setViewVisibility(R.id.RefreshSpinnerLayout, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.RefreshButton, View.VISIBLE);
                    views.setViewVisibility(R.id.RefreshSpinnerLayout, View.INVISIBLE);
                }
                
            } else {
                if (MintSharedPreferences.getWidgetType(context).endsWith("light_widget_type")) {
                    views = new RemoteViews(context.getPackageName(),
                            R.layout.mint_appwidget_disabled);
                } else {
                    views = new RemoteViews(context.getPackageName(),
                            R.layout.mint_appwidget_disabled_dark);
                }
            }
        } else {
            if (MintSharedPreferences.getWidgetType(context).endsWith("light_widget_type")) {
                views = new RemoteViews(context.getPackageName(), R.layout.mint_appwidget_nologin);

            } else {
                views = new RemoteViews(context.getPackageName(),
                        R.layout.mint_appwidget_nologin_dark);
            }
        }

        // Every layout built above gets its tap intents before it is pushed. Otherwise the
        // replaced views would lose the click handlers set on earlier pushes.
        linkButtons(context, views, appWidgetnotifyAction);
        pushUpdate(context, appWidgetIds, views);

    }

    /**
     * Update a specific set of appWidgetIds, else push to all instances.
     */
    void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Given ids update only those widgets. Null ids fall through to updating every instance of
        // THIS_APPWIDGET.
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, views);
            return;
        }

        manager.updateAppWidget(THIS_APPWIDGET, views);
    }
}
