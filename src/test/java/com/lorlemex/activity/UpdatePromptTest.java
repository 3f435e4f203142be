/*
 * Checks the update prompts raised when the server reports the app's version as too old. Each test
 * restarts the server with a version cutoff through restartServer, signs in with SignInTest's
 * helpers, and waits for the dialog with prompt(). In the obsolete case the dialog cannot be
 * cancelled or postponed, and its positive button opens the store page. In the deprecated case the
 * dialog appears on the overview screen and can be postponed, and once the version is ignored it
 * is not raised again.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorlemex.AppTestCase;
import com.lorlemex.activity.base.MintBinderDelegate;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintSharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server's OBSOLETE and DEPRECATED answers and the update prompts they raise. */
public class UpdatePromptTest extends AppTestCase {

    /**
     * The running server is stopped before the new one starts, so the new options take effect
     * (these are the same version-cutoff options StandInServer.create accepts). The field is
     * reassigned so later uses of server reach the new instance.
     */
    private void restartServer(String... options) throws Exception {
        server.stop();
        server = RobolectricHost.startServer(options);
    }

    /**
     * The dialog is raised asynchronously, so this waits up to SignInTest.WAIT for the newest
     * alert dialog to carry the update title. A dialog with any other title does not end the wait.
     */
    private static AlertDialog prompt() {
        assertTrue(RobolectricHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "New version available!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()),
                SignInTest.WAIT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void obsoleteVersionBlocksSignInWithAnUpgradeOnlyPrompt() throws Exception {
        restartServer("--obsolete", "1.1.0");
        MintLoginActivity login = SignInTest.typeLogin(EMAIL, PASSWORD);
        AlertDialog dialog = prompt();
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertFalse(UserService.isLoggedIn(app));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login may start other activities first, so started intents are drained until the
        // first ACTION_VIEW one, which must be the store link.
        Intent store = shadowOf(login).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(login).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.lorlemex", store.getDataString());
    }

    @Test
    public void deprecatedVersionOffersTheOptionalPromptOnTheNextScreenUntilIgnored() throws Exception {
        restartServer("--deprecated", "1.1.0");
        Activity overview = SignInTest.follow(SignInTest.typeLogin(EMAIL, PASSWORD));
        assertTrue(overview instanceof MintOverviewActivity);
        AlertDialog dialog = prompt();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString().startsWith("Remind"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1.0", MintSharedPreferences.getIgnoreVersionUpdate(app));
        MintBinderDelegate.forceUpdate = true;
        SignInTest.open(MintOverviewActivity.class, new Intent());
        // This waits a fixed 300 ms on a condition that never holds, to give a prompt time to
        // appear. The latest dialog still being the same object shows that no new prompt was
        // raised.
        RobolectricHost.await(() -> false, 300);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
