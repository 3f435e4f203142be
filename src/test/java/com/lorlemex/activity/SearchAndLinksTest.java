/*
 * Checks the content provider queries the launcher makes and the links it follows. The live folder
 * query answers with a single prompt row while signed out or while the folder is disabled, and
 * with transaction rows once it is enabled; each row's INTENT column is a link. The suggestion
 * query returns nothing until global search is enabled. Links resolve through the package manager
 * to MintExternalFilterActivity, which starts the login, settings, passcode or detail screen.
 * follow builds each screen through the lifecycle Android would run and returns the next start
 * recorded on the application.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.LiveFolders;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.util.MintSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The recent transactions folder, global search and the app's links, as the launcher uses them. */
public class SearchAndLinksTest extends AppTestCase {

    private Cursor folder() {
        Cursor rows = app.getContentResolver().query(TransactionSearchProvider.LIVE_FOLDER_URI, null, null, null, null);
        // Positions on the first row so callers can read columns at once; the cursor stays open,
        // and the tests close it.
        rows.moveToFirst();
        return rows;
    }

    private static String column(Cursor rows, String name) {
        return rows.getString(rows.getColumnIndexOrThrow(name));
    }

    /** Opens a link as a browser or launcher would: a VIEW intent resolved through the manifest. */
    private Intent open(String link) {
        // CATEGORY_BROWSABLE is added as a browser would, and resolveActivity must pick
        // MintExternalFilterActivity, so the manifest's intent filter is under test too.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MintExternalFilterActivity.class.getName(), handler.activityInfo.name);
        return follow(MintExternalFilterActivity.class, view);
    }

    /** Starts the screen, as Android does (no resume for one that finishes in onCreate), and returns what it starts. */
    private Intent follow(Class<? extends Activity> screen, Intent intent) {
        // Only create runs first. A screen that calls finish in onCreate is not started or
        // resumed, as Android skips those steps for it.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(screen, intent).create();
        if (!started.get().isFinishing()) {
            started.start().postCreate(null).resume().visible();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private String detailDescription(Intent detail) {
        assertEquals(MintTransactionDetailActivity.class.getName(), name(detail));
        Activity screen = Robolectric.buildActivity(MintTransactionDetailActivity.class, detail).setup().get();
        return ((TextView) screen.findViewById(R.id.txnDetailDescription)).getText().toString();
    }

    @Test
    public void recentTransactionsFolderAsksToLogInThenToEnableAndItsRowsOpenTheirTransaction() {
        Cursor rows = folder();
        // Signed out, the folder has a single row, and its link leads to MintLoginActivity.
        assertEquals(1, rows.getCount());
        assertEquals("Login to Mint", column(rows, LiveFolders.NAME));
        assertEquals(MintLoginActivity.class.getName(), name(open(column(rows, LiveFolders.INTENT))));
        rows.close();

        signIn();
        rows = folder();
        // Signed in with the folder switched off, the single row leads to settings instead.
        assertEquals(1, rows.getCount());
        assertEquals("Live Folders disabled", column(rows, LiveFolders.NAME));
        assertEquals(MintSettingsActivity.class.getName(), name(open(column(rows, LiveFolders.INTENT))));
        rows.close();

        MintSharedPreferences.setLiveFolderEnabled(app, true);
        rows = folder();
        String description = column(rows, LiveFolders.NAME);
        // Column 0 holds the transaction id, and the link is the externalFilterActivity path
        // followed by it. Opening it must show a detail whose description equals the row's name.
        assertEquals("lorlemex.com://externalFilterActivity/" + rows.getLong(0), column(rows, LiveFolders.INTENT));
        assertEquals(description, detailDescription(open(column(rows, LiveFolders.INTENT))));
        rows.close();
    }

    @Test
    public void globalSearchAnswersAWordAndThePickedRowOpensTheTransaction() {
        signIn();
        Uri suggest = Uri.parse("content://" + TransactionSearchProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/oak");
        Cursor rows = app.getContentResolver().query(suggest, null, null, null, null);
        // With search off the provider may return null or an empty cursor, and either passes.
        assertTrue(rows == null || rows.getCount() == 0);

        MintSharedPreferences.setGlobalSearchEnabled(app, true);
        rows = app.getContentResolver().query(suggest, null, null, null, null);
        assertTrue(rows.getCount() > 0);
        rows.moveToFirst();
        // The first suggestion's text is the description followed by the signed amount.
        assertEquals("Oak Street Apartments -$1,450.00", column(rows, SearchManager.SUGGEST_COLUMN_TEXT_1));
        String id = column(rows, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        rows.close();

        // The picked suggestion reaches SearchableTransactions with its INTENT_DATA as the data,
        // and it must forward to MintExternalFilterActivity.
        Intent picked = new Intent(Intent.ACTION_VIEW, Uri.parse(id)).setClass(app, SearchableTransactions.class);
        Intent filter = follow(SearchableTransactions.class, picked);
        assertEquals(MintExternalFilterActivity.class.getName(), name(filter));
        assertEquals("Oak Street Apartments", detailDescription(follow(MintExternalFilterActivity.class, filter)));
    }

    @Test
    public void aTransactionLinkAsksForThePasscodeFirstWhenOneIsSet() {
        signIn();
        MintSharedPreferences.setPasscode(app, "1234");
        MintSharedPreferences.setPasscodeEnabled(app, true);
        // With a passcode on, the link's first stop is the lock screen instead of the detail.
        Intent passcode = open("lorlemex.com://externalFilterActivity/10002");
        assertEquals(MintPasscodeLogin.class.getName(), name(passcode));

        Activity screen = Robolectric.buildActivity(MintPasscodeLogin.class, passcode).setup().get();
        int[] fields = {R.id.passcode01, R.id.passcode02, R.id.passcode03, R.id.passcode04};
        // Digits 1 to 4 make the stored 1234. Filling the fourth field is enough for the screen to
        // check the code and go on to the linked transaction.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) screen.findViewById(fields[i])).setText(String.valueOf(i + 1));
        }
        assertEquals("Oak Street Apartments", detailDescription(shadowOf(app).getNextStartedActivity()));
    }
}
