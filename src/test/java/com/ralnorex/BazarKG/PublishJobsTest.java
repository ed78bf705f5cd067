/*
 * Robolectric tests of the organization details screen: rating, comments, the discount mark, and
 * publishing to social networks from the mark and rate screens. Each test takes an organization
 * from the API that nobody has rated or commented on yet. Because the servers start once per JVM,
 * tests must not reuse an organization another test has rated. Screens are started from the
 * intents their callers record, and results are handed back by hand through returnResult, so the
 * tests control each step of the login, rate and sign-in round trips. Success is read from message
 * boxes, from star bitmaps, and from the server state.
 */
package com.ralnorex.BazarKG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.utils.AppSessionHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.server.BazarState;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/** Rate, comment, discount mark and publishing to the social networks, from the details screen. */
@RunWith(RobolectricTestRunner.class)
public class PublishJobsTest {

    /**
     * The message that every successful publish shows.
     */
    private static final String PUBLISHED = "Запись успешно опубликована";

    private Application app;
    private BazarState state;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        state = TestSupport.servers();
        // These tests open screens without launching CategoryListActivity, so its static
        // image-loader setup is called here.
        CategoryListActivity.initImageLoader(app);
    }

    /** An organization of the API's catalogue that nobody has rated or commented yet, its rating set as the list sets it. */
    private Organization unratedOrganization() throws IOException {
        @SuppressWarnings("unchecked")
        ResponseDto<List<Organization>> response = new Api().doCommand(Api.Command.GET_ORGANIZATIONS, new Params());
        // Takes the first organization with no stars and no comments. Tests that rate one make it
        // ineligible for later tests.
        for (Organization organization : response.getData()) {
            String oid = organization.getOid().getOid();
            if (state.averageStar(oid) == 0 && state.comments(oid).isEmpty()) {
                // Sets rate 0 to match the organization's unrated state, as the doc comment
                // describes.
                organization.setRate(0f);
                return organization;
            }
        }
        throw new AssertionError("no unrated organization left");
    }

    /** The details screen, opened as the organization list opens it. */
    private OrganizationDetailsActivity details(Organization organization) {
        // The organization is passed whole under the "organization" extra.
        Intent intent = new Intent(app, OrganizationDetailsActivity.class).putExtra("organization", organization);
        return Robolectric.buildActivity(OrganizationDetailsActivity.class, intent).setup().get();
    }

    /** A registered stand-in account whose token the session holds, as after a login. */
    private String signIn(String mail) {
        // Registers and logs in through the server state and puts the token in the session, so no
        // login screen is involved.
        state.register("Тест", mail, "secret1", null);
        String token = state.login(mail, "secret1");
        AppSessionHolder.getInstance(app).setUserToken(token);
        return token;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails if the intent targets a different screen than the one the test is about to build.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity started, taken off both of Robolectric's lists of started activities. */
    private static IntentForResult started(Activity activity) {
        // Robolectric records startActivityForResult in both lists. Popping both keeps later
        // getNextStartedActivity or waitForStarted calls from seeing this start again.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void returnResult(Activity caller, IntentForResult started, Activity finished) {
        // Waits until the screen has finished, so its result code and intent are final before they
        // are delivered.
        TestSupport.waitFor(finished::isFinishing);
        // Delivers the finished screen's result code and intent to the caller, using the intent
        // the caller started it with.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static RateCommentActivity rateScreen(OrganizationDetailsActivity details) {
        details.findViewById(R.id.cd_llRate).performClick();
        return start(RateCommentActivity.class, started(details).intent);
    }

    private static MarkedNotifyActivity markScreen(OrganizationDetailsActivity details) {
        details.findViewById(R.id.cd_ivMark).performClick();
        return start(MarkedNotifyActivity.class, started(details).intent);
    }

    private static String stars(Activity activity, int fullStar, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            ImageView star = activity.findViewById(id);
            // Compares pixels with the decoded full-star resource. For example, two full stars
            // followed by one empty star give "**-".
            boolean full = ((BitmapDrawable) star.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(activity.getResources(), fullStar));
            shown.append(full ? '*' : '-');
        }
        return shown.toString();
    }

    private static String detailStars(Activity details) {
        // The details screen uses the large star drawable, and the rate screen the medium one, so
        // each is compared with its own full-star image.
        return stars(details, R.drawable.star_large_full, R.id.cd_ivR1, R.id.cd_ivR2, R.id.cd_ivR3);
    }

    private static String rateStars(Activity rate) {
        return stars(rate, R.drawable.star_medium_full, R.id.rc_ivR1, R.id.rc_ivR2, R.id.rc_ivR3);
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Clicks a share icon and returns the message that follows. */
    private static String publish(Activity screen, int icon) {
        // Clearing the last dialog makes waitForMessage wait for a new message box instead of
        // returning an older one.
        ShadowAlertDialog.reset();
        screen.findViewById(icon).performClick();
        return TestSupport.waitForMessage();
    }

    private static String page(String url) throws IOException {
        // Reads the whole response body as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rateAndCommentAskForLoginThenShowOnTheDetailsAndReachTheServer() throws Exception {
        state.register("Айгуль", "h7-rate@bazar.kg", "secret1", null);
        Organization organization = unratedOrganization();
        String oid = organization.getOid().getOid();
        OrganizationDetailsActivity details = details(organization);

        // Clicking a star with no session opens the login screen for a result.
        details.findViewById(R.id.cd_ivR2).performClick();
        IntentForResult login = started(details);
        AuthorizationActivity auth = start(AuthorizationActivity.class, login.intent);
        setText(auth, R.id.etEmail, "h7-rate@bazar.kg");
        setText(auth, R.id.etPassword, "secret1");
        auth.findViewById(R.id.bLogin).performClick();
        // After the login result arrives, the details screen starts the rate screen on its own.
        returnResult(details, login, auth);

        IntentForResult rateStart = started(details);
        RateCommentActivity rate = start(RateCommentActivity.class, rateStart.intent);
        rate.findViewById(R.id.rc_ivR2).performClick();
        // Checks the show-comment box, so the comment is sent together with the two-star rate.
        rate.findViewById(R.id.rc_cbShowComment).performClick();
        setText(rate, R.id.rc_Comment, "Хорошие цены");
        rate.findViewById(R.id.rc_bSend).performClick();
        returnResult(details, rateStart, rate);

        assertEquals("**-", detailStars(details));
        ListView comments = details.findViewById(R.id.cd_lvComments);
        // The test expects the new comment at adapter position 1.
        View first = comments.getAdapter().getView(1, null, comments);
        assertEquals("Хорошие цены", text(first, R.id.com_tvMessage));
        assertTrue(text(first, R.id.com_tvUserName).startsWith("Айгуль "));

        String token = AppSessionHolder.getInstance(app).getUserToken();
        // Sending happens in the background, so the test waits until the server has both the star
        // and the comment.
        TestSupport.waitFor(() -> state.myStar(oid, token) != null && !state.comments(oid).isEmpty());
        assertEquals(2.0, state.averageStar(oid), 0);
        assertEquals("Хорошие цены", state.comments(oid).get(0).text);
        // The comment must be stored under the oid of the account that logged in.
        assertEquals(state.byToken(token).oid, state.comments(oid).get(0).userOid);
    }

    @Test
    public void rateScreenWantsAStarSendsTheCommentOnlyWhenCheckedAndLocksAnEarlierRate() throws Exception {
        String token = signIn("h7-rules@bazar.kg");
        Organization organization = unratedOrganization();
        String oid = organization.getOid().getOid();

        RateCommentActivity rate = rateScreen(details(organization));
        // Clicking the OK-network icon with no star chosen shows the fill-in message and starts no
        // activity.
        assertEquals("Выберите оценку и заполните все поля", publish(rate, R.id.ivOk));
        assertEquals("Не все поля заполнены", dialogTitle());
        assertNull(shadowOf(rate).getNextStartedActivity());

        rate.findViewById(R.id.rc_ivR2).performClick();
        setText(rate, R.id.rc_Comment, "Не отмечен");
        rate.findViewById(R.id.rc_bSend).performClick();
        Intent result = shadowOf(rate).getResultIntent();
        assertEquals(2, result.getIntExtra("rate", 0));
        // The comment box was left unchecked, so the result carries the rate but no comment text.
        assertFalse(result.hasExtra("commentText"));
        TestSupport.waitFor(() -> state.myStar(oid, token) != null);
        assertTrue(state.comments(oid).isEmpty());

        OrganizationDetailsActivity again = details(organization);
        // A new details screen loads the saved rate, so the test waits until the star drawables
        // show it.
        TestSupport.waitFor(() -> detailStars(again).equals("**-"));
        RateCommentActivity locked = rateScreen(again);
        assertEquals("**-", rateStars(locked));
        locked.findViewById(R.id.rc_ivR3).performClick();
        // Once a rate exists, tapping another star changes nothing, and sending returns no new
        // rate.
        assertEquals("**-", rateStars(locked));
        locked.findViewById(R.id.rc_bSend).performClick();
        assertFalse(shadowOf(locked).getResultIntent().hasExtra("rate"));
        assertEquals(Integer.valueOf(2), state.myStar(oid, token));
    }

    @Test
    public void markAsksForLoginThenShowsTheContainerAndItsDiscount() throws Exception {
        Organization organization = unratedOrganization();
        OrganizationDetailsActivity details = details(organization);

        details.findViewById(R.id.cd_ivMark).performClick();
        IntentForResult login = started(details);
        assertEquals(AuthorizationActivity.class.getName(), login.intent.getComponent().getClassName());
        signIn("h7-mark@bazar.kg");
        // Data is null here; only the OK result code goes back to the details screen.
        shadowOf(details).receiveResult(login.intent, Activity.RESULT_OK, null);

        MarkedNotifyActivity mark = start(MarkedNotifyActivity.class, started(details).intent);
        assertEquals(organization.getName(), TestSupport.text(mark, R.id.tv_mnContainer));
        // The discount text is built from the organization's getDiscont value followed by a
        // percent sign.
        assertEquals("скидку " + organization.getDiscont() + "%", TestSupport.text(mark, R.id.tv_mnDiscont));
    }

    @Test
    public void okVkAndFacebookSignInFromTheMarkThenPostTheRatingDirectly() throws Exception {
        signIn("h7-share@bazar.kg");
        OrganizationDetailsActivity details = details(unratedOrganization());
        MarkedNotifyActivity mark = markScreen(details);
        // Both screens come from one details screen. The rate screen's third star is chosen so it
        // has a rating to post.
        RateCommentActivity rate = rateScreen(details);
        rate.findViewById(R.id.rc_ivR3).performClick();

        for (int icon : new int[] {R.id.ivOk, R.id.ivVk, R.id.ivFb}) {
            // The icon's resource name is used as the assertion message, so a failure shows which
            // network it was.
            String network = mark.getResources().getResourceEntryName(icon);
            ShadowAlertDialog.reset();
            mark.findViewById(icon).performClick();
            IntentForResult signIn = started(mark);
            // Each network's sign-in is started with request code 80.
            assertEquals(network, 80, signIn.requestCode);
            ExternalAuthorizationActivity external = start(ExternalAuthorizationActivity.class, signIn.intent);
            returnResult(mark, signIn, external);
            assertEquals(network, Activity.RESULT_OK, shadowOf(external).getResultCode());
            assertEquals(network, PUBLISHED, TestSupport.waitForMessage());

            // After signing in once from the mark screen, the rate screen posts directly and
            // starts no sign-in screen.
            assertEquals(network, PUBLISHED, publish(rate, icon));
            assertNull(network, shadowOf(rate).getNextStartedActivity());
        }
    }

    @Test
    public void twitterSignsInWithThePinPostsTheMarkWithTheContainerNameAndReportsADuplicate() throws Exception {
        signIn("h7-twitter@bazar.kg");
        Organization organization = unratedOrganization();
        OrganizationDetailsActivity details = details(organization);
        MarkedNotifyActivity mark = markScreen(details);

        mark.findViewById(R.id.ivTwit).performClick();
        IntentForResult signIn = started(mark);
        assertEquals(80, signIn.requestCode);
        ExternalAuthorizationActivity external = start(ExternalAuthorizationActivity.class, signIn.intent);
        // For this network, the sign-in screen itself starts another
        // ExternalAuthorizationActivity, which carries the authorization URL.
        IntentForResult pinPage = started(external);
        ExternalAuthorizationActivity web = start(ExternalAuthorizationActivity.class, pinPage.intent);
        // Feeds the fetched page's HTML to the screen's JavaScript interface, as its web view
        // would, so the screen can read the PIN from it.
        web.new MyJavaScriptInterface(web).showHTML(page(pinPage.intent.getStringExtra("authorization_url")));
        returnResult(external, pinPage, web);
        ShadowAlertDialog.reset();
        // Robolectric keys request codes by intent filter, which the two sign-in intents share, so this
        // result goes to the screen with its own request code.
        TestSupport.waitFor(external::isFinishing);
        mark.onActivityResult(signIn.requestCode, shadowOf(external).getResultCode(), shadowOf(external).getResultIntent());
        assertEquals(PUBLISHED, TestSupport.waitForMessage());

        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("test-key", "test-secret");
        RequestToken requestToken = twitter.getOAuthRequestToken();
        // The (?s) flag lets .* cross line breaks, so only the digits inside <code> are kept.
        String pin = page(requestToken.getAuthorizationURL()).replaceAll("(?s).*<code>(\\d+)</code>.*", "$1");
        twitter.getOAuthAccessToken(requestToken, pin);
        try {
            // Posts the exact text the mark should have posted. The test expects this to be
            // rejected with error 187; if it succeeds, the fail call reports that the mark posted
            // different text.
            twitter.updateStatus("Получена скидка в контейнере " + organization.getName() + " с помощью Bazar.KG app.");
            fail("the mark was not posted with the container name");
        } catch (TwitterException e) {
            assertEquals(187, e.getErrorCode());
        }

        // Clicking the icon again starts no sign-in; it tries to post and shows the error message.
        assertEquals("Ошибка, не удалось отправить твит", publish(mark, R.id.ivTwit));
        assertNull(shadowOf(mark).getNextStartedActivity());

        RateCommentActivity rate = rateScreen(details);
        rate.findViewById(R.id.rc_ivR1).performClick();
        // The rate screen's post succeeds with the single star chosen above, and it starts no
        // sign-in screen either.
        assertEquals(PUBLISHED, publish(rate, R.id.ivTwit));
        assertNull(shadowOf(rate).getNextStartedActivity());
    }
}
