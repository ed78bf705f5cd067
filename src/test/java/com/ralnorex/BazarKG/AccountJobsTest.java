/*
 * Robolectric tests that drive the login screen through the app's real activities, checking the
 * session against the state fixture inherited from AccountScreens. They cover a wrong and then a
 * right password reached from the rate button, auto-login governed by the Entered flag, social
 * login for three networks plus a lost-server case, Twitter's PIN page fed through the WebView's
 * JavaScript bridge, the menu that edits the server IP, and the reopening of the screen after a
 * dropped connection. Robolectric does not launch started activities, so each test starts the
 * recorded intents itself and passes results back with receiveResult or callOnActivityResult.
 * Assertions read the shared AppSessionHolder singleton and SharedPreferences written by the login
 * flow.
 */
package com.ralnorex.BazarKG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnorex.bazar.client.networking.ClientWorker;
import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.utils.AppSessionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

/** The login screen's jobs: password login, auto-login, social login, server IP, lost connection. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountScreens {

    @Test
    public void passwordLoginAskedByTheRateShowsRefusalThenReturnsOkWithTokenAndUser() {
        String mail = freshMail();
        state.register("Айбек", mail, "secret1", null);
        OrganizationListActivity list = openList();
        ListView rows = list.findViewById(R.id.fcl_lvList);
        // performItemClick needs a row view, so one is built from the adapter for position 0. The
        // click starts the details screen that waitForStarted returns.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        OrganizationDetailsActivity details = start(OrganizationDetailsActivity.class, TestSupport.waitForStarted(list));
        // Rating while logged out starts the login screen for a result, which the test captures
        // and starts itself.
        details.findViewById(R.id.cd_llRate).performClick();
        IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
        AuthorizationActivity login = start(AuthorizationActivity.class, asked.intent);

        type(login, R.id.etEmail, mail);
        type(login, R.id.etPassword, "wrong1");
        // A wrong password must show this message and leave the session token empty.
        assertEquals("Во время авторизация произошла ошибка. Неверная почта или пароль",
                messageAfter(() -> login.findViewById(R.id.bLogin).performClick()));
        assertEquals("", AppSessionHolder.getInstance(app).getUserToken());
        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.bLogin).performClick();
        // A correct password makes the screen finish itself with RESULT_OK and a greeting toast.
        // The token is held in the session and saved under userToken in the pref preferences.
        TestSupport.waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Вы вошли как Айбек", ShadowToast.getTextOfLatestToast());
        AppSessionHolder session = AppSessionHolder.getInstance(app);
        assertEquals(mail, state.byToken(session.getUserToken()).mail);
        assertEquals("Айбек", session.getUserData().getName());
        assertEquals(session.getUserToken(), app.getSharedPreferences("pref", 0).getString("userToken", ""));
        // Handing the login result back to the details screen must make it go on to the rate
        // screen the user first asked for.
        shadowOf(details).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(RateCommentActivity.class.getName(),
                shadowOf(details).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void autoLoginWithTheSavedLoginRunsOnlyWhenEnteredIsSet() {
        String mail = freshMail();
        logIn("Айбек", mail);
        String first = AppSessionHolder.getInstance(app).getUserToken();
        // With a saved login the screen signs in by itself and finishes. The token differs from
        // the first one, so a new login is made rather than the old token reused.
        AuthorizationActivity auto = start(AuthorizationActivity.class, loginIntent());
        TestSupport.waitFor(auto::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auto).getResultCode());
        assertEquals(mail, state.byToken(AppSessionHolder.getInstance(app).getUserToken()).mail);
        assertNotEquals(first, AppSessionHolder.getInstance(app).getUserToken());

        // commit writes synchronously, so the flag is already false before the next screen starts.
        app.getSharedPreferences("shared", 0).edit().putBoolean("Entered", false).commit();
        AuthorizationActivity idle = start(AuthorizationActivity.class, loginIntent());
        // Two seconds of idle main looper leave room for any auto-login. The screen must then stay
        // open with the saved mail filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mail, TestSupport.text(idle, R.id.etEmail));
        assertEquals("Пароль", TestSupport.text(idle, R.id.etPassword));
        assertFalse(idle.isFinishing());
    }

    /** Taps the icon, runs the social login screen it starts and hands its result back. */
    private AuthorizationActivity socialLogin(int icon) {
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        login.findViewById(icon).performClick();
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        ExternalAuthorizationActivity external = start(ExternalAuthorizationActivity.class, asked.intent);
        // The external screen finishes without user input. Its result is forwarded only after
        // that, so the code and intent are final.
        TestSupport.waitFor(external::isFinishing);
        shadowOf(login).receiveResult(asked.intent, shadowOf(external).getResultCode(), shadowOf(external).getResultIntent());
        return login;
    }

    @Test
    public void socialLoginThroughOkVkAndFacebookHoldsTokenAndUserOrSaysTheServerIsGone() throws IOException {
        int[] icons = {R.id.ivOk, R.id.ivVk, R.id.ivFb};
        String[] names = {"Local OK", "Local VK", "Local Facebook"};
        // Each network's login must yield a saved token and a user whose name, in the fixture and
        // in the session, is that network's fixed name.
        for (int i = 0; i < icons.length; i++) {
            AuthorizationActivity login = socialLogin(icons[i]);
            TestSupport.waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            AppSessionHolder session = AppSessionHolder.getInstance(app);
            assertEquals(names[i], state.byToken(session.getUserToken()).name);
            assertEquals(names[i], session.getUserData().getName());
            assertEquals(session.getUserToken(), app.getSharedPreferences("pref", 0).getString("userToken", ""));
        }

        // With the binary port closed, the same OK login must show the no-server message, close
        // the progress dialog and leave the screen open. This runs after the loop, so the loop
        // still has a server.
        closeBinaryPort();
        AuthorizationActivity cut = socialLogin(R.id.ivOk);
        assertEquals("Нет соединения с сервером", TestSupport.waitForMessage());
        assertProgressClosed();
        assertFalse(cut.isFinishing());
    }

    @Test
    public void twitterLoginReadsThePinFromTheAuthorizationPage() throws Exception {
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        login.findViewById(R.id.ivTwit).performClick();
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        ExternalAuthorizationActivity external = start(ExternalAuthorizationActivity.class, asked.intent);
        // The external screen opens the PIN page asynchronously, so the test waits for that
        // request before taking it.
        TestSupport.waitFor(() -> shadowOf(external).peekNextStartedActivityForResult() != null);
        IntentForResult pinAsked = shadowOf(external).getNextStartedActivityForResult();
        ExternalAuthorizationActivity page = start(ExternalAuthorizationActivity.class, pinAsked.intent);

        // The shadow WebView loads nothing, so the test downloads the authorization page itself
        // and hands the HTML to the bridge as the page's script would.
        URL pinPage = new URL(pinAsked.intent.getStringExtra("authorization_url"));
        String html = new String(pinPage.openStream().readAllBytes(), StandardCharsets.UTF_8);
        // A page that ends with its code box: the code is read up to the page's end.
        html = html.substring(0, html.indexOf("</kbd>") + "</kbd>".length());
        // The page's script reaches only the bridge's methods that a device's WebView exposes.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("HtmlViewer");
        Method showHtml = bridge.getClass().getMethod("showHTML", String.class);
        assertTrue(showHtml.isAnnotationPresent(JavascriptInterface.class));
        // Given the page, the bridge must read the PIN and finish the page screen before the call
        // returns.
        showHtml.invoke(bridge, html);
        assertTrue(page.isFinishing());
        // The PIN result goes to the external screen, which then finishes with its own result for
        // the login screen.
        shadowOf(external).receiveResult(pinAsked.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        TestSupport.waitFor(external::isFinishing);
        // both requests have the same intent, which receiveResult maps to the later request code only
        shadowOf(login).callOnActivityResult(asked.requestCode, shadowOf(external).getResultCode(), shadowOf(external).getResultIntent());
        TestSupport.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        AppSessionHolder session = AppSessionHolder.getInstance(app);
        assertEquals(3, state.byToken(session.getUserToken()).network);
        assertEquals("Bazar User", session.getUserData().getName());
    }

    @Test
    public void loginMenuChangesTheBinaryServersIp() {
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        RoboMenu menu = new RoboMenu(app);
        login.onCreateOptionsMenu(menu);
        assertEquals("Изменить IP", menu.getItem(0).getTitle().toString());
        login.onOptionsItemSelected(menu.getItem(0));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the IP field, prefilled with the current address.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("127.0.0.1", input.getText().toString());
        input.setText("192.0.2.7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the OK button before the new address is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("192.0.2.7", NetworkController.getIpAddress());
    }

    /** Opens the binary connection and drops it, not by the user's exit. */
    private static void dropConnection() {
        NetworkController.connect();
        // connect and disconnect take effect asynchronously, so each step waits for
        // ClientWorker.instance to change.
        TestSupport.waitFor(() -> ClientWorker.instance != null);
        NetworkController.disconnect();
        TestSupport.waitFor(() -> ClientWorker.instance == null);
    }

    @Test
    public void droppedConnectionReopensTheLoginScreenOnlyAfterFiveSeconds() {
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        long created = new Date().getTime();
        // The first drop comes right after the screen opens and must start nothing, even after
        // more than five seconds of real time.
        dropConnection();
        TestSupport.waitFor(() -> new Date().getTime() - created > 5000);
        assertNull(shadowOf(login).peekNextStartedActivity());

        // A drop more than five seconds after the screen opened must start a new login screen,
        // which then asks the user to check the internet connection.
        dropConnection();
        Intent reopened = TestSupport.waitForStarted(login);
        assertEquals(AuthorizationActivity.class.getName(), reopened.getComponent().getClassName());
        start(AuthorizationActivity.class, reopened);
        assertEquals("Проверьте соединение с интернетом", TestSupport.waitForMessage());
    }
}
