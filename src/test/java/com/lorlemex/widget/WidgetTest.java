/*
 * Exercises the home screen widget through Robolectric's shadow AppWidgetManager. place() creates
 * a MintAppWidgetProvider widget, host().getViewFor(id) returns its current view, and tap() clicks
 * a view and reads the activity its PendingIntent started. The tests sign in or not, set widget
 * access and style through MintSharedPreferences or the configure screen, then compare the
 * rendered texts, background colour and click targets. The refresh test also binds MintService
 * through boundService() and feeds it the start intent that the refresh button produced.
 */
package com.lorlemex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.activity.MintExternalFilterActivity;
import com.lorlemex.activity.MintLoginActivity;
import com.lorlemex.activity.MintSettingsActivity;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.MintService;
import com.lorlemex.util.MintSharedPreferences;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen widget: its style, what it shows in each state, and where its buttons lead. */
public class WidgetTest extends AppTestCase {

    /**
     * This ARGB colour is the background of ParentLayout in the dark style. It is expected both
     * after configuring the widget and after setting the style preference directly.
     */
    private static final int DARK = 0xE6222222;

    /**
     * The cast assumes the background is a plain ColorDrawable; any other drawable makes it throw.
     */
    private static int background(View widget) {
        return ((ColorDrawable) widget.findViewById(R.id.ParentLayout).getBackground()).getColor();
    }

    private ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The launcher places the widget: it shows the initial layout and the provider's update runs. */
    private int place() {
        return host().createWidget(MintAppWidgetProvider.class, R.layout.mint_appwidget_nologin);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Clicks a widget view and returns the activity its PendingIntent starts. */
    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Only the next unconsumed started activity is returned, so an activity started earlier
        // and never read would be returned in place of this tap's.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void configuringDarkShowsCashDebtAndLastUpdateInTheDarkStyle() {
        signIn();
        MintSharedPreferences.setWidgetAccessEnabled(app, true);
        int id = place();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The configure screen receives the widget id as EXTRA_APPWIDGET_ID. Picking the dark
        // image and then the set button must finish the screen with RESULT_OK and the same id.
        Activity screen = Robolectric.buildActivity(MintAppWidgetConfigure.class, configure).setup().get();
        screen.findViewById(R.id.DarkWidgetImage).performClick();
        screen.findViewById(R.id.SetStyleButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = host().getViewFor(id);
        assertEquals(DARK, background(widget));
        // These figures are whole numbers with grouping commas, fixed by the signed-in user's
        // data.
        assertEquals("10,570", text(widget, R.id.cashTxt));
        assertEquals("1,899", text(widget, R.id.debtTxt));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.NegTxt).getVisibility());
        assertEquals("LAST UPDATED", text(widget, R.id.TopStatus));
        assertTrue(text(widget, R.id.BottomStatus).startsWith("Today at"));
    }

    @Test
    public void refreshButtonRefreshesThroughMintServiceAndATapOpensTheApp() {
        signIn();
        MintSharedPreferences.setWidgetAccessEnabled(app, true);
        // Moving the last update thirty days back (30 × 86400000 ms) keeps the status from reading
        // "Today", so a later "Today at" proves the refresh changed it.
        MintSharedPreferences.setLastUpdateDate(app, new Date(System.currentTimeMillis() - 30L * 86400000L));
        View widget = host().getViewFor(place());
        assertTrue(!text(widget, R.id.BottomStatus).startsWith("Today"));

        widget.findViewById(R.id.RefreshButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MintService.class.getName(), started.getComponent().getClassName());
        // The captured start intent is handed to the bound instance's onStartCommand by hand, with
        // flags 0 and start id 1, so this instance runs the refresh.
        boundService().onStartCommand(started, 0, 1);
        // The refresh redraws the widget asynchronously, so this waits up to 10 s for the new
        // status.
        assertTrue(RobolectricHost.await(() -> text(widget, R.id.BottomStatus).startsWith("Today at"), 10000));

        assertEquals(MintLoginActivity.class.getName(), tap(widget, R.id.ParentLayout).getComponent().getClassName());
    }

    @Test
    public void loggedOutShowsTheLoginLayoutAndWidgetAccessOffTheDisabledOne() {
        // While logged out, the login layout shows no cashTxt. The dark style set in preferences
        // still applies, and a tap leads to the login screen.
        MintSharedPreferences.setWidgetType(app, "dark_widget_type");
        int id = place();
        View widget = host().getViewFor(id);
        assertNull(widget.findViewById(R.id.cashTxt));
        assertEquals(DARK, background(widget));
        assertEquals(MintLoginActivity.class.getName(), tap(widget, R.id.ParentLayout).getComponent().getClassName());

        // After signing in without enabling widget access, there are still no figures. The tap
        // opens the filter activity, which in turn starts the settings screen.
        signIn();
        widget = host().getViewFor(id);
        assertNull(widget.findViewById(R.id.cashTxt));
        Intent open = tap(widget, R.id.ParentLayout);
        assertEquals(MintExternalFilterActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MintExternalFilterActivity.class, open).setup();
        assertEquals(MintSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The MintService instance the system created for the app's bind, which also gets its starts. */
    private MintService boundService() {
        // The one-element array carries the service out of the connection callback. If the bind
        // does not connect within 5 s, null is returned.
        MintService[] service = new MintService[1];
        app.bindService(new Intent(RobolectricHost.BIND_ACTION), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((MintService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        RobolectricHost.await(() -> service[0] != null, 5000);
        return service[0];
    }
}
