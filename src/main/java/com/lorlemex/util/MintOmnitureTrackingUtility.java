/*
 * Builds an AppMeasurement for one screen view and sends it off the caller's thread.
 * initializeAppMeasurement returns null when tracking is switched off in MintProperties, and track
 * ignores null, so callers can chain the two without checking. The caller's page name and optional
 * detail are combined with fixed site values, the current date from MintFormatUtils and a user
 * identifier from MintSharedPreferences.
 */
package com.lorlemex.util;

import android.app.Activity;
import android.util.Log;

import com.omniture.android.AppMeasurement;

import java.util.Date;

public class MintOmnitureTrackingUtility {
    // these are general app pages we want to track - using unique names
    public static final String OVERVIEW_SCREEN_VIEW = "overview";
    public static final String ACCOUNTS_SCREEN_VIEW = "accounts";
    public static final String BUDGETS_SCREEN_VIEW = "budgets";
    public static final String CASHFLOW_CATEGORY_SCREEN_VIEW = "cash flow/category";
    public static final String CASHFLOW_MERCHANT_SCREEN_VIEW = "cash flow/merchant";
    public static final String TXNS_SCREEN_VIEW = "trans";
    public static final String ALERTS_SCREEN_VIEW = "alerts";
    public static final String LOGIN_SCREEN_VIEW = "login";
    public static final String SETTINGS_SCREEN_VIEW = "settings";

    // subsection pages, tracked through the page detail
    public static final String ALERTS_EDIT_SCREEN_VIEW = "alerts/edit";
    public static final String LOGOUT_SCREEN_VIEW = "logout";
    public static final String TXN_DETAILS_SCREEN_VIEW = "trans/detail";
    public static final String TXN_DETAILS_EDIT_SCREEN_VIEW = "trans/detail/edit";
    public static final String TXN_DETAILS_SAVE_SCREEN_VIEW = "trans/detail/save";
    public static final String OM_ADVICE = "advice";
    /**
     * Derived names add a suffix to OM_ADVICE, so this one reads "advice scrolled".
     */
    public static final String OM_ADVICE_SCROLLED = OM_ADVICE + " scrolled";
    public static final String OM_ADVICE_SWIPED =  OM_ADVICE + " swiped";
    public static final String OM_ADVICE_OFFER =  OM_ADVICE  + " offer";
    public static final String OM_ADVICE_OFFER_CLICKED =  OM_ADVICE  + " offer clicked";
    public static final String OM_ADVICE_OFFER_NOT_READY =  OM_ADVICE  + " offer not ready";
    public static final String OM_ADVICE_DELETED =  OM_ADVICE  + " deleted";

    public static AppMeasurement initializeAppMeasurement(Activity activity,
        String screenViewName) {
        // Same as the three-argument form with no page detail, so the detail variables stay unset.
        return initializeAppMeasurement(activity, screenViewName, null);
    }
    

    // this is the main method used to create an AppMeasurement object for tracking
    public static AppMeasurement initializeAppMeasurement(Activity activity, String pageName,
        String pageDetail) {
        // Checked on every call, but the flag is cached after the first read of the properties
        // file.
        if (MintProperties.isTrackingEnabled(activity)) {
            AppMeasurement measurement = new AppMeasurement(activity.getApplication());

            // The report suite id is read from conf.properties rather than fixed in code.
            measurement.account = MintProperties.getOmnitureAppName(activity); // this sets the rsid for omniture

            // available globally and on all page views
            measurement.pageName = pageName + " |mint:android";
            measurement.eVar2 = "mint";
            measurement.prop2 = "mint";
            measurement.eVar3 = "mint:android";
            measurement.prop13 = "mint:android";
            // Date as year|month|day without padding, sent as both eVar5 and prop5.
            String dateOmnitureFormat = MintFormatUtils.formatDateForOmniture(new Date());
            measurement.eVar5 = dateOmnitureFormat;
            measurement.prop5 = dateOmnitureFormat;
            if (pageDetail != null) {
                // The detail is prefixed to the full page name: detail "alerts/edit" with page
                // name "alerts" yields "alerts/editalerts |mint:android".
                pageDetail += measurement.pageName;
                measurement.eVar26 = pageDetail;
                measurement.prop26 = pageDetail;
            }

            String userIdentifier = MintSharedPreferences.getGuid(activity); 
            // Falls back to the user id when no guid is stored; the empty-string concatenation
            // turns it into text, so user id 42 becomes "42".
            if( userIdentifier == null ) {
                userIdentifier = MintSharedPreferences.getUserId(activity) + ""; 
            }
            
            measurement.eVar43 =  userIdentifier;
            measurement.prop43 = userIdentifier;

            // the rest of the settings which are global
            measurement.currencyCode = "USD";
            measurement.debugTracking = false;
            measurement.visitorNamespace = "examplecorp";
            measurement.dc = "122";
            measurement.trackingServer = "ci.tracking.example";
            measurement.trackingServerSecure = "sci.tracking.example";
            return measurement;
        }
        // Null stands for tracking being disabled, and track accepts it.
        return null;
    }

    public static void track(final AppMeasurement m) {
        if (m != null) {
          
          // Each call starts a new thread, so m.track() runs off the caller's thread, for example
          // the UI thread.
          Thread trackingThread = new Thread() {
            public void run() {
              super.run();
              Log.d("Tracking", "tracked page name: " + m.pageName +   ", page detail " + m.prop26 + ", site section " + m.prop4 );
              m.track();
            }
          };
          trackingThread.start();
        }
    }
}
