/*
 * Drives the sign-in flow end to end under Robolectric against the test server inherited from
 * AppTestCase. Tests type credentials on the login screen, follow each started intent into the
 * next activity, and check the accounts, toasts, preferences and status text that result. The
 * static helpers open a fully set-up activity, wait for and follow the next started intent, and
 * read view text, so each screen is built from the intent its predecessor started. Several tests
 * stop the server part way through to reach the no-connection paths, so any step that needs the
 * server must run before that call.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.activity.base.MintActivityMethods;
import com.lorlemex.dao.AccountDao;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintSharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, learn more, refresh, sign out and a changed token, each from its screen. */
public class SignInTest extends AppTestCase {

    /**
     * Upper bound in milliseconds for the RobolectricHost.await polls that wait on server round
     * trips; callers assert on the boolean it returns.
     */
    static final long WAIT = 30000;

    /**
     * setup() creates, starts and resumes the activity; idling the main looper then runs the work
     * those callbacks posted before the caller inspects any views.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the next screen the activity starts and opens it with the app's intent. */
    static Activity follow(Activity from) throws Exception {
        // The intent may be recorded only after background work returns, so this polls with peek,
        // which leaves the intent in place; getNextStartedActivity below then removes it.
        assertTrue(RobolectricHost.await(() -> shadowOf(from).peekNextStartedActivity() != null, WAIT));
        Intent next = shadowOf(from).getNextStartedActivity();
        // The component class name is resolved by reflection, and asSubclass throws if it is not
        // an Activity, so the next screen is built from exactly the intent the app sent, extras
        // included.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /**
     * Returns right after the tap without waiting, so callers either follow the started intent or
     * poll for a toast.
     */
    static MintLoginActivity typeLogin(String email, String password) {
        MintLoginActivity login = open(MintLoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    static boolean overviewStarted(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a null here means no screen was
        // started at all.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MintOverviewActivity.class.getName());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void signInOpensTheOverviewWithTheUsersFigures() throws Exception {
        // Five accounts and the formatted cash and debt totals come from the server's fixture
        // data, so this checks both what was stored and what the overview renders from it.
        Activity overview = follow(typeLogin(EMAIL, PASSWORD));
        assertTrue(overview instanceof MintOverviewActivity);
        assertTrue(UserService.isLoggedIn(app));
        assertEquals(5, AccountDao.getAccounts(app).size());
        assertEquals("$10,570", text(overview, R.id.overviewAccountsCash));
        assertEquals("-$1,899", text(overview, R.id.overviewAccountsCreditCardDebt));
    }

    @Test
    public void badSignInsToastAndStayOnTheLoginScreen() {
        MintLoginActivity login = typeLogin(EMAIL, "wrong");
        assertTrue(RobolectricHost.await(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("error logging in"));
        assertFalse(overviewStarted(login));
        assertFalse(UserService.isLoggedIn(app));

        server.stop(); // a request now would fail with the no-connection toast instead
        // The cases are an email with no at sign, a domain with no dot, and an empty password,
        // each expected to be refused before any request is sent.
        for (String[] typed : new String[][] {{"userexample.com", PASSWORD}, {"user@examplecom", PASSWORD},
                {EMAIL, ""}}) {
            // Cleared on each pass so the assertion below sees only this attempt's toast, not one
            // left over from the previous case.
            ShadowToast.reset();
            login = typeLogin(typed[0], typed[1]);
            // The condition is never true, so this only lets up to 300 ms pass for a toast to
            // appear; its result is ignored.
            RobolectricHost.await(() -> false, 300);
            assertEquals("Enter a valid email address and password to continue", ShadowToast.getTextOfLatestToast());
            assertFalse(overviewStarted(login));
        }
    }

    @Test
    public void signedInUserStartsStraightOnTheOverviewWhichRefreshes() throws Exception {
        signIn();
        // Sets the last update to the epoch, so the Last updated status awaited below can only
        // come from a refresh run by the overview.
        MintSharedPreferences.setLastUpdateDate(app, new java.util.Date(0));
        MintLoginActivity login = open(MintLoginActivity.class, new Intent());
        assertTrue(login.isFinishing());
        Activity overview = follow(login);
        assertTrue(overview instanceof MintOverviewActivity);
        assertTrue(RobolectricHost.await(() -> MintSharedPreferences.getLastUpdateDate(app) != null
                && text(overview, R.id.statusBarText).startsWith("Last updated"), WAIT));
    }

    @Test
    public void learnMoreSendsTheEmailToTheServer() throws Exception {
        MintLoginActivity login = open(MintLoginActivity.class, new Intent());
        login.findViewById(R.id.learnMore).performClick();
        Activity learn = follow(login);
        assertTrue(learn instanceof MintLearnAboutMintActivity);
        ((EditText) learn.findViewById(R.id.emailField)).setText("friend@example.org");
        learn.findViewById(R.id.submitButton).performClick();
        assertEquals("[friend@example.org]", server.getSubmittedEmails().toString());
        assertEquals("Email address submitted successfully", ShadowToast.getTextOfLatestToast());
    }

    /** Learn more and back pause and resume the login screen; it must still hear the login's answer. */
    @Test
    public void signInAfterLearnMoreAndBackOpensTheOverview() throws Exception {
        // Controllers are used instead of open() so each lifecycle step can be driven in the order
        // Android uses when one screen covers another and back returns to it.
        ActivityController<MintLoginActivity> screen = Robolectric.buildActivity(MintLoginActivity.class,
                new Intent()).setup();
        MintLoginActivity login = screen.get();
        login.findViewById(R.id.learnMore).performClick();
        ActivityController<MintLearnAboutMintActivity> learn = Robolectric.buildActivity(
                MintLearnAboutMintActivity.class, shadowOf(login).getNextStartedActivity()).create().start();
        // The covering screen is started before the login screen stops; on back, the login screen
        // resumes before the covering one stops and is destroyed.
        screen.pause().stop();
        learn.resume().pause();
        screen.restart().start().resume();
        learn.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) login.findViewById(R.id.username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(follow(login) instanceof MintOverviewActivity);
    }

    /** The overview is left for another screen and come back to before the refresh. */
    @Test
    public void refreshAccountsRedrawsAScreenComeBackToAndSaysWhenUpdated() throws Exception {
        signIn();
        ActivityController<MintOverviewActivity> screen = Robolectric.buildActivity(MintOverviewActivity.class,
                new Intent()).setup();
        MintOverviewActivity overview = screen.get();
        ActivityController<MintSettingsActivity> settings = Robolectric.buildActivity(MintSettingsActivity.class,
                new Intent()).create().start();
        screen.pause().stop();
        settings.resume();
        settings.pause().stop().destroy();
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ((TextView) overview.findViewById(R.id.overviewAccountsCash)).setText("");
        overview.onOptionsItemSelected(new RoboMenuItem(MintActivityMethods.REFRESH_ACCOUNTS));
        assertTrue(RobolectricHost.await(() -> text(overview, R.id.statusBarText).startsWith("Last updated: "), WAIT));
        assertEquals("$10,570", text(overview, R.id.overviewAccountsCash));

        server.stop();
        overview.onOptionsItemSelected(new RoboMenuItem(MintActivityMethods.REFRESH_ACCOUNTS));
        assertTrue(RobolectricHost.await(() -> app.getString(R.string.no_connection_detected)
                .equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    @Test
    public void logoutFromSettingsClearsEverythingAndShowsTheLoginScreen() throws Exception {
        signIn();
        // The token and user id are read before logout clears them, so the server can be asked
        // about the old session afterwards.
        String token = MintSharedPreferences.getToken(app);
        String userId = String.valueOf(MintSharedPreferences.getUserId(app));
        MintSettingsActivity settings = open(MintSettingsActivity.class, new Intent());
        Preference logout = settings.findPreference("logout_preferenceKey");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls until the server rejects the old token, which shows logout reached it; the local
        // checks that follow then expect no databases, no token and the login screen started.
        assertTrue(RobolectricHost.await(() -> serverAnswer(userId, token).contains("TOKEN_INVALID"), WAIT));
        assertFalse(UserService.isLoggedIn(app));
        assertEquals(0, app.databaseList().length);
        assertNull(MintSharedPreferences.getToken(app));
        assertTrue(settings.isFinishing());
        assertTrue(follow(settings) instanceof MintLoginActivity);
    }

    @Test
    public void aChangedTokenFinishesOpenScreens() {
        signIn();
        ActivityController<MintOverviewActivity> screen = Robolectric.buildActivity(MintOverviewActivity.class,
                new Intent()).setup();
        // The token changes while the overview is paused, so resume is where the screen must
        // notice the mismatch and finish.
        screen.pause();
        MintSharedPreferences.setToken(app, "another");
        screen.resume();
        assertTrue(screen.get().isFinishing());
    }

    /**
     * Any exception, including the one getInputStream throws for an error status, is returned as
     * its text, so a polled condition evaluates to false instead of throwing.
     */
    private String serverAnswer(String userId, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort()
                    + "/mobileData.xevent?dataType=all&userid=" + userId + "&token=" + token).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return e.toString();
        }
    }
}
