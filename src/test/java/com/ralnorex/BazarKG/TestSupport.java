package com.ralnorex.BazarKG;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnorex.bazar.client.networking.ClientWorker;
import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.LocationController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.BazarState;
import stubs.server.StubServers;

/**
 * Starts the stand-in servers once per JVM and resets the app's static state, which outlives
 * Robolectric's per-test reset.
 */
public final class TestSupport {

    public static final int HTTP_PORT = Integer.getInteger("bazar.http.port", 5000);
    public static final int BINARY_PORT = Integer.getInteger("bazar.binary.port", 55777);

    private TestSupport() {
    }

    public static BazarState servers() {
        try {
            return StubServers.startOnce(new File("stubs/data"), HTTP_PORT, BINARY_PORT);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh app: servers up, no session, no database helper, no location listeners left. */
    public static Application freshApp() {
        BazarState state = servers();
        OpenHelperManager.setHelper(null);
        LocationController.instance = null;
        ClientWorker.connectionEvent = null;
        NetworkController.disconnect();
        NetworkController.setIpAddress("127.0.0.1");
        NetworkController.setPort(BINARY_PORT);
        Application app = RuntimeEnvironment.getApplication();
        AppSessionHolder.createInstance(app);
        return app;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a message box and returns its message text. */
    public static String waitForMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent waitForStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
