/*
 * Static helpers that a test or the start run calls before it drives the app. bindMintService
 * creates MintService through Robolectric and registers that instance's binder for intents with
 * the bind action. startServer starts StandInServer on a fixed port. await pumps the main looper
 * while it polls a condition. The binder has to be registered before the app makes its bind call,
 * or that call does not get this binder.
 */
package com.lorlemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorlemex.service.MintService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Does the host's part that Robolectric leaves out when the app runs here: it creates the bound
 * MintService and hands its binder to the bind that MintBinderDelegate makes by action, as the
 * system would, and it starts the stand-in back-end server on the port the app's settings name.
 */
public final class RobolectricHost {

    /**
     * Must equal the action the app binds with, because the registration below matches the bind
     * intent against this one.
     */
    public static final String BIND_ACTION = "com.lorlemex.service.MintBindService";
    public static final int SERVER_PORT = 18480;

    private RobolectricHost() {
    }

    public static MintService bindMintService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setAction(BIND_ACTION);
        // create() runs the service's onCreate; the same intent is then passed to onBind, so the
        // binder that is handed out belongs to this created instance.
        MintService service = Robolectric.buildService(MintService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MintService.class), service.onBind(intent));
        return service;
    }

    public static StandInServer startServer(String... options) throws Exception {
        return StandInServer.start(SERVER_PORT, options);
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. Each round idles the main looper so posted callbacks
        // run before the check, then sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with false, without a final check.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts; with millis of 0 or less the loop never runs and only this check
        // decides.
        return condition.getAsBoolean();
    }
}
