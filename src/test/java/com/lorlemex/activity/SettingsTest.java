/*
 * Drives the settings screen reached from the overview's menu. It checks the version summary and
 * three switches: global search, the live folder and the home screen widget. Preferences are
 * tapped by key through the screen's ListView adapter, so a tap takes the same item-click path as
 * a user's. Dialogs are read with ShadowAlertDialog.getLatestAlertDialog. The tests show that
 * switching a flag off opens no dialog by getting back the same earlier dialog. Button presses and
 * widget changes are followed by idling the main looper, so posted work has run before the
 * asserts.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.activity.base.MintActivityMethods;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.widget.MintAppWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: the version it shows and the access switches with their dialogs. */
public class SettingsTest extends AppTestCase {

    private MintSettingsActivity openSettings() {
        signIn();
        MintOverviewActivity overview = Robolectric.buildActivity(MintOverviewActivity.class).setup().get();
        // Goes through the real menu: clickMenuItem must report the item handled, and the intent
        // it starts is built into the settings screen.
        assertTrue(shadowOf(overview).clickMenuItem(MintActivityMethods.SETTINGS));
        Intent intent = shadowOf(overview).getNextStartedActivity();
        return Robolectric.buildActivity(MintSettingsActivity.class, intent).setup().get();
    }

    /** Taps the preference's row in the settings list. */
    static void click(MintSettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no preference " + key);
    }

    private static AlertDialog dialog() {
        // Stays the last dialog shown until a newer one appears, which the assertSame checks rely
        // on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button handler posted before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpenFromTheMenuAndShowTheVersion() {
        MintSettingsActivity settings = openSettings();
        assertEquals("1.0.0", settings.findPreference("version_number_preference").getSummary());
    }

    @Test
    public void globalSearchSwitchExplainsItselfAndTogglesItsFlag() {
        MintSettingsActivity settings = openSettings();
        // Turning search on stores the flag at once and shows an explanation; its positive button
        // is expected to open the system settings screen.
        click(settings, "global_search_access_enabled_preference");
        AlertDialog explain = dialog();
        assertTrue(explain.isShowing());
        assertTrue(MintSharedPreferences.isGlobalSearchEnabled(app));
        press(explain, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

        click(settings, "global_search_access_enabled_preference");
        // Switching off shows no new dialog, so the latest is still the earlier one, and the flag
        // is cleared.
        assertSame("no dialog to switch off", explain, dialog());
        assertFalse(MintSharedPreferences.isGlobalSearchEnabled(app));

        click(settings, "global_search_access_enabled_preference");
        // Negative on the explanation turns the flag back off and unchecks the box as well.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MintSharedPreferences.isGlobalSearchEnabled(app));
        assertFalse(((CheckBoxPreference) settings.findPreference("global_search_access_enabled_preference")).isChecked());
    }

    @Test
    public void liveFolderSwitchIsStoredOnlyWhenTheDialogAllowsIt() {
        MintSettingsActivity settings = openSettings();
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("live_folder_access_enabled_preference");
        // Unlike search, the live folder flag stays false while its dialog is open; only the
        // positive button stores it.
        click(settings, "live_folder_access_enabled_preference");
        assertFalse(MintSharedPreferences.isLiveFolderEnabled(app));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MintSharedPreferences.isLiveFolderEnabled(app));
        assertFalse(box.isChecked());

        click(settings, "live_folder_access_enabled_preference");
        AlertDialog confirm = dialog();
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MintSharedPreferences.isLiveFolderEnabled(app));

        click(settings, "live_folder_access_enabled_preference");
        assertSame("no dialog to switch off", confirm, dialog());
        assertFalse(MintSharedPreferences.isLiveFolderEnabled(app));
    }

    @Test
    public void widgetSwitchStoresItsFlagAndRedrawsTheWidget() {
        MintSettingsActivity settings = openSettings();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget starts from the disabled layout; after the looper idles, its view has no
        // cashTxt, which the test reads as access off.
        int widget = shadowOf(widgets).createWidget(MintAppWidgetProvider.class, R.layout.mint_appwidget_disabled);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("access off", shadowOf(widgets).getViewFor(widget).findViewById(R.id.cashTxt));

        click(settings, "widget_access_enabled_preference");
        // Toggling the preference is expected to push new views to the widget; idling lets that
        // update land before getViewFor.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MintSharedPreferences.isWidgetAccessEnabled(app));
        View shown = shadowOf(widgets).getViewFor(widget);
        // With access on, the redrawn widget has a cashTxt with non-empty text.
        assertFalse(((TextView) shown.findViewById(R.id.cashTxt)).getText().toString().isEmpty());

        click(settings, "widget_access_enabled_preference");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MintSharedPreferences.isWidgetAccessEnabled(app));
        // Switching off puts the widget back to a view without cashTxt.
        assertNull(shadowOf(widgets).getViewFor(widget).findViewById(R.id.cashTxt));
    }
}
