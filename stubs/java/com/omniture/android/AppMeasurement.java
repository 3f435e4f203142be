/*
 * Stand-in for the outside analytics library's measurement object, which can't be had here. It
 * holds the variables the app sets and sends nothing: track() and trackLink() only log.
 */
package com.omniture.android;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

    public String account;
    public String pageName;
    public String events;
    public String products;
    public String linkTrackVars;
    public String linkTrackEvents;
    public String currencyCode;
    public String visitorNamespace;
    public String dc;
    public String trackingServer;
    public String trackingServerSecure;
    public boolean debugTracking;

    public String eVar2, eVar3, eVar4, eVar5, eVar6, eVar7, eVar8, eVar17, eVar26, eVar43;
    public String prop2, prop4, prop5, prop6, prop7, prop8, prop13, prop17, prop26, prop43;

    /**
     * The application argument is ignored and nothing is set up here, unlike the library's
     * constructor, which uses it.
     */
    public AppMeasurement(Application application) {
    }

    public void track() {
        Log.d("AppMeasurement", "page " + pageName + " not sent (stand-in)");
    }

    public void trackLink(Object link, String type, String name) {
        Log.d("AppMeasurement", "link " + name + " not sent (stand-in)");
    }
}
