/*
 * Exercises the transaction list and detail screens under Robolectric against the inherited test
 * server. The tests page older transactions in, edit category, description, note, tags and date
 * through managed dialogs, and fling between transactions. Helpers render list rows and detail
 * fields to plain strings so assertions compare text, locate rows by transaction id, and drive
 * dialogs by clicking their buttons and idling the main looper. Edits that reach the server are
 * checked twice: once on screen, and again after signIn reloads the stored data. Tests that stop
 * the server do so near their end, since every later step expects the no-connection toast.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.util.MintConstants;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The transactions list (paging, long-press edits) and the transaction detail screen. */
@Config(shadows = TransactionsTest.SystemDialogBuilder.class)
public class TransactionsTest extends AppTestCase {

    /**
     * The system creates a managed dialog (dispatchOnCreate) before onPrepareDialog; Robolectric's
     * showDialog calls onPrepareDialog on a dialog not yet created, with no list or custom view.
     */
    @Implements(AlertDialog.Builder.class)
    public static class SystemDialogBuilder {
        /**
         * The builder whose create call is being replaced; Robolectric injects the real instance
         * here.
         */
        @RealObject AlertDialog.Builder builder;

        @Implementation
        protected AlertDialog create() {
            // The reflector's @Direct method calls the real Builder.create, bypassing this shadow
            // so the call does not recurse back into it.
            AlertDialog dialog = reflector(BuilderReflector.class, builder).create();
            // Creating the dialog builds its list and custom views, so a later onPrepareDialog
            // from Robolectric's showDialog finds them present, as it would on a device.
            dialog.create();
            return dialog;
        }

        @ForType(AlertDialog.Builder.class)
        interface BuilderReflector {
            @Direct
            AlertDialog create();
        }
    }

    private MintTransactionListActivity list(long accountId) {
        // Builds and fully sets up a list for one account id, using the activity class name the
        // app itself uses plus a breadcrumb string.
        Intent intent = new Intent().setClassName("com.lorlemex", MintConstants.ACTIVITY_TRANSACTION_LIST)
                .putExtra(MintConstants.BUNDLE_TXN_ACCOUNTID, accountId).putExtra(".breadcrumbs", "Account");
        return Robolectric.buildActivity(MintTransactionListActivity.class, intent).setup().get();
    }

    /** What the list shows: date headers as "date:", transactions as "description category amount". */
    private static String rows(ListView lv) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // getView with no recycled view inflates a new row every time, so each position,
            // footer included, is rendered from the adapter as it stands now.
            View row = lv.getAdapter().getView(i, null, lv);
            for (int id : new int[] {R.id.txnDate, R.id.txnDesc, R.id.txnCategory, R.id.txnAmount, R.id.numTxnsDetails}) {
                TextView t = row.findViewById(id);
                // Each row type holds only some of these views, and absent ones are skipped. A
                // date header gets a colon, a transaction reads like "Acme Payroll Paycheck
                // $2,850.00 ", and the footer reads like "11 out of 22 loaded ".
                if (t != null) {
                    all.append(t.getText()).append(id == R.id.txnDate ? ":" : " ");
                }
            }
            all.append('\n');
        }
        return all.toString();
    }

    /**
     * Headers and the footer never match because their items are not TransactionDTOs; -1 means the
     * transaction is not loaded.
     */
    private static int position(ListView lv, long txnId) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof TransactionDTO && ((TransactionDTO) o).getId() == txnId) {
                return i;
            }
        }
        return -1;
    }

    private static String rowText(ListView lv, long txnId) {
        // Renders the row fresh and joins its description and category, the two fields the
        // long-press edits change.
        View row = lv.getAdapter().getView(position(lv, txnId), null, lv);
        return ((TextView) row.findViewById(R.id.txnDesc)).getText() + " " + ((TextView) row.findViewById(R.id.txnCategory)).getText();
    }

    /** Long press on a transaction row, then a pick from its menu (1 category, 2 description). */
    private static AlertDialog longPress(MintTransactionListActivity a, long txnId, int item) {
        // Carries the row's position and id with no target view; the anonymous item returns it
        // because onContextItemSelected reads the menu info from the item, just as a real context
        // menu would supply it.
        final AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position(a.getListView(), txnId), txnId);
        a.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Relies on the handler having shown its edit dialog synchronously, so the latest dialog
        // is the one it opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work, such as the list redraw after the server answers, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickCategory(AlertDialog d, String name) {
        // Clicks, in list order, each item whose string form is empty and each whose category name
        // matches, then confirms. The empty-string test comes first, so the cast to CategoryDTO is
        // reached only for the other items.
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            if (d.getListView().getAdapter().getItem(i).toString().isEmpty()
                    || name.equals(((com.lorlemex.dto.CategoryDTO) d.getListView().getAdapter().getItem(i)).getCategoryName())) {
                shadowOf(d).clickOnItem(i);
            }
        }
        ok(d);
    }

    @Test
    public void listShowsDateHeadersAndLoadsOlderTransactionsFromTheServer() {
        signIn();
        // Account 1001 first shows 11 of its 22 transactions plus a footer row; transaction 10042
        // is among those not yet loaded.
        MintTransactionListActivity a = list(1001);
        ListView checking = a.getListView();
        String shown = rows(checking);
        assertTrue(shown, shown.contains(":\nAcme Payroll Paycheck $2,850.00 \n"));
        assertTrue(shown, shown.endsWith("11 out of 22 loaded \n"));
        assertEquals(-1, position(checking, 10042));

        // Tapping the footer, the last position, asks the server for the next page; the spinner
        // check right after shows the request is still outstanding.
        shadowOf(checking).performItemClick(checking.getAdapter().getCount() - 1);
        assertNotNull("the spinner shows while the server is asked", shadowOf(a).getDialogById(8));
        // The page has landed once a payroll row is again last; after that the spinner must be
        // gone and 10042 must sit below 10031.
        assertTrue(rows(checking), RobolectricHost.await(() -> rows(checking).endsWith(":\nAcme Payroll Paycheck $2,850.00 \n"), 10000));
        assertNull(shadowOf(a).getDialogById(8));
        assertTrue(position(checking, 10042) > position(checking, 10031));

        // Another account id lists only its own transactions, and list(0) reports 30 of 58.
        shown = rows(list(2001).getListView());
        assertTrue(shown, shown.contains("TuneBox Music -$19.99 \n") && !shown.contains("Acme"));
        assertTrue(rows(list(0).getListView()).endsWith("30 out of 58 loaded \n"));

        server.stop();
        ListView all = list(0).getListView();
        // With the server stopped, loading more from the list must end in the no-connection toast.
        shadowOf(all).performItemClick(all.getAdapter().getCount() - 1);
        String noConnection = app.getString(R.string.no_connection_detected);
        assertTrue(ShadowToast.getTextOfLatestToast(), RobolectricHost.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 30000));
    }

    @Test
    public void aClosedListIsNotRefilledByALaterRefresh() {
        signIn();
        // Built with no account extra, then destroyed. The second signIn is the later refresh, and
        // the destroyed screen must keep the very adapter it had.
        ActivityController<MintTransactionListActivity> closed = Robolectric.buildActivity(MintTransactionListActivity.class,
                new Intent().setClassName("com.lorlemex", MintConstants.ACTIVITY_TRANSACTION_LIST)).setup();
        ListAdapter shown = closed.get().getListAdapter();
        closed.pause().stop().destroy();
        signIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, closed.get().getListAdapter());
    }

    @Test
    public void longPressChangesCategoryAndDescriptionOnTheServerAndInTheList() {
        signIn();
        MintTransactionListActivity a = list(1001);
        // Item 1 edits the category, and the row is expected to show the change once the dialog is
        // confirmed and the looper idled.
        pickCategory(longPress(a, 10003, 1), "Restaurants");
        assertEquals("Green Grocer Restaurants", rowText(a.getListView(), 10003));
        AlertDialog d = longPress(a, 10003, 2);
        ((TextView) d.findViewById(R.id.txnEditDescription)).setText("Green Grocer Market");
        ok(d);
        assertEquals("Green Grocer Market Restaurants", rowText(a.getListView(), 10003));

        MintTransactionListActivity card = list(1003);
        pickCategory(longPress(card, 30003, 1), "Public Transportation");
        assertEquals("QuickFuel Public Transportation", rowText(card.getListView(), 30003));

        // Signing in again reloads transactions from the server, so the DAO values prove the edits
        // were stored there and not only on screen.
        signIn();
        assertEquals("Green Grocer Market", TransactionDao.getTransaction(app, 10003L).getDescription());
        assertEquals(12L, (long) TransactionDao.getTransaction(app, 10003L).getCategoryId());
        assertEquals(42L, (long) TransactionDao.getTransaction(app, 30003L).getCategoryId());
    }

    @Test
    public void aRefusedOrUnsentListEditLeavesTheRowAsItWas() {
        signIn();
        MintTransactionListActivity a = list(1001);
        AlertDialog d = longPress(a, 10003, 2);
        ((TextView) d.findViewById(R.id.txnEditDescription)).setText(" ");
        ok(d);
        assertEquals("Green Grocer Groceries", rowText(a.getListView(), 10003));

        // A category change with the server stopped must leave the row untouched and show the
        // no-connection toast.
        server.stop();
        pickCategory(longPress(a, 10003, 1), "Restaurants");
        assertEquals("Green Grocer Groceries", rowText(a.getListView(), 10003));
        assertEquals(app.getString(R.string.no_connection_detected), ShadowToast.getTextOfLatestToast());
    }

    private MintTransactionDetailActivity openDetail(MintTransactionListActivity a, long txnId) {
        // The tap records the detail intent instead of starting it; that intent, with whatever the
        // list put in it, builds the detail screen.
        shadowOf(a.getListView()).performItemClick(position(a.getListView(), txnId));
        Intent detail = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(MintTransactionDetailActivity.class, detail).setup().get();
    }

    private static String shown(MintTransactionDetailActivity det) {
        // Only the flipper's current view is read, so after a fling this reflects the transaction
        // now shown. Every field, including the last, is followed by " | ", so empty tags end the
        // string with " |  | ".
        View v = det.txnDetailFlipper.getCurrentView();
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.txnDetailAmount, R.id.txnDetailDescription, R.id.txnDetailDate,
                R.id.txnDetailCategory, R.id.txnDetailNotes, R.id.txnDetailTags}) {
            sb.append(((TextView) v.findViewById(id)).getText()).append(" | ");
        }
        return sb.toString();
    }

    /** Taps a detail row, lets the edit run on its worker thread and waits for the redraw. */
    private static void edit(MintTransactionDetailActivity det, int row, String expected, Runnable change) {
        // Taken before the tap so the wait below ends on any redraw. An expected text equal to the
        // starting text would never end the wait, so every edit must change something.
        String before = shown(det);
        det.txnDetailFlipper.getCurrentView().findViewById(row).performClick();
        // Runs the caller's interaction with the dialog the row tap opened, filling it in and
        // confirming it.
        change.run();
        assertTrue(shown(det), RobolectricHost.await(() -> !shown(det).equals(before), 10000));
        // The exact comparison after the first visible change catches a redraw that altered the
        // wrong field.
        assertEquals(expected, shown(det));
    }

    private static void fling(MintTransactionDetailActivity det, float fromX, float toX) {
        // Down, move and up events at a fixed y of 300 over 100 ms, fed through the activity's own
        // touch handling; x from 400 to 50 swipes right-to-left, and 50 to 400 swipes the other
        // way.
        long t = SystemClock.uptimeMillis();
        det.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        det.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        det.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void detailShowsATransactionEditsEachFieldAndFlingsThroughTheList() {
        signIn();
        MintTransactionListActivity card = list(1003);
        MintTransactionDetailActivity det = openDetail(card, 30002);
        // The date is formatted with the screen's own formatDate so the expected text matches
        // whatever format that method produces.
        String date = MintTransactionDetailActivity.formatDate(TransactionDao.getTransaction(app, 30002L).getDatePosted());
        assertEquals("-$46.80 | Luigi's Trattoria | " + date + " | Restaurants | Lunch with a client | Business | ", shown(det));

        edit(det, R.id.txnDetailNoteRow, "-$46.80 | Luigi's Trattoria | " + date + " | Restaurants | Client lunch | Business | ", () -> {
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txnEditNote)).setText("Client lunch");
            ok(ShadowDialog.getLatestDialog());
        });
        edit(det, R.id.txnDetailDescriptionRow, "-$46.80 | Luigi's | " + date + " | Restaurants | Client lunch | Business | ", () -> {
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txnEditDescription)).setText("Luigi's");
            ok(ShadowDialog.getLatestDialog());
        });
        edit(det, R.id.txnDetailCategoryRow, "-$46.80 | Luigi's | " + date + " | Coffee Shops | Client lunch | Business | ",
                () -> pickCategory((AlertDialog) ShadowDialog.getLatestDialog(), "Coffee Shops"));
        edit(det, R.id.txnDetailTagsRow, "-$46.80 | Luigi's | " + date + " | Coffee Shops | Client lunch | Business, Tax Related | ", () -> {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
            ok(ShadowDialog.getLatestDialog());
        });
        Calendar first = Calendar.getInstance();
        // Moves to the 1st of the current month, or to the 2nd when today is the 1st, so the
        // chosen day is never today's; for example, the 15th becomes the 1st.
        first.set(Calendar.DAY_OF_MONTH, first.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        date = MintTransactionDetailActivity.formatDate(first.getTime());
        edit(det, R.id.txnDetailDateRow, "-$46.80 | Luigi's | " + date + " | Coffee Shops | Client lunch | Business, Tax Related | ", () -> {
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
            ok(ShadowDialog.getLatestDialog());
        });

        // A fresh signIn reloads from the server, so the stored row must carry every edit, with
        // two tags after Tax Related was added.
        signIn();
        TransactionDTO stored = TransactionDao.getTransaction(app, 30002L);
        assertEquals("Luigi's Client lunch 13 " + date + " 2", stored.getDescription() + " " + stored.getUserNote() + " "
                + stored.getCategoryId() + " " + MintTransactionDetailActivity.formatDate(stored.getDatePosted()) + " "
                + stored.getTransactionTagDTO().getTagDTOs().size());

        // checking's list runs 10016, 10015, 10014 (newest first): a right-to-left fling shows the older one
        det = openDetail(list(1001), 10015);
        // Starting from 10015, a right-to-left fling shows 10014; two flings back pass 10015 and
        // reach 10016.
        fling(det, 400, 50);
        assertTrue(shown(det), shown(det).startsWith("-$96.40 | City Power & Light | "));
        fling(det, 50, 400);
        fling(det, 50, 400);
        assertTrue(shown(det), shown(det).startsWith("-$200.00 | Transfer to Savings | "));
    }

    private static String checks(MintTransactionDetailActivity det) {
        // Opens the tag dialog for whichever transaction the flipper currently shows.
        det.txnDetailFlipper.getCurrentView().findViewById(R.id.txnDetailTagsRow).performClick();
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog on every show; Robolectric only when it creates it.
        det.onPrepareDialog(3, tags);
        ListView rows = tags.getListView();
        StringBuilder sb = new StringBuilder();
        // One mark per tag row, x when checked and - when not; so "x-x-" means the first and third
        // of four tags are checked.
        for (int i = 0; i < rows.getCount(); i++) {
            sb.append(rows.isItemChecked(i) ? 'x' : '-');
        }
        return sb.toString();
    }

    @Test
    public void theTagDialogChecksAndSavesTheTagsOfTheTransactionShown() {
        signIn();
        TransactionDTO untagged = TransactionDao.getTransaction(app, 30001L);
        // Clearing the tag object gives a transaction with no tags at all, and the screen is
        // opened straight from this DTO rather than from the list.
        untagged.setTransactionTagDTO(null);
        MintTransactionDetailActivity bare = Robolectric.buildActivity(MintTransactionDetailActivity.class, new Intent()
                .setClassName("com.lorlemex", MintConstants.ACTIVITY_TXN_DETAIL)
                .putExtra(MintConstants.BUNDLE_TXN_DETAIL_TXN_OBJECT, untagged)).setup().get();
        assertTrue(shown(bare), shown(bare).startsWith("-$112.37 | Fresh Market | ") && shown(bare).endsWith(" |  | "));
        assertEquals("----", checks(bare));

        // the server's answer names the transaction's tags by id alone
        MintTransactionDetailActivity det = openDetail(list(1003), 30002);
        String date = MintTransactionDetailActivity.formatDate(TransactionDao.getTransaction(app, 30002L).getDatePosted());
        edit(det, R.id.txnDetailTagsRow, "-$46.80 | Luigi's Trattoria | " + date + " | Restaurants | Lunch with a client | Business, Tax Related | ", () -> {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
            ok(ShadowDialog.getLatestDialog());
        });
        // Reopening the dialog after the save must show both saved tags checked; the negative
        // button then closes it without another edit.
        assertEquals("x-x-", checks(det));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        fling(det, 400, 50);
        assertTrue(shown(det), shown(det).startsWith("-$112.37 | Fresh Market | "));
        // After the fling, the dialog must show the newly shown transaction's tags, not the
        // previous checks. Confirming them unchanged raises the progress dialog, and the wait for
        // it to go covers that save.
        assertEquals("----", checks(det));
        ok(ShadowDialog.getLatestDialog());
        assertTrue(RobolectricHost.await(() -> shadowOf(det).getDialogById(8) == null, 10000));
        assertTrue(shown(det), shown(det).endsWith(" |  | "));
    }

    @Test
    public void aRefusedOrUnsentDetailEditKeepsWhatTheScreenShows() {
        signIn();
        MintTransactionDetailActivity det = openDetail(list(1001), 10002);
        String before = shown(det);
        // An empty description is expected to be refused, so the screen must keep its old text.
        det.txnDetailFlipper.getCurrentView().findViewById(R.id.txnDetailDescriptionRow).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txnEditDescription)).setText("");
        ok(ShadowDialog.getLatestDialog());
        // the progress dialog (id 8) goes once the server's answer is handled
        assertTrue(RobolectricHost.await(() -> shadowOf(det).getDialogById(8) == null, 10000));
        assertEquals(before, shown(det));

        // Stopping the server turns the next note edit into the no-connection case, which must
        // also leave the screen as it was.
        server.stop();
        det.txnDetailFlipper.getCurrentView().findViewById(R.id.txnDetailNoteRow).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txnEditNote)).setText("late");
        ok(ShadowDialog.getLatestDialog());
        String noConnection = app.getString(R.string.no_connection_detected);
        assertTrue(RobolectricHost.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(before, shown(det));
    }
}
