/*
 * Adds the provider-wide form of AppWidgetManager.updateAppWidget to Robolectric's widget shadow
 * by turning it into the form that takes widget ids.
 */
package com.lorlemex.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's rule for an update by provider, as Android applies it: the views go to every placed
 * widget of that provider. Robolectric shadows only the updates by widget id.
 */
@Implements(AppWidgetManager.class)
public class WidgetProviderUpdates extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // All of the provider's widget ids are passed in one call; if no widget is placed, the
        // id-based update receives an empty array.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
