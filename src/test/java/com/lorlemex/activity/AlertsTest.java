package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.dao.AlertDao;
import com.lorlemex.dto.AlertDTO;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.WebService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintSharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The alert list screen, on the stand-in server's alerts 901-904 plus one of an unknown type. */
public class AlertsTest extends AppTestCase {

    private MintAlertListActivity screen;
    private ListView list;

    /** The seed with alerts 901-904 dated 0, 1, 3 and 20 days ago and 905 (type 42) 10 days ago. */
    @Override
    protected String[] serverOptions() {
        try {
            LocalDate now = LocalDate.now();
            StringBuilder seed = new StringBuilder();
            for (String line : Files.readAllLines(Path.of("stubs/server/seed.txt"))) {
                // Alert lines with ids starting with 9 are rewritten; the new 905 line is written
                // just before 901's line.
                if (line.startsWith("alert|9")) {
                    seed.append(line.startsWith("alert|901") ? "alert|905|1|-|-|42|Other|" + ago(now, 10) + "|1|Other news.\n" : "");
                    // A limit of -1 keeps trailing empty fields, so the join restores the same
                    // number of separators.
                    String[] f = line.split("\\|", -1);
                    // Field 7 is the date. The id minus 900 indexes the table, so 901, 902, 903
                    // and 904 get 0, 1, 3 and 20 days, and slot 0 is unused. An id above 904 would
                    // index past the end of the table.
                    f[7] = ago(now, new int[] {0, 0, 1, 3, 20}[Integer.parseInt(f[1]) - 900]);
                    line = String.join("|", f);
                }
                seed.append(line).append('\n');
            }
            // The temporary file is deleted when the JVM exits; writeString returns its path,
            // which is passed after --seed.
            Path file = Files.createTempFile("seed", ".txt");
            file.toFile().deleteOnExit();
            return new String[] {"--seed", Files.writeString(file, seed).toString()};
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The seed's "months back/day of month" form of the day that many days before now. */
    private static String ago(LocalDate now, int days) {
        LocalDate d = now.minusDays(days);
        // Months are counted as year*12+month, so moving back from January to December counts as
        // one month; a day on the 23rd of the previous month gives 1/23.
        return (now.getYear() * 12 + now.getMonthValue() - d.getYear() * 12 - d.getMonthValue()) + "/" + d.getDayOfMonth();
    }

    @Before
    public void openAlerts() {
        signIn();
        Intent intent = new Intent().setClassName("com.lorlemex", MintConstants.ACTIVITY_ALERTS_LIST);
        screen = Robolectric.buildActivity(MintAlertListActivity.class, intent).setup().get();
        list = screen.getListView();
    }

    private List<Long> ids(List<AlertDTO> alerts) {
        List<Long> ids = new ArrayList<Long>();
        for (AlertDTO alert : alerts) {
            ids.add(alert.getId());
        }
        return ids;
    }

    /** The alerts of the next download, which the app stores as it does on a refresh. */
    private List<AlertDTO> serverAlerts() {
        WebService.getUserData(app, MintSharedPreferences.getUserId(app), "refresh");
        return AlertDao.getAlerts(app);
    }

    /**
     * Reads the marker from a laid-out child, so the row has to be on screen.
     */
    private int newMarker(int row) {
        return list.getChildAt(row).findViewById(R.id.new_indicator).getVisibility();
    }

    private void longPressAndChoose(int row, int item) {
        // Runs pending main-thread work first, so the list's children exist before the long click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete alert", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Delete all alerts", menu.getListView().getAdapter().getItem(1).toString());
        // Item 0 deletes the pressed alert; item 1 deletes all alerts.
        shadowOf(menu).clickOnItem(item);
    }

    @Test
    public void alertsShowNewestFirstWithTypeTextColourAndAge() {
        // Newest first: 905, ten days old, comes between 903 (3 days) and 904 (20 days).
        assertEquals(Arrays.asList(901L, 902L, 903L, 905L, 904L), ids(itemsOf()));
        // Types 1, 4, 9, unknown 42 and 10: the string named for the type and its colour.
        int[] texts = {R.string.alert_type_1, R.string.alert_type_4, R.string.alert_type_9, R.string.alert_type_0,
            R.string.alert_type_10};
        int[] colours = {R.color.warning, R.color.warning, R.color.bad, R.color.black, R.color.bad};
        // Only the three most recent rows are checked for relative labels; row 4 is checked below
        // for an absolute date.
        String[] dates = {"Today", "Yesterday", "3 days ago"};
        for (int i = 0; i < texts.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView type = row.findViewById(R.id.alertType);
            assertEquals(app.getString(texts[i]), type.getText().toString());
            assertEquals(app.getColor(colours[i]), type.getCurrentTextColor());
            if (i < dates.length) {
                assertEquals(dates[i], ((TextView) row.findViewById(R.id.alertDate)).getText().toString());
            }
        }
        assertEquals("Everyday Checking is below your $3,000 alert level.",
                ((TextView) list.getChildAt(0).findViewById(R.id.alertDetails)).getText().toString());
        String older = ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.alertDate)).getText().toString();
        // Twenty days back shows as a word, a day number, a comma and a four-digit year.
        assertTrue(older, older.matches("\\w+ \\d+, \\d{4}"));
        // Row 2 is alert 903, which has no account, so its arrow is hidden but still takes up its
        // space.
        assertEquals("no arrow without an account", View.INVISIBLE,
                list.getChildAt(2).findViewById(R.id.to_account).getVisibility());
    }

    private List<AlertDTO> itemsOf() {
        List<AlertDTO> items = new ArrayList<AlertDTO>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((AlertDTO) list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void newMarkersClearAfterFiveSecondsAndTheServerIsTold() {
        // Row 0 (901) starts as new; row 1 (902) is already viewed on the server.
        assertEquals(View.VISIBLE, newMarker(0));
        assertEquals("viewed on the server", View.INVISIBLE, newMarker(1));
        // After four seconds of looper time the marker is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, newMarker(0));

        // One more second reaches the five-second mark; the clearing also depends on background
        // work, so the test polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(RobolectricHost.await(() -> newMarker(0) == View.INVISIBLE && newMarker(2) == View.INVISIBLE, 10000));
        // Every alert must be cleared in the local database too, not only on screen.
        for (AlertDTO alert : AlertDao.getAlerts(app)) {
            assertTrue(alert.getId() + " still new in the database", !alert.getNewAlert());
        }
        // Then the server: each poll downloads afresh until no alert there is new.
        assertTrue(RobolectricHost.await(() -> {
            for (AlertDTO alert : serverAlerts()) {
                if (alert.getNewAlert()) {
                    return false;
                }
            }
            return true;
        }, 10000));
    }

    @Test
    public void tapOnAnAccountAlertOpensThatAccountsTransactions() {
        // Row 0 is alert 901, which is tied to account 1001; the tap starts that account's
        // transaction list with the account name as the breadcrumb.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MintConstants.ACTIVITY_TRANSACTION_LIST, next.getComponent().getClassName());
        assertEquals(1001L, next.getLongExtra(MintConstants.BUNDLE_TXN_ACCOUNTID, 0));
        assertEquals("Everyday Checking", next.getStringExtra(".breadcrumbs"));

        list.performItemClick(list.getChildAt(2), 2, 2);
        // getNextStartedActivity removes each intent it returns, so null here means the second tap
        // started nothing.
        assertNull("an alert with no account opens nothing", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void longPressDeletesOneOrAllOnTheServerAndHere() {
        longPressAndChoose(1, 0);
        // Deleting row 1 (902) removes it from the adapter and the database at once.
        assertEquals(Arrays.asList(901L, 903L, 905L, 904L), ids(itemsOf()));
        assertEquals(4, AlertDao.getAlerts(app).size());
        // The stored download comes back in id order, unlike the screen's date order, so 905 is
        // last here.
        assertTrue(RobolectricHost.await(() -> ids(serverAlerts()).equals(Arrays.asList(901L, 903L, 904L, 905L)), 10000));

        // Long-press the first row and choose to delete all alerts; the list, the database and the
        // server all end up empty.
        longPressAndChoose(0, 1);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, AlertDao.getAlerts(app).size());
        assertTrue(RobolectricHost.await(() -> serverAlerts().isEmpty(), 10000));
    }
}
