/*
 * Reads settings from conf.properties in the app's assets once per process and caches both the
 * whole Properties object and each value it hands out in static fields. Every getter checks its
 * field, loads the file through getProperties only on first use, then returns the cached value.
 * The context serves only for that first load.
 */
package com.lorlemex.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MintProperties {

    /**
     * Null until the asset is read; it stays null if opening the asset fails, so the next call
     * retries.
     */
    private static Properties properties = null;
    private static String baseUrl = null;
    private static String protocol = null;
    private static String version = null;
    private static String buildNumber = null;
    /**
     * Boxed types, so null can mean not yet read, separate from a false that was read.
     */
    private static Boolean demo = null;
    private static Long alarmRefreshIntervalMinutes = null;
    private static Boolean trackingEnabled = null;
    private static String omnitureAppName = null;

    public static Long getAlarmRefreshIntervalMinutes(Context context) {

        if (alarmRefreshIntervalMinutes == null) {
            Properties properties = getProperties(context);
            // A missing or non-numeric value makes new Long throw NumberFormatException and leaves
            // the field null.
            alarmRefreshIntervalMinutes = new Long(properties
                .getProperty("alarmRefreshIntervalMinutes"));
        }

        return alarmRefreshIntervalMinutes;
    }

    public static String getBaseUrl(Context context) {

        if (baseUrl == null) {
            Properties properties = getProperties(context);
            // A missing key leaves baseUrl null, so each call looks it up again in the cached
            // Properties.
            baseUrl = properties.getProperty("baseUrl");
        }

        return baseUrl;
    }

    public static String getBuildNumber(Context context) {

        if (buildNumber == null) {
            Properties properties = getProperties(context);
            buildNumber = properties.getProperty("buildNumber");
        }

        return buildNumber;
    }

    public static String getOmnitureAppName(Context context) {

        if (omnitureAppName == null) {
            Properties properties = getProperties(context);
            omnitureAppName = properties.getProperty("omnitureAppName");
        }

        return omnitureAppName;
    }

    private static Properties getProperties(Context context) {

        if (properties == null) {
            try {
                AssetManager assets = context.getAssets();
                // Opened from the assets folder; the stream is closed after a successful load.
                InputStream configuration = assets.open("conf.properties");

                properties = new Properties();
                properties.load(configuration);

                configuration.close();
            } catch (IOException e) {
                // Only logged; the method then returns whatever properties holds.
                Log.e("MintProperties", "Error getting property: " + e.getMessage());
            }
        }

        return properties;
    }

    public static String getProtocol(Context context) {

        if (protocol == null) {
            Properties properties = getProperties(context);
            protocol = properties.getProperty("protocol");
        }

        return protocol;
    }

    public static String getVersion(Context context) {

        if (version == null) {
            Properties properties = getProperties(context);
            version = properties.getProperty("version");
        }

        return version;
    }

    public static boolean isDemo(Context context) {

        if (demo == null) {
            Properties properties = getProperties(context);
            // equalsIgnoreCase makes "TRUE" and "True" count as true; any other text is false.
            demo = properties.getProperty("demo").equalsIgnoreCase("true");
        }

        return demo.booleanValue();
    }

    public static boolean isTrackingEnabled(Context context) {

        if (trackingEnabled == null) {
            Properties properties = getProperties(context);
            // Same rule as isDemo, read from the key enableTracking.
            trackingEnabled = properties.getProperty("enableTracking").equalsIgnoreCase("true");
        }

        return trackingEnabled.booleanValue();
    }

}
