/*
 * Drives the Budgets list and both Cash Flow tabs against the fixture data that signIn stores. It
 * checks each row's laid-out text and that tapping a row starts the transaction list for it. The
 * helper rows reads text out of the list's child views. tap clicks a row, starts the activity the
 * click requested and collects the descriptions of its TransactionDTO items. start turns any
 * recorded Intent into a running activity by loading the class its component names. Descriptions
 * go into a TreeSet, so the expected strings are sorted and free of duplicates whatever the list
 * order.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.util.MintConstants;

import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Budgets list and the two Cash Flow tabs, each opening the transactions behind a row. */
public class BudgetsAndCashFlowTest extends AppTestCase {

    /**
     * The cast is unchecked: the activity type comes only from the class name that the intent
     * carries.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The rows the list lays out, each view's text joined by " | ". */
    private static String rows(ListView lv, int... ids) {
        // populateItems makes the shadow lay out child views from the adapter, so getChildCount
        // and getChildAt below see the rows.
        shadowOf(lv).populateItems();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            for (int id : ids) {
                // Every id must be a TextView in every row. Each value gets a trailing " | " and
                // each row a newline, e.g. "Rent | $1,450 | ".
                all.append(((TextView) lv.getChildAt(i).findViewById(id)).getText()).append(" | ");
            }
            all.append('\n');
        }
        return all.toString();
    }

    /** Taps a row and returns the (sorted) descriptions of the transactions the list it opens shows. */
    private static String tap(ListActivity screen, int position) throws Exception {
        shadowOf(screen.getListView()).performItemClick(position);
        // The click only records the intent; nothing runs until start below builds the activity.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MintConstants.ACTIVITY_TRANSACTION_LIST, next.getComponent().getClassName());
        ListView txns = ((ListActivity) start(next)).getListView();
        TreeSet<String> all = new TreeSet<String>();
        for (int i = 0; i < txns.getAdapter().getCount(); i++) {
            // Adapter items that are not TransactionDTO are skipped, so only transactions reach
            // the set.
            if (txns.getAdapter().getItem(i) instanceof TransactionDTO) {
                all.add(((TransactionDTO) txns.getAdapter().getItem(i)).getDescription());
            }
        }
        return all.toString();
    }

    @Test
    public void budgetsShowEachCategorysAmountsAndDotAndOpenItsTransactions() throws Exception {
        signIn();
        MintBudgetListActivity budgets = Robolectric.buildActivity(MintBudgetListActivity.class).setup().get();
        ListView lv = budgets.getListView();
        // Columns are spent, budgeted, remaining and label. Entertainment spent $44 against $40,
        // giving $4 and OVER; Food & Dining spent $248 against $600, giving $352 and REMAINING.
        assertEquals("Entertainment | $44 | $40 | $4 | OVER | \n"
                + "Rent | $1,450 | $1,450 | $0 | OVER | \n"
                + "Auto & Transport | $41 | $150 | $109 | REMAINING | \n"
                + "Food & Dining | $248 | $600 | $352 | REMAINING | \n",
                rows(lv, R.id.budgetRowCatName, R.id.budgetRowAmountSpent, R.id.budgetRowAmountBudgeted,
                        R.id.budgetRowAmountRemaining, R.id.budgetRowAmountRemainingText));
        // Only the first and last dots are asserted. Each colour is the default colour of the
        // dot's GradientDrawable colour state list.
        int[] dots = new int[4];
        for (int i = 0; i < 4; i++) {
            ImageView dot = lv.getChildAt(i).findViewById(R.id.budgetRowDot);
            dots[i] = ((GradientDrawable) dot.getDrawable()).getColor().getDefaultColor();
        }
        assertEquals(MintConstants.COLOR_BAD, dots[0]);
        assertEquals(MintConstants.COLOR_GOOD, dots[3]);

        // Row 0 is Entertainment and row 3 is Food & Dining, per the order asserted above.
        assertEquals("[Starlight Cinema, TuneBox]", tap(budgets, 0));
        assertEquals("[Corner Coffee, Fresh Market, Green Grocer, Luigi's Trattoria]", tap(budgets, 3));
    }

    @Test
    public void cashFlowTabsShowCategoryAndMerchantTotalsAndOpenTheirTransactions() throws Exception {
        signIn();
        MintCashFlowTabActivity tabs = Robolectric.buildActivity(MintCashFlowTabActivity.class).setup().get();
        // Robolectric's TabHost records the tabs without starting their activities: start each as the tab would
        ListActivity category = start(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("tab1")).getContentAsIntent());
        ListActivity merchant = start(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("tab2")).getContentAsIntent());

        // In the expected text the category totals run from the largest outflow, -$1,495.00, down
        // to -$41.20.
        assertEquals("Bills & Utilities | -$1,495.00 | \nFood & Dining | -$248.15 | \n"
                + "Entertainment | -$43.99 | \nAuto & Transport | -$41.20 | \n",
                rows(category.getListView(), R.id.cashFlowRowLeft, R.id.cashFlowRowAmount));
        // Bills & Utilities at row 0 lists two merchants' transactions, so a category row gathers
        // every merchant filed under it.
        assertEquals("[Northwind Mobile, Oak Street Apartments]", tap(category, 0));
        assertEquals("[Starlight Cinema, TuneBox]", tap(category, 2));

        String shown = rows(merchant.getListView(), R.id.cashFlowRowLeft, R.id.cashFlowRowAmount);
        // Passing shown as the message prints the whole list on failure; nine lines are expected,
        // one per row.
        assertEquals(shown, 9, shown.split("\n").length);
        assertEquals("Oak Street Apartments | -$1,450.00 | ", shown.split("\n")[0]);
        assertEquals("Fresh Market | -$112.37 | ", shown.split("\n")[1]);
        // Positions 1 and 2 are the Fresh Market and next merchant rows, and each opens only that
        // merchant's transactions.
        assertEquals("[Fresh Market]", tap(merchant, 1));
        assertEquals("[Green Grocer]", tap(merchant, 2));
    }
}
