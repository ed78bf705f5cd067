/*
 * Robolectric tests of registration, profile editing, password reset and the user screen. They use
 * AccountScreens' helpers for starting screens, typing and reading message boxes, and they check
 * results both on screen and in the server state. Avatar picking works end to end: a temporary PNG
 * is written, GalleryProvider is registered to answer the media query with that file's path, and a
 * pick result is handed back to the screen. The profile test saves once online and then again
 * after closing the binary port, to check the failure message and that the session data stays
 * unchanged.
 */
package com.ralnorex.BazarKG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.utils.AppSessionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.server.BazarState;

/** Registration, profile edit, password reset and the user screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AccountScreens {

    /** Stands in for the gallery's media provider: every image Uri resolves to one file. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static, so the value set in pickAvatar reaches the provider instance Robolectric
         * creates. It must be set before the screen queries the provider.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the Uri, the selection and the order, and returns one row holding the file
            // path. MatrixCursor.addRow rejects a row whose length differs from the column count,
            // so the caller must ask for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded, so Robolectric can register it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a 60x30 PNG in the gallery and returns the bitmap the screen shows. */
    private static Bitmap pickAvatar(RegisterActivity screen) throws IOException {
        screen.findViewById(R.id.r_ivAvatar).performClick();
        Intent pick = TestSupport.waitForStarted(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A temporary file deleted when the JVM exits holds the image the gallery will return.
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        GalleryProvider.path = png.getPath();
        // Registers the provider under the authority "media" so that the screen's query for the
        // picked Uri reaches GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        // Appends an id to the pick intent's data Uri. Any id works because the query ignores the
        // Uri.
        Uri picked = Uri.withAppendedPath(pick.getData(), "7");
        // Hands the result back to the screen as if the gallery had returned RESULT_OK with the
        // picked Uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.r_ivAvatar)).getDrawable()).getBitmap();
        // A width of 60 matches the PNG, so the screen shows the bitmap at the file's size.
        assertEquals(60, shown.getWidth());
        return shown;
    }

    private RegisterActivity openRegister() {
        // Registration is reached the way a user reaches it: from the login screen's register
        // link.
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        login.findViewById(R.id.tvRegister).performClick();
        return start(RegisterActivity.class, TestSupport.waitForStarted(login));
    }

    /**
     * Sets all four fields each time, so a case never inherits a value typed in an earlier case.
     */
    private static void fill(RegisterActivity screen, String name, String mail, String password, String repeat) {
        type(screen, R.id.r_etName, name);
        type(screen, R.id.r_etEmail, mail);
        type(screen, R.id.r_etPassword, password);
        type(screen, R.id.r_etPasswordRepeat, repeat);
    }

    @Test
    public void registrationRulesShowTheirMessages() {
        RegisterActivity register = openRegister();
        String[][] cases = {
                {"", "a@b.kg", "secret1", "secret1", "Укажите имя"},
                {"Ай бек", "a@b.kg", "secret1", "secret1", "Имя содержит недопустимые символы"},
                {"Айбек", "", "secret1", "secret1", "Укажите электронную почту"},
                {"Айбек", "a@b", "secret1", "secret1", "Электронная почта имеет не верный формат или содержит недопустимые символы"},
                {"Айбек", "a@b.kg", "", "", "Укажите пароль"},
                {"Айбек", "a@b.kg", "пароль", "пароль", "Пароль содержит недопустимые символы"},
                {"Айбек", "a@b.kg", "12345", "12345", "Длина пароля должна быть не менее шести символов"},
                {"Айбек", "a@b.kg", "secret1", "secret2", "Пароли не совпадают"},
        };
        // All cases share one screen. Each case breaks exactly one rule: for example "12345" has
        // five characters and fails the six-character minimum, and "secret1" against "secret2"
        // fails only the match check.
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], messageAfter(() -> register.findViewById(R.id.r_bRegister).performClick()));
        }
    }

    @Test
    public void registrationWithAvatarOpensTheLoginScreenWithTheMailThenTheMailIsTaken() throws IOException {
        String mail = freshMail();
        RegisterActivity register = openRegister();
        pickAvatar(register);
        fill(register, "Айгуль", mail, "secret1", "secret1");
        register.findViewById(R.id.r_bRegister).performClick();

        Intent next = TestSupport.waitForStarted(register);
        assertEquals("Регистрация прошла успешно", ShadowToast.getTextOfLatestToast());
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        // The login screen that opens next must already hold the new mail.
        assertEquals(mail, TestSupport.text(start(AuthorizationActivity.class, next), R.id.etEmail));
        BazarState.Account account = state.byToken(state.login(mail, "secret1"));
        assertEquals("Айгуль", account.name);
        // The account's avatar is passed as the assertion message, so a failure shows the stored
        // value.
        assertTrue(account.avatar, account.avatar.endsWith(".png"));
        // The fields still hold the same mail, so clicking register again must be refused because
        // the mail is taken.
        assertEquals("Во время регистрации произошла ошибка. Пользователь с такой почтой уже существует",
                messageAfter(() -> register.findViewById(R.id.r_bRegister).performClick()));
    }

    @Test
    public void profileEditSavesNameAndAvatarShownOnTheUserScreenAndSaysWhenItCannot() throws IOException {
        String mail = freshMail();
        logIn("Айбек", mail);
        Intent userIntent = userScreenIntent();
        UserScreenActivity user = start(UserScreenActivity.class, userIntent);
        assertEquals("Айбек", TestSupport.text(user, R.id.us_tvUserName));
        user.findViewById(R.id.us_ivSettings).performClick();
        RegisterActivity edit = start(RegisterActivity.class, TestSupport.waitForStarted(user));
        // Settings opens the same RegisterActivity with the signed-in mail filled in.
        assertEquals(mail, TestSupport.text(edit, R.id.r_etEmail));

        Bitmap avatar = pickAvatar(edit);
        type(edit, R.id.r_etName, "Нурбек");
        assertEquals("Данные профиля сохранены", messageAfter(() -> edit.findViewById(R.id.r_bRegister).performClick()));

        String token = AppSessionHolder.getInstance(app).getUserToken();
        assertEquals("Нурбек", state.byToken(token).name);
        assertTrue(state.byToken(token).avatar.endsWith(".png"));
        // Logging in with the old password still works, which shows the profile save did not
        // change the password.
        assertNotNull("password kept", state.login(mail, "secret1"));
        UserScreenActivity again = start(UserScreenActivity.class, userIntent);
        assertEquals("Нурбек", TestSupport.text(again, R.id.us_tvUserName));
        // assertSame requires the very Bitmap object shown after picking, not a copy decoded
        // again.
        assertSame(avatar, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.us_ivMorda)).getDrawable()).getBitmap());

        // With the binary port closed, the next save must fail with a message, and the session
        // must keep the name from the last successful save.
        closeBinaryPort();
        type(edit, R.id.r_etName, "Айбек");
        assertEquals("Не удалось сохранить данные профиля",
                messageAfter(() -> edit.findViewById(R.id.r_bRegister).performClick()));
        assertProgressClosed();
        assertEquals("Нурбек", AppSessionHolder.getInstance(app).getUserData().getName());
    }

    @Test
    public void passwordResetAnswersKnownAndUnknownMail() {
        String mail = freshMail();
        // The account is registered directly in the server state; this test only exercises the
        // reset screen.
        state.register("Айбек", mail, "secret1", null);
        AuthorizationActivity login = start(AuthorizationActivity.class, loginIntent());
        login.findViewById(R.id.tvLostPassword).performClick();
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, TestSupport.waitForStarted(login));

        type(reset, R.id.rp_etEmail, mail);
        assertEquals("Новый пароль отправлен на вашу почту", messageAfter(() -> reset.findViewById(R.id.rp_bReset).performClick()));
        // After a reset the old password no longer logs in.
        assertNull(state.login(mail, "secret1"));
        type(reset, R.id.rp_etEmail, freshMail());
        assertEquals("Пользователь с такой почтой не найден", messageAfter(() -> reset.findViewById(R.id.rp_bReset).performClick()));
        assertProgressClosed();
    }

    @Test
    public void userScreenShowsTheAvatarPlaceholderExitSignsOutAndInfoOpensAbout() {
        String mail = freshMail();
        logIn("Айбек", mail);
        OrganizationListActivity list = openList();
        list.findViewById(R.id.g_bGoUserPage).performClick();
        UserScreenActivity user = start(UserScreenActivity.class, TestSupport.waitForStarted(list));
        // A user with no avatar gets a background on the avatar view.
        assertNotNull(user.findViewById(R.id.us_ivMorda).getBackground());
        user.findViewById(R.id.us_ivInfo).performClick();
        Intent about = TestSupport.waitForStarted(user);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertFalse(start(AboutActivity.class, about).isFinishing());

        // Connects first, so the later isConnected check shows that exit disconnected the client.
        NetworkController.connect();
        TestSupport.waitFor(NetworkController::isConnected);
        user.findViewById(R.id.us_ivExit).performClick();
        SharedPreferences saved = app.getSharedPreferences("shared", 0);
        // Exit must clear the "Entered" flag and the saved password in the "shared" preferences.
        assertFalse(saved.getBoolean("Entered", true));
        assertEquals("", saved.getString("password", null));
        assertFalse(NetworkController.isConnected());
        Intent next = TestSupport.waitForStarted(user);
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(user.isFinishing());
        // The list opened before signing out must now send the user to the login screen.
        list.findViewById(R.id.g_bGoUserPage).performClick();
        assertEquals(AuthorizationActivity.class.getName(), TestSupport.waitForStarted(list).getComponent().getClassName());

        setUp(); // the app started again
        OrganizationListActivity restarted = openList();
        restarted.findViewById(R.id.g_bGoUserPage).performClick();
        assertEquals(AuthorizationActivity.class.getName(), TestSupport.waitForStarted(restarted).getComponent().getClassName());
    }
}
