/*
 * Exercises the passcode flow: setting a code from settings, and changing or disabling it. It also
 * covers the lock screen at app start, after the screen turns off and in front of a link, and the
 * logout after repeated failures. Screens hand over by Intents: each step reads the next one from
 * the shadow of the activity that started it and then builds it, so every flow is a chain of
 * open(next(...)) calls. passcodeOn writes the stored flags directly to skip the setting screens.
 * type fills the four one-digit fields, and each screen is expected to act on the code once all
 * four are filled, with no submit step.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.lorlemex.AppTestCase;
import com.lorlemex.R;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Setting, changing and disabling the passcode, and the passcode screen that guards the app. */
public class PasscodeTest extends AppTestCase {

    /**
     * Message shown in passcodeBottom when a current or unlocking code is wrong.
     */
    private static final String WRONG = "Incorrect passcode. Try again.";

    /** Types the digits into the four passcode fields, one a field, as the keyboard does. */
    private static void type(Activity screen, String code) {
        // code needs at least four characters or substring throws; one character goes to each
        // field, in field order.
        int[] ids = {R.id.passcode01, R.id.passcode02, R.id.passcode03, R.id.passcode04};
        for (int i = 0; i < 4; i++) {
            ((TextView) screen.findViewById(ids[i])).append(code.substring(i, i + 1));
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Checks that the intent names the expected class before building it, so a wrong transition
     * fails here with both names shown.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), screenOf(intent));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private MintSettingsActivity settings() {
        return Robolectric.buildActivity(MintSettingsActivity.class,
                new Intent().setClassName("com.lorlemex", MintConstants.ACTIVITY_SETTINGS_LIST)).setup().get();
    }

    /** Taps a preference on the settings screen and opens the passcode screen it starts. */
    private MintPasscodeSet tap(MintSettingsActivity settings, String key) {
        // SettingsTest.click fails the test if no preference has the key.
        SettingsTest.click(settings, key);
        return open(MintPasscodeSet.class, next(settings));
    }

    private void passcodeOn(String code) {
        signIn();
        MintSharedPreferences.setPasscodeEnabled(app, true);
        // Writes the flags straight to preferences, after signIn, so no setting screen runs.
        MintSharedPreferences.setPasscode(app, code);
    }

    /** Unlocks the app on the passcode screen, as the user does when it starts. */
    private void unlock() {
        // With an empty Intent the right code is expected to lead to the overview; 1234 matches
        // what every caller's passcodeOn stores.
        MintPasscodeLogin ask = Robolectric.buildActivity(MintPasscodeLogin.class, new Intent()).setup().get();
        type(ask, "1234");
        assertEquals(MintOverviewActivity.class.getName(), screenOf(next(ask)));
    }

    @Test
    public void setFromSettingsAsksTwiceAndRefusesADifferentSecondEntry() {
        signIn();
        // Widget access is switched on first, so the last assertion can show that setting a
        // passcode turns it off.
        MintSharedPreferences.setWidgetAccessEnabled(app, true);
        MintPasscodeSet first = tap(settings(), "passcode_enabled_preference");
        assertEquals("Enter a passcode", text(first, R.id.passcodeTop));
        type(first, "1234");
        // The first screen finishes once four digits are in and starts a second MintPasscodeSet
        // for the confirmation.
        assertTrue(first.isFinishing());
        MintPasscodeSet again = open(MintPasscodeSet.class, next(first));
        assertEquals("Re-enter your passcode", text(again, R.id.passcodeTop));

        // 1243 differs from 1234, so nothing is stored and the same screen shows the mismatch
        // message.
        type(again, "1243");
        assertEquals("Passcodes did not match. Try again.", text(again, R.id.passcodeBottom));
        assertFalse(MintSharedPreferences.isPasscodeEnabled(app));
        type(again, "1234");
        assertTrue(again.isFinishing());
        assertTrue(MintSharedPreferences.isPasscodeEnabled(app));
        assertEquals("1234", MintSharedPreferences.getPasscode(app));
        assertFalse("access from outside switched off", MintSharedPreferences.isWidgetAccessEnabled(app));
    }

    @Test
    public void changeAndDisableRefuseAWrongCurrentPasscode() {
        passcodeOn("1234");
        unlock();
        MintSettingsActivity settings = settings();
        MintPasscodeSet current = tap(settings, "passcode_change_preference");
        // Changing first checks the current code: 9999 is refused on the same screen, then 1234
        // moves on to entering and confirming the new code.
        type(current, "9999");
        assertEquals(WRONG, text(current, R.id.passcodeBottom));
        type(current, "1234");
        MintPasscodeSet fresh = open(MintPasscodeSet.class, next(current));
        assertEquals("Enter new passcode", text(fresh, R.id.passcodeTop));
        type(fresh, "5678");
        MintPasscodeSet again = open(MintPasscodeSet.class, next(fresh));
        type(again, "5678");
        assertTrue(again.isFinishing());
        assertEquals("5678", MintSharedPreferences.getPasscode(app));

        // Disabling also asks for the current code. The old 1234 is now wrong, and only 5678
        // switches the passcode off.
        MintPasscodeSet disable = tap(settings, "passcode_enabled_preference");
        type(disable, "1234");
        assertEquals(WRONG, text(disable, R.id.passcodeBottom));
        assertTrue(MintSharedPreferences.isPasscodeEnabled(app));
        type(disable, "5678");
        assertTrue(disable.isFinishing());
        assertFalse(MintSharedPreferences.isPasscodeEnabled(app));
    }

    @Test
    public void appStartAsksForThePasscodeAndTheRightOneOpensTheOverviewOnce() {
        passcodeOn("1234");
        MintLoginActivity start = Robolectric.buildActivity(MintLoginActivity.class).setup().get();
        // With a passcode set, MintLoginActivity is expected to hand over to MintPasscodeLogin
        // rather than to the overview.
        ActivityController<MintPasscodeLogin> ask = Robolectric.buildActivity(MintPasscodeLogin.class, next(start));
        assertEquals(MintPasscodeLogin.class.getName(), screenOf(ask.getIntent()));
        // The extra pause and resume run the lock screen through onResume a second time before any
        // typing.
        ask.setup().pause().resume();
        type(ask.get(), "1234");
        assertEquals(MintOverviewActivity.class.getName(), screenOf(next(ask.get())));
        // Once the first started activity is taken, a second read must be null: one correct entry
        // starts exactly one screen.
        assertNull("the code is checked once", next(ask.get()));
        assertTrue(ask.get().isFinishing());
    }

    @Test
    public void comingBackAfterTheScreenTurnedOffAsksForThePasscode() {
        passcodeOn("1234");
        unlock();
        ActivityController<MintOverviewActivity> overview = Robolectric.buildActivity(MintOverviewActivity.class).setup();
        assertNull("unlocked", next(overview.get()));
        overview.pause();
        // The overview is paused before ACTION_SCREEN_OFF is sent, and the main looper is idled so
        // the broadcast is delivered before resume.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        overview.resume();
        assertEquals(MintPasscodeLogin.class.getName(), screenOf(next(overview.get())));
        // On resume the overview starts the lock screen and finishes itself.
        assertTrue(overview.get().isFinishing());
    }

    @Test
    public void aLinkAsksForThePasscodeThenOpensItsScreen() {
        passcodeOn("1234");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lorlemex.com://settings/"));
        // It finishes in onCreate, so the system never resumes it.
        MintExternalFilterActivity filter = Robolectric.buildActivity(MintExternalFilterActivity.class, link).create().get();
        // The filter sends the link through the lock screen first; after the right code, the
        // settings screen that the link's path names is started.
        MintPasscodeLogin ask = open(MintPasscodeLogin.class, next(filter));
        type(ask, "1234");
        assertEquals(MintSettingsActivity.class.getName(), screenOf(next(ask)));
    }

    @Test
    public void fiveWrongPasscodesLogTheUserOut() {
        passcodeOn("1234");
        ActivityController<MintPasscodeLogin> ask = Robolectric.buildActivity(MintPasscodeLogin.class, new Intent()).setup();
        ask.pause().resume();
        // Four wrong entries leave the user signed in and show WRONG each time; the fifth logs out
        // and starts MintLoginActivity.
        for (int i = 0; i < 4; i++) {
            type(ask.get(), "4321");
            assertEquals(WRONG, text(ask.get(), R.id.passcodeBottom));
        }
        assertTrue(UserService.isLoggedIn(app));
        type(ask.get(), "4321");
        assertFalse(UserService.isLoggedIn(app));
        assertEquals(MintLoginActivity.class.getName(), screenOf(next(ask.get())));
    }
}
