/*
 * Runs the app's service layer (UserService, WebService, TransactionsService) against the server
 * in the inherited server field, then checks what it leaves in the DAOs, the live-folder provider
 * and shared preferences. Most tests call the inherited signIn() first and read the results back
 * through the DAOs. Some tests stop the server part way, to check that a failure keeps the stored
 * data and turns the progress flag off. The last two tests use no server: one gives
 * MintUtils.imageFromUrl a custom URL, and the other plants an old database before MintDBAdaptor
 * opens it.
 */
package com.lorlemex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorlemex.AppTestCase;
import com.lorlemex.activity.TransactionSearchProvider;
import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.dao.AccountDao;
import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dao.BudgetDao;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.db.MintDBAdaptor;
import com.lorlemex.dto.AccountDTO;
import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.dto.BudgetCategoryDTO;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.util.MintSharedPreferences;
import com.lorlemex.util.MintUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's WebService calls against the stand-in server, and what they leave in the database. */
public class BackEndTest extends AppTestCase {

    @Test
    public void signInDownloadsAndStoresTheUsersData() {
        // The status shows that this single call both registers and signs in. The counts below (5
        // accounts, 3 advice items) are fixed by the data the server holds for EMAIL.
        ResponseDTO login = UserService.registerLoginAndRefreshUser(app, EMAIL, PASSWORD);
        assertEquals(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED, login.getStatus());
        assertTrue(UserService.isLoggedIn(app));
        assertEquals(5, AccountDao.getAccounts(app).size());
        assertFalse(TransactionDao.getRecentTransactions(app).isEmpty());

        List<AdviceDTO> advice = AdviceDao.getAdvice(app);
        assertEquals(3, advice.size());
        // Only the first and third items are checked, so the test pins where an unviewed item and
        // a viewed item sit, not the whole order.
        assertFalse("unviewed advice first", advice.get(0).isViewed());
        assertTrue(advice.get(2).isViewed());
        assertNotNull(advice.get(0).getOfferLink());
    }

    @Test
    public void wrongPasswordLeavesTheUserSignedOut() {
        UserService.registerLoginAndRefreshUser(app, EMAIL, "wrong");
        assertFalse(UserService.isLoggedIn(app));
    }

    @Test
    public void olderTransactionsArePagedIn() {
        signIn();
        // The loop starts from the current time and keeps the earliest posted date among the
        // stored transactions. That date becomes the point before which the older page is
        // requested.
        Date first = new Date();
        for (TransactionDTO txn : TransactionsService.getTransactionsByAccountId(app, null, true).getTransactions()) {
            first = txn.getDatePosted().before(first) ? txn.getDatePosted() : first;
        }
        // The cast is unchecked because getData returns the page without a type, and this call's
        // data is a list of transactions.
        @SuppressWarnings("unchecked")
        List<TransactionDTO> older = (List<TransactionDTO>) WebService.getMoreTransactions(app, first, null,
                MintSharedPreferences.getUserId(app)).getData();
        assertFalse(older.isEmpty());
        for (TransactionDTO txn : older) {
            // The check is strict, so a returned transaction dated exactly on first fails the
            // test.
            assertTrue(txn.getDatePosted().before(first));
        }
    }

    @Test
    public void recentTransactionsFolderListsNewestFirst() {
        signIn();
        MintSharedPreferences.setLiveFolderEnabled(app, true);
        TransactionSearchProvider provider = Robolectric.setupContentProvider(TransactionSearchProvider.class);
        Cursor rows = provider.query(TransactionSearchProvider.LIVE_FOLDER_URI, null, null, null, null);
        assertTrue(rows.getCount() > 1);
        // Starting at Long.MAX_VALUE lets the first row pass whatever its date.
        long previous = Long.MAX_VALUE;
        while (rows.moveToNext()) {
            // Column 0 is read as the transaction id and looked up in the DAO for its posted date.
            // Dates must not increase from row to row, though equal dates are allowed.
            Date posted = TransactionDao.getTransaction(app, rows.getLong(0)).getDatePosted();
            assertTrue(posted.getTime() <= previous);
            previous = posted.getTime();
        }
        rows.close();
    }

    @Test
    public void afterLogoutTheOldTokenIsRefused() {
        signIn();
        Long userId = MintSharedPreferences.getUserId(app);
        WebService.logout(app);
        // The check polls for up to 5000 ms until the server answers with the invalid-token
        // status, so the test does not depend on exactly when the logout reaches the server.
        assertTrue(RobolectricHost.await(() -> WebService.getUserData(app, userId, "login").getStatus()
                == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED, 5000));
    }

    /**
     * Returns the earliest posted date in txns. An empty list gives the current time, so an
     * older-page request made from it starts at now.
     */
    private static Date oldest(List<TransactionDTO> txns) {
        Date first = new Date();
        for (TransactionDTO txn : txns) {
            first = txn.getDatePosted().before(first) ? txn.getDatePosted() : first;
        }
        return first;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void moneyValuesKeepTheCentsTheServerSent() {
        signIn();
        List<BigDecimal> amounts = new ArrayList<BigDecimal>();
        for (AccountDTO account : AccountDao.getAccounts(app)) {
            amounts.add(account.getBalance());
        }
        for (BudgetCategoryDTO budget : BudgetDao.getBudgets(app)) {
            amounts.add(budget.getAmount());
        }
        List<TransactionDTO> txns = new ArrayList<TransactionDTO>(TransactionDao.getRecentTransactions(app));
        txns.addAll(TransactionDao.searchTransactions(app, ""));
        // A page from before the oldest searched transaction is added, so amounts parsed from a
        // paged download are checked as well.
        Date first = oldest(TransactionDao.searchTransactions(app, ""));
        txns.addAll((List<TransactionDTO>) WebService.getMoreTransactions(app, first, null,
                MintSharedPreferences.getUserId(app)).getData());
        for (TransactionDTO txn : txns) {
            amounts.add(txn.getAmount());
        }
        for (BigDecimal amount : amounts) {
            // A scale above 2 means more than two decimal places. For example, 12.345 has scale 3
            // and fails, while 12.30 and 12 (scales 2 and 0) pass. The amount's text is the
            // failure message.
            assertTrue(amount.toString(), amount.scale() <= 2);
        }
    }

    @Test
    public void storedCategoriesHashByIdAndAccountsCompareAlikeFromEitherSide() {
        signIn();
        // Each getCategories call builds new objects, so the second addAll leaves the size
        // unchanged only if categories loaded twice are equal and share a hash code.
        Set<CategoryDTO> categories = new HashSet<CategoryDTO>(TransactionDao.getCategories(app));
        categories.addAll(TransactionDao.getCategories(app));
        assertEquals(TransactionDao.getCategories(app).size(), categories.size());
        for (AccountDTO a : AccountDao.getAccounts(app)) {
            for (AccountDTO b : AccountDao.getAccounts(app)) {
                // compareTo must be antisymmetric. For every pair, including an account against
                // itself, the two directions must give opposite signs or both give zero.
                assertEquals(-Integer.signum(b.compareTo(a)), Integer.signum(a.compareTo(b)));
            }
        }
    }

    /** The server goes away after the first download, then before another refresh. */
    @Test
    public void aFailedPollOrRefreshTurnsTheProgressIndicatorOff() {
        signIn();
        // Every message posted through this handler is swallowed: true is returned and nothing is
        // queued. The message whose task is REFRESH_DATA also stops the server, so the step after
        // the download finds it gone.
        Handler stopServerAfterDownload = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.getData().getInt("task") == MintService.REFRESH_DATA) {
                    server.stop();
                }
                return true;
            }
        };
        Long userId = MintSharedPreferences.getUserId(app);
        WebService.refreshUserData(app, stopServerAfterDownload, userId, "userInitiated", true);
        // The first refresh fails after its download and the second fails outright with the server
        // down. After each one, the shared progress flag must be off.
        assertFalse(MintBaseActivity.progressWrapper.getInstance().getProgress());
        WebService.refreshUserData(app, null, userId, "userInitiated", true);
        assertFalse(MintBaseActivity.progressWrapper.getInstance().getProgress());
    }

    @Test
    public void aFailedFetchOfOlderTransactionsKeepsTheStoredOnes() {
        signIn();
        // The request starts one day (86400000 ms) after the oldest stored date, so the stored
        // rows fall inside its range. With the server stopped, the call must still return those
        // rows rather than null or an empty list.
        Date first = oldest(TransactionsService.getTransactionsByAccountId(app, 1001L, false).getTransactions());
        server.stop();
        List<TransactionDTO> older = TransactionsService.getTransactionsByAccountId(app, 1001L, false,
                new Date(first.getTime() + 86400000L)).getTransactions();
        assertTrue(older != null && !older.isEmpty());
    }

    @Test
    public void anImageLoadClosesTheStreamFromItsUrl() throws Exception {
        // A one-element array lets the anonymous stream record its close() call. The stream is
        // empty because only the close matters here.
        boolean[] closed = {false};
        InputStream image = new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // A URL with its own handler yields a connection that needs no network. The connection
        // reports a binary content type and hands back the tracked stream.
        URL url = new URL(null, "test:/image", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public String getContentType() {
                        return "application/octet-stream";
                    }

                    @Override
                    public InputStream getInputStream() {
                        return image;
                    }
                };
            }
        });
        MintUtils.imageFromUrl(url);
        assertTrue(closed[0]);
    }

    /** A database of an older version, and no migration script for it among the assets. */
    @Test
    public void anUpgradeWithoutItsScriptLeavesTheOldVersion() {
        // A version-3 database is created before the adaptor ever opens it. The adaptor may throw
        // SQLException here, which is tolerated. Afterwards the stored version must still be 3,
        // meaning no partial upgrade was recorded.
        SQLiteDatabase old = app.openOrCreateDatabase("mint.db", 0, null);
        old.setVersion(3);
        old.close();
        try {
            MintDBAdaptor.getInstance(app);
        } catch (SQLException expected) {
        }
        old = app.openOrCreateDatabase("mint.db", 0, null);
        assertEquals(3, old.getVersion());
        old.close();
    }
}
