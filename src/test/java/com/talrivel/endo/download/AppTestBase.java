/*
 * Shared setup for the Robolectric tests. One local HTTP server serving stubs/data runs for each
 * test class. Before every test, the static URLs of ConfigFetchTask and SearchTask are pointed at
 * that server and the cached config is cleared, because these statics outlive a test and a test
 * may change them. startMainActivity launches the app and discards the activities it starts on its
 * own.
 */
package com.talrivel.endo.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talrivel.endo.download.tasks.ConfigFetchTask;
import com.talrivel.endo.download.tasks.SearchTask;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import standin.StandInServer;

/** The stand-in server up for a test class, the config read afresh, and MainActivity started as the launcher does. */
public abstract class AppTestBase {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is fixed, so a second start while one server runs would fail to bind.
        server = StandInServer.start(Path.of("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) closes at once without waiting for open exchanges, which frees the port for the
        // next class.
        server.stop(0);
    }

    @Before
    public void resetConfig() {
        ConfigFetchTask.configUrl = "http://localhost:" + StandInServer.PORT + "/config";
        ConfigFetchTask.configJson = "";
        SearchTask.searchUrl = "http://localhost:" + StandInServer.PORT + "/search?q=";
    }

    static MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what start-up posted to the main looper before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one started intent, so the empty loop stops once none is left, and a
        // later getNextStartedActivity sees only what the test itself triggers.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests
        }
        return activity;
    }
}
