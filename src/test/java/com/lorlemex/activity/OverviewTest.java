/*
 * Checks the overview screen's figures from the stored fixture data, which screen each overview
 * row starts, and the account list that the Accounts and Investments rows open. Rows are clicked
 * with performClick, and the started Intent is read back from the activity's shadow. Where the
 * test needs the next screen, that Intent is then built by hand. The rows helper asks the adapter
 * for every view directly, so header rows and off-screen rows are included; it tells headers apart
 * by their missing amount view. The account refresh is checked by polling until the redrawn list
 * shows the new text.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.activity.base.MintActivityMethods;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.util.MintConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The Overview screen and the Accounts and Investments lists it opens. */
public class OverviewTest extends AppTestCase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Each row of a list as "name | amount | updated" (header rows give their title alone). */
    private static String rows(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row each time, so no recycled view
            // carries text from another position.
            View row = list.getAdapter().getView(i, null, list);
            all.append(((TextView) row.findViewById(R.id.rowText1)).getText());
            TextView amount = row.findViewById(R.id.AccountListAmount);
            // Only account rows have AccountListAmount. A header row has none, so it contributes
            // its title alone.
            if (amount != null) {
                all.append(" | ").append(amount.getText()).append(" | ")
                        .append(((TextView) row.findViewById(R.id.AccountListUpdateTime)).getText());
            }
            all.append('\n');
        }
        return all.toString();
    }

    /**
     * getNextStartedActivity returns null when the click started nothing, and callers then fail
     * when they read the intent.
     */
    private Intent clickRow(MintOverviewActivity overview, int row) {
        overview.findViewById(row).performClick();
        return shadowOf(overview).getNextStartedActivity();
    }

    @Test
    public void overviewShowsTheStoredDataAndOpensEachRowsScreen() {
        signIn();
        MintOverviewActivity overview = Robolectric.buildActivity(MintOverviewActivity.class).setup().get();

        // $10,570 matches 8,120.00 + 2,450.17 = 10,570.17 from the account list, with the cents
        // dropped. -$1,899 matches -1,287.55 - 612.40 = -1,899.95, cut rather than rounded.
        assertEquals("$10,570", text(overview, R.id.overviewAccountsCash));
        assertEquals("-$1,899", text(overview, R.id.overviewAccountsCreditCardDebt));
        assertEquals("$45,210", text(overview, R.id.overviewInvestmentsAmount));
        assertEquals("$2,850.00", text(overview, R.id.overviewCashFlowIncomeAmount));
        assertEquals("$1,828.34", text(overview, R.id.overviewCashFlowExpenseAmount));
        assertEquals("3", text(overview, R.id.overviewAlertsBadge));
        // With a count of 3 the badge layout must be visible, not just its text set.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.overviewAlertsBadgeLayout).getVisibility());
        assertEquals("2", text(overview, R.id.overviewAdviceBadge));
        assertEquals("Earn more on your savings", text(overview, R.id.overviewAdviceText));
        // 1,783.34 of 2,240 spent this month: the budget bar is drawn in one of its states
        assertTrue(overview.findViewById(R.id.budget_progress_fill).getBackground() != null);

        // Accounts and Investments both lead to the account list. They differ only by the
        // BUNDLE_ACCOUNT_XLIST_TYPE extra, "all" or "invest", and below both intents are built as
        // MintAccountListActivity.
        Intent accounts = clickRow(overview, R.id.overviewRowAccounts);
        assertEquals(MintConstants.ACTIVITY_ACCOUNT_LIST, accounts.getComponent().getClassName());
        assertEquals("all", accounts.getStringExtra(MintConstants.BUNDLE_ACCOUNT_XLIST_TYPE));
        assertEquals("invest", clickRow(overview, R.id.overviewRowInvestments)
                .getStringExtra(MintConstants.BUNDLE_ACCOUNT_XLIST_TYPE));
        assertEquals(MintConstants.ACTIVITY_BUDGET_LIST, clickRow(overview, R.id.overviewRowBudget).getComponent().getClassName());
        assertEquals(MintConstants.ACTIVITY_CASHFLOW_LIST, clickRow(overview, R.id.overviewRowCashFlow).getComponent().getClassName());
        assertEquals(MintConstants.ACTIVITY_ALERTS_LIST, clickRow(overview, R.id.overviewRowAlerts).getComponent().getClassName());
        assertEquals(MintConstants.ACTIVITY_ADVICE_LIST, clickRow(overview, R.id.overviewRowAdvice).getComponent().getClassName());
    }

    @Test
    public void accountsAreGroupedByTypeAndATapOpensThatAccountsTransactions() {
        signIn();
        MintOverviewActivity overview = Robolectric.buildActivity(MintOverviewActivity.class).setup().get();
        Intent all = clickRow(overview, R.id.overviewRowAccounts);
        MintAccountListActivity accounts = Robolectric.buildActivity(MintAccountListActivity.class, all).setup().get();
        ListView list = accounts.getListView();
        // The All Accounts row is the sum of every account: 8,120.00 + 2,450.17 - 1,287.55 -
        // 612.40 + 45,210.88 = 53,881.10. Header rows such as CASH sit between the groups.
        assertEquals("All Accounts | $53,881.10 | \n"
                + "CASH\n"
                + "Rainy Day Savings | $8,120.00 | 35 minutes ago\n"
                + "Everyday Checking | $2,450.17 | 35 minutes ago\n"
                + "CREDIT CARDS\n"
                + "Rewards Card | -$1,287.55 | 3 hours ago\n"
                + "Sample Bank Visa | -$612.40 | 35 minutes ago\n"
                + "INVESTMENT\n"
                + "Retirement 401k | $45,210.88 | Your login details have changed. Please update them on the website.\n",
                rows(list));

        // Each pair is {list position, expected BUNDLE_TXN_ACCOUNTID}, with headers counted.
        // Position 3 is Everyday Checking, position 5 is Rewards Card, and position 0, All
        // Accounts, must carry 0. The -1 default makes a missing extra fail.
        for (int[] tap : new int[][] {{3, 1001}, {5, 2001}, {0, 0}}) {
            shadowOf(list).performItemClick(tap[0]);
            Intent txns = shadowOf(accounts).getNextStartedActivity();
            assertEquals(MintConstants.ACTIVITY_TRANSACTION_LIST, txns.getComponent().getClassName());
            assertEquals(tap[1], txns.getLongExtra(MintConstants.BUNDLE_TXN_ACCOUNTID, -1));
        }

        // Refresh Accounts redraws the list with what the download brought (each login just updated)
        accounts.onOptionsItemSelected(new RoboMenuItem(MintActivityMethods.REFRESH_ACCOUNTS));
        // The update time is relative, so after the download Everyday Checking reads "0 minutes
        // ago" instead of "35 minutes ago"; await polls up to SignInTest.WAIT.
        assertTrue(RobolectricHost.await(() -> rows(list).contains("Everyday Checking | $2,450.17 | 0 minutes ago"),
                SignInTest.WAIT));

        Intent invest = clickRow(overview, R.id.overviewRowInvestments);
        MintAccountListActivity investments = Robolectric.buildActivity(MintAccountListActivity.class, invest).setup().get();
        // With the "invest" extra the same activity titles itself Investments and keeps only the
        // INVESTMENT group.
        assertEquals("Investments", text(investments, R.id.titleBarText));
        assertEquals("INVESTMENT\nRetirement 401k | $45,210.88 | Your login details have changed. Please update them on the website.\n",
                rows(investments.getListView()));
    }
}
