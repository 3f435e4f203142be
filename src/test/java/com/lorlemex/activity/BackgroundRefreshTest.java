/*
 * Checks the background refresh cycle under Robolectric. Setting up MintOverviewActivity leaves an
 * alarm in the shadow AlarmManager. Firing that alarm's PendingIntent starts MintAlarmService,
 * which stops itself after moving the stored last-update date forward. A second test ties the
 * alarm to the login state: it is gone after a local logout and back after signing in again. A
 * third sends an explicit broadcast to MintReceiver and expects it to start MintOverviewActivity
 * as a new task.
 */
package com.lorlemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.lorlemex.AppTestCase;
import com.lorlemex.broadcast.receiver.MintReceiver;
import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintSharedPreferences;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The refresh alarm the overview schedules, and the receiver that reopens the current screen. */
public class BackgroundRefreshTest extends AppTestCase {

    /**
     * Reads through the shadow on every call, so each assertion sees the alarms scheduled up to
     * that moment.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    @Test
    public void theOverviewsAlarmStartsMintAlarmServiceWhichDownloadsAndStops() throws Exception {
        signIn();
        Robolectric.buildActivity(MintOverviewActivity.class).setup();
        // Clears services started during setup, so getNextStartedService below returns the one the
        // alarm starts, not an earlier one.
        shadowOf(app).clearStartedServices();
        // 86400000 ms is 24 hours, so the stored date is a day old and any fresh download must
        // leave a later date.
        Date old = new Date(System.currentTimeMillis() - 86400000L);
        MintSharedPreferences.setLastUpdateDate(app, old);

        // getNextScheduledAlarm takes the alarm off the shadow queue, and send() fires its
        // PendingIntent, which is expected to start a service.
        alarms().getNextScheduledAlarm().operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MintAlarmService.class.getName(), started.getComponent().getClassName());
        // Only create() is run, so the service must do its download and call stopSelf from there;
        // await polls for up to 10000 ms.
        MintAlarmService service = Robolectric.buildService(MintAlarmService.class, started).create().get();
        assertTrue(RobolectricHost.await(() -> shadowOf(service).isStoppedBySelf(), 10000));
        assertTrue(MintSharedPreferences.getLastUpdateDate(app).after(old));
    }

    @Test
    public void afterALogoutAndALoginTheAlarmIsScheduledAgain() {
        signIn();
        Robolectric.buildActivity(MintOverviewActivity.class).setup();
        UserService.logoutUserLocally(app);
        // peek leaves the queue untouched, and null here means the logout cancelled the alarm.
        assertNull(alarms().peekNextScheduledAlarm());

        signIn();
        Robolectric.buildActivity(MintOverviewActivity.class).setup();
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aBroadcastToMintReceiverReopensTheCurrentScreen() {
        signIn();
        Robolectric.buildActivity(MintOverviewActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent().setClass(app, MintReceiver.class));
        // Polls up to 5000 ms for a recorded activity start; the assertions below read whatever
        // was recorded by then.
        RobolectricHost.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MintOverviewActivity.class.getName(), reopened.getComponent().getClassName());
        // The start comes from a receiver rather than an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
