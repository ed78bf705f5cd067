package com.ralnorex.BazarKG;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnorex.BazarKG.custom.LoadingDialog;
import com.ralnorex.bazar.client.networking.ClientWorker;
import com.ralnorex.bazar.client.networking.NetworkController;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;

import stubs.server.BazarState;

/** What the account screens' tests share: a fresh app, a logged-in user, the screens as the app opens them. */
abstract class AccountScreens {

    Application app;
    BazarState state;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        state = TestSupport.servers();
        AuthorizationActivity.userDisconnect = false;
        // a late disconnect of the last test's connection would clear the next worker
        TestSupport.waitFor(() -> ClientWorker.instance == null);
    }

    static String freshMail() {
        return "u" + UUID.randomUUID() + "@example.kg";
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launcher, first category, its list screen. */
    OrganizationListActivity openList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CategoryListActivity categories = start(CategoryListActivity.class, launch);
        LinearLayout rows = categories.findViewById(R.id.ac_llButtons);
        ((LinearLayout) rows.getChildAt(0)).getChildAt(0).performClick();
        return start(OrganizationListActivity.class, TestSupport.waitForStarted(categories));
    }

    /** Runs the action and returns the message of the message box it shows. */
    static String messageAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return TestSupport.waitForMessage();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Points the app at a port nobody listens on. */
    static void closeBinaryPort() throws IOException {
        NetworkController.disconnect();
        try (ServerSocket free = new ServerSocket(0)) {
            NetworkController.setPort(free.getLocalPort());
        }
    }

    static void assertProgressClosed() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof LoadingDialog && dialog.isShowing());
        }
    }

    /** The intent the header's user button makes without a token. */
    Intent loginIntent() {
        return new Intent(app, AuthorizationActivity.class);
    }

    /** Password login through the login screen, as the header's user button starts it. */
    void logIn(String name, String mail) {
        state.register(name, mail, "secret1", null);
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        type(login, R.id.etEmail, mail);
        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.bLogin).performClick();
        TestSupport.waitFor(login::isFinishing);
    }

    /** The header's user button with a token. */
    Intent userScreenIntent() {
        OrganizationListActivity list = openList();
        list.findViewById(R.id.g_bGoUserPage).performClick();
        return TestSupport.waitForStarted(list);
    }
}
