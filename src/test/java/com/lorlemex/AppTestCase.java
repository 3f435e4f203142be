package com.lorlemex;

import android.app.Application;

import com.lorlemex.host.RobolectricHost;
import com.lorlemex.service.UserService;
import com.lorlemex.service.WebService;
import com.lorlemex.util.MintSharedPreferences;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Each test runs as a fresh start of the app: the stand-in server with its seed data, MintService
 * bound as the system would, and the process-wide singletons of the last test dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "secret1";

    protected StandInServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // JUnit runs this superclass @Before before any subclass @Before, so an override of
        // serverOptions cannot rely on fields that the subclass sets up there.
        server = RobolectricHost.startServer(serverOptions());
        RobolectricHost.bindMintService();
    }

    /** Signs in and downloads the data, by the calls MintService's login task makes. */
    protected void signIn() {
        UserService.registerLoginAndRefreshUser(app, EMAIL, PASSWORD);
        // Reads back the user id stored by the login call above, so this call has to come after
        // it.
        WebService.refreshUserData(app, null, MintSharedPreferences.getUserId(app), "login", true);
    }

    /**
     * Subclasses override this to pass extra server options, such as a different seed file; the
     * default passes none.
     */
    protected String[] serverOptions() {
        return new String[0];
    }

    @After
    public void endProcess() throws Exception {
        server.stop();
        // Read reflectively and closed only when a test created it.
        Object db = get("com.lorlemex.db.MintDBAdaptor", "_instance");
        if (db != null) {
            ((com.lorlemex.db.MintDBAdaptor) db).close();
        }
        // Each pair is a class name and the name of one of its static fields, which is set back to
        // null; a renamed class or field throws here and fails the teardown.
        for (String[] field : new String[][] {
                {"com.lorlemex.activity.base.MintBinderDelegate$ServiceConnectionWrapper", "mInstance"},
                {"com.lorlemex.activity.base.MintBaseActivity$progressWrapper", "mInstance"},
                {"com.lorlemex.util.AdviceCollection", "mInstance"},
                {"com.lorlemex.service.UserService$AlarmWrapper", "mInstance"},
                {"com.lorlemex.observable.TransactionObservable", "instance"},
                {"com.lorlemex.activity.MintGlobalVariables", "CURRENT_ACTIVITY"}}) {
            set(field[0], field[1], null);
        }
        // Passing the Boolean false works because Field.set unboxes it for a primitive boolean
        // field.
        for (String name : new String[] {"updateShown", "forceUpdate", "updateIsObsolete", "passcodeUnlocked"}) {
            set("com.lorlemex.activity.base.MintBinderDelegate", name, false);
        }
        set("com.lorlemex.activity.MintLoginActivity", "shouldCheckForUpdate", false);
    }

    /**
     * getDeclaredField finds only fields declared by that class, not inherited ones; setAccessible
     * allows private statics to be read and written.
     */
    private static Field field(String type, String name) throws Exception {
        Field f = Class.forName(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String type, String name) throws Exception {
        // The null receiver is valid only because these fields are static.
        return field(type, name).get(null);
    }

    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
