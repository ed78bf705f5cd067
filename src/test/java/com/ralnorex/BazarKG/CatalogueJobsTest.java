/*
 * Robolectric tests drive the catalogue screens the way a user reaches them: each test starts from
 * the launcher, taps the first category and builds the organization list from the intent that tap
 * started, then opens details, filter, map, viewer or header targets from the intents the app
 * itself fires. Data comes from the BazarState server state made in setUp, so tests add accounts,
 * stars or comments there before opening a screen. Location fixes go through the shadow
 * LocationManager, with the main looper's clock moved on between fixes. Where the app loads
 * asynchronously, checks poll with TestSupport.waitFor; otherwise they assert directly.
 */
package com.ralnorex.BazarKG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.LocationController;
import com.ralnorex.bazar.client.utils.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.BazarState;

@RunWith(RobolectricTestRunner.class)
/** A tall screen, so that all three rows of the "human" category and the details' first comment are laid out. */
@Config(qualifiers = "h1200dp")
public class CatalogueJobsTest {

    /**
     * Id the server state uses for the organization shown in row 0, as the rating and star asserts
     * on that row show; the sorting test derives the other two ids by swapping its trailing "0001"
     * for "0002" and "0003".
     */
    private static final String O1 = "54a1c2d3e4f5a6b7c8d90001";

    private Application app;
    private BazarState state;
    /**
     * Set by openHumanList and kept so that a test can recreate the list activity in place, as a
     * rotation would.
     */
    private ActivityController<OrganizationListActivity> listController;

    /**
     * Each test gets a new application and a new server state from TestSupport; the helpers below
     * read both fields, so they only work after this has run.
     */
    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        state = TestSupport.servers();
    }

    /** A new account on the stand-in; returns its token. */
    private String signedUp(String name) {
        // nanoTime makes each address distinct, so the repeated sign-ups in the sorting test's
        // loop register separate accounts rather than the same mail again.
        String mail = System.nanoTime() + "@catalogue.kg";
        state.register(name, mail, "secret", null);
        // Logs in with the password just registered, so the returned token belongs to the new
        // account.
        return state.login(mail, "secret");
    }

    /** From the launcher, taps the first category ("human") and opens the list it starts. */
    private OrganizationListActivity openHumanList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CategoryListActivity start = Robolectric.buildActivity(CategoryListActivity.class, launch).setup().get();
        ((LinearLayout) ((LinearLayout) start.findViewById(R.id.ac_llButtons)).getChildAt(0)).getChildAt(0).performClick();
        // The list is built from the intent the category tap actually started, so it receives the
        // same extras the app sends.
        listController = Robolectric.buildActivity(OrganizationListActivity.class, TestSupport.waitForStarted(start)).setup();
        OrganizationListActivity list = listController.get();
        // Waits until three rows are laid out, because later code indexes children 0 to 2 of the
        // list view and would fail on a list that is still loading.
        TestSupport.waitFor(() -> rows(list).getChildCount() == 3);
        return list;
    }

    private static ListView rows(Activity list) {
        return list.findViewById(R.id.fcl_lvList);
    }

    /**
     * Reads a laid-out child, so the row index is a position on screen; it equals the adapter
     * position only while the first row is visible, which the tall screen configuration keeps
     * true.
     */
    private static String rowText(Activity list, int row, int id) {
        return ((TextView) rows(list).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static List<String> listedNames(Activity list) {
        // Reads the adapter instead of the views, so the result reflects the current sort and
        // filter order even for rows not laid out.
        ListAdapter adapter = rows(list).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Organization) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Taps a row of the list and opens the details screen it starts. */
    private static OrganizationDetailsActivity openDetails(OrganizationListActivity list, int row) {
        ListView lv = rows(list);
        // Passes the row as both position and id, and the row's own view, as a real tap on that
        // row would.
        lv.performItemClick(lv.getChildAt(row), row, row);
        return Robolectric.buildActivity(OrganizationDetailsActivity.class, TestSupport.waitForStarted(list)).setup().get();
    }

    /** Fixes of the continuous GPS request come at least its 3 s apart. */
    private static void threeSecondsLater() {
        // Moving the main looper's clock forward lets the next simulated fix pass the request's
        // minimum interval instead of being held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamping both wall-clock and elapsed-realtime times with "now" makes the fix look
        // current to anything that compares its age.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static int resOf(ImageView view) {
        // The shadow bitmap records the drawable resource it was decoded from; the cast throws if
        // the view holds anything but a BitmapDrawable.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** True when the view shows the bitmap that the image loader fetched from this address. */
    private static boolean shows(ImageView view, String url) {
        // Matches by bitmap identity against every cached entry for the address, so a bitmap from
        // another address, or a placeholder, gives false.
        return view.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static List<Overlay> overlays(MapView map) {
        // Copies the overlay manager into a list so overlays can be read by index in the order
        // they were added.
        return new ArrayList<>(map.getOverlayManager());
    }

    @Test
    public void listRowsShowFieldsRatingThumbnailsAndDistanceOnceLocated() {
        // One star of 2 from a new account; other stars may already exist, so the expected text is
        // computed from the server's average rather than fixed.
        state.putStar(O1, signedUp("Оценщик"), 2);
        // Average times 100 over the three-star maximum, truncated: an average of 2.0 gives 200 /
        // 3 = 66.67, cast to 66, so "66%".
        String rating = (int) ((float) state.averageStar(O1) * 100f / 3f) + "%";
        OrganizationListActivity list = openHumanList();

        assertEquals("Мода Стиль", rowText(list, 0, R.id.ci_tvContainer));
        assertEquals("Дордой, проход 3, контейнер 14", rowText(list, 0, R.id.ci_tvGoodCategories));
        assertEquals("Платья, Ткани", rowText(list, 2, R.id.ci_tvGoodCountry));
        assertEquals(R.drawable.m_middle_price, resOf(rows(list).getChildAt(0).findViewById(R.id.ci_ivPricePolicy)));
        assertEquals(R.drawable.m_low_price, resOf(rows(list).getChildAt(1).findViewById(R.id.ci_ivPricePolicy)));
        // Ratings arrive after the rows, so the text is polled before the rating bar is checked
        // against the same average.
        TestSupport.waitFor(() -> rowText(list, 0, R.id.ci_tvRating).equals(rating));
        assertEquals(state.averageStar(O1), ((RatingBar) rows(list).getChildAt(0).findViewById(R.id.ci_rbRatingBar)).getRating(), 0.01);
        // Before any location fix the distance column shows the not-available text.
        assertEquals("н/д", rowText(list, 0, R.id.ci_tvDistance));

        ViewGroup thumbs = rows(list).getChildAt(0).findViewById(R.id.ci_lvThumbs);
        assertEquals(2, thumbs.getChildCount());
        // The second thumbnail is checked against the thumbnail host, not the full-image host used
        // by the viewer.
        TestSupport.waitFor(() -> shows(thumbs.getChildAt(1).findViewById(R.id.it_ivItem), ApiHelper.THUMBS_HOST_URL + "o1b.png"));

        shadowOf(locationManager()).simulateLocation(at(42.9376, 74.6253));
        // Waits on the last row, then reads the other two, which are already filled by then.
        TestSupport.waitFor(() -> rowText(list, 2, R.id.ci_tvDistance).equals(TextUtils.formatDistance(7185)));
        assertEquals(TextUtils.formatDistance(112), rowText(list, 0, R.id.ci_tvDistance));
        assertEquals(TextUtils.formatDistance(145), rowText(list, 1, R.id.ci_tvDistance));
    }

    @Test
    public void laterLocationOverAKilometreAwayRequestsDistancesAgain() {
        OrganizationListActivity list = openHumanList();
        shadowOf(locationManager()).simulateLocation(at(42.9376, 74.6253));
        TestSupport.waitFor(() -> rowText(list, 0, R.id.ci_tvDistance).equals(TextUtils.formatDistance(112)));

        threeSecondsLater();
        // Moves north by 0.004 degrees of latitude, roughly 445 m, which is under a kilometre, so
        // the distances must stay as they were.
        shadowOf(locationManager()).simulateLocation(at(42.9416, 74.6253));
        // Waiting for layout to settle lets any update triggered by the fix show up before the
        // unchanged distance is asserted.
        TestSupport.waitFor(() -> !list.getWindow().getDecorView().isLayoutRequested());
        assertEquals(TextUtils.formatDistance(112), rowText(list, 0, R.id.ci_tvDistance));

        threeSecondsLater();
        // This fix is several kilometres from the first, so the distances are requested again and
        // row 2 becomes the nearest.
        shadowOf(locationManager()).simulateLocation(at(42.8826, 74.5786));
        TestSupport.waitFor(() -> rowText(list, 2, R.id.ci_tvDistance).equals(TextUtils.formatDistance(80)));
        assertEquals(TextUtils.formatDistance(7198), rowText(list, 0, R.id.ci_tvDistance));

        // Turned: only the list on screen is left listening for fixes.
        listController.recreate();
        // After recreation exactly one listener is registered, and it is a fragment still
        // attached; index 1 throwing shows the destroyed instance's listener is gone.
        assertTrue(((Fragment) LocationController.getInstance().getLocationChangeListener(0)).isAdded());
        assertThrows(IndexOutOfBoundsException.class, () -> LocationController.getInstance().getLocationChangeListener(1));
    }

    @Test
    public void headerSearchListsMatchingOrganizationsAndClearingShowsAll() {
        OrganizationListActivity list = openHumanList();
        EditText search = list.findViewById(R.id.g_etSearch);

        // Upper-case input still matches lower-case address text, so the search ignores case; two
        // organizations share this word.
        search.setText("ПРОХОД");
        TestSupport.waitFor(() -> listedNames(list).equals(List.of("Мода Стиль", "Обувь Эконом")));
        // This word matches a third organization only, so the search also covers goods, not just
        // names and addresses.
        search.setText("шарфы");
        TestSupport.waitFor(() -> listedNames(list).equals(List.of("Шёлковый путь")));
        // An empty query brings back all three.
        search.setText("");
        TestSupport.waitFor(() -> listedNames(list).size() == 3);
    }

    @Test
    public void filterScreenDistanceChoiceKeepsNearestWithinRadiusThenUnknownAndPriceAndCountryKeepMatching() {
        OrganizationListActivity list = openHumanList();
        // "Мода Стиль" without coordinates: its distance stays unknown.
        AppSessionHolder.getInstance(app).getOrganizationList().get(0).setLat(null);
        shadowOf(locationManager()).simulateLocation(at(42.9372, 74.6262));
        // Both known distances are polled so the filter below sees them before it sorts.
        TestSupport.waitFor(() -> rowText(list, 1, R.id.ci_tvDistance).equals(TextUtils.formatDistance(59))
                && rowText(list, 2, R.id.ci_tvDistance).equals(TextUtils.formatDistance(7190)));
        list.findViewById(R.id.g_bFilter).performClick();
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();

        Spinner countries = filter.findViewById(R.id.f_sp_Countries);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) {
            shown.add(countries.getItemAtPosition(i));
        }
        // The spinner lists the all-countries entry first, then each country the loaded
        // organizations name.
        assertEquals(List.of("Все страны", "Китай", "Турция", "Узбекистан", "Франция", "Италия"), shown);

        filter.findViewById(R.id.f_bByDistance).performClick();
        DistanceFilterActivity distance = Robolectric.buildActivity(DistanceFilterActivity.class,
                shadowOf(filter).getNextStartedActivity()).setup().get();
        // The first distance choice keeps only organizations within its radius, so the one at 7190
        // m is dropped.
        distance.findViewById(R.id.df_bDist0).performClick();
        distance.findViewById(R.id.df_bSetup).performClick();
        assertTrue(distance.isFinishing());
        filter.findViewById(R.id.f_bSetup).performClick();
        assertTrue(filter.isFinishing());
        // Robolectric does not deliver results between separately built activities, so the
        // filter's result code and intent are handed to the list by hand.
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The kept organization with a known distance comes first, and the one with unknown
        // distance after it.
        assertEquals(List.of("Обувь Эконом", "Мода Стиль"), listedNames(list));

        list.findViewById(R.id.g_bFilter).performClick();
        filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
        filter.findViewById(R.id.f_ibMidPrice).performClick();
        ((Spinner) filter.findViewById(R.id.f_sp_Countries)).setSelection(1);
        filter.findViewById(R.id.f_bSetup).performClick();
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertEquals(List.of("Мода Стиль"), listedNames(list));
    }

    @Test
    public void listSortsByKnownRateAndAppliesCountryAlonePriceAloneAndNoneAfterResult201() {
        // Five raters each outweigh any single star that other tests give these three.
        for (int i = 0; i < 5; i++) {
            state.putStar(O1, signedUp("Оценщик"), 1);
            state.putStar(O1.replace("0001", "0002"), signedUp("Оценщик"), 2);
            state.putStar(O1.replace("0001", "0003"), signedUp("Оценщик"), 3);
        }
        OrganizationListActivity list = openHumanList();
        AppSessionHolder session = AppSessionHolder.getInstance(app);
        // Waits until every organization has a rate that is neither null nor NaN, so the sort
        // below compares only known values.
        TestSupport.waitFor(() -> session.getOrganizationList().stream().noneMatch(o -> o.getRate() == null || o.getRate().isNaN()));
        // Delivering the filter request code, even as cancelled with no data, makes the list
        // reapply sort and session filters; highest rate comes first.
        list.onActivityResult(HeaderFragment.REQUEST_CODE_FILTER, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Шёлковый путь", "Обувь Эконом", "Мода Стиль"), listedNames(list));

        // Country alone narrows the list to the one organization that names it.
        session.setFilterGoodCountry("Италия");
        list.onActivityResult(HeaderFragment.REQUEST_CODE_FILTER, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Шёлковый путь"), listedNames(list));

        // An empty country and price id -1 are the values that switch each filter off, as the last
        // block shows all three again.
        session.setFilterGoodCountry("");
        session.setFilterPriceCategoryId(1);
        list.onActivityResult(HeaderFragment.REQUEST_CODE_FILTER, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Обувь Эконом"), listedNames(list));

        session.setFilterPriceCategoryId(-1);
        list.onActivityResult(HeaderFragment.REQUEST_CODE_FILTER, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Шёлковый путь", "Обувь Эконом", "Мода Стиль"), listedNames(list));
    }

    @Test
    public void detailsShowFieldsMarkerCommentsWithAuthorAndMyStar() {
        String token = signedUp("Айгуль Садыкова");
        state.putStar(O1, token, 2);
        BazarState.CommentRecord comment = state.addComment(O1, token, "Хорошие куртки");
        // Saves the token under the key the app reads before the details screen opens; commit
        // writes synchronously, so it is in place in time.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("userToken", token).commit();
        OrganizationDetailsActivity details = openDetails(openHumanList(), 0);

        assertEquals("Мода Стиль", TestSupport.text(details, R.id.cd_tvContainer));
        assertEquals("Дордой, проход 3, контейнер 14", TestSupport.text(details, R.id.cd_tvDistrict));
        assertEquals("+996 555 12 34 56, 0312 123456", TestSupport.text(details, R.id.cd_tvContacts));
        assertEquals("куртки, пальто, пуховики", TestSupport.text(details, R.id.cd_tvGoodCategories));
        assertEquals("Китай, Турция", TestSupport.text(details, R.id.cd_tvCountries));
        assertEquals("3500 сом", TestSupport.text(details, R.id.cd_tvAvaragePrice));
        assertEquals("Зимняя и демисезонная верхняя одежда для мужчин и женщин. Оптом и в розницу.",
                TestSupport.text(details, R.id.ci_tvDescription));
        assertEquals(R.drawable.m_middle_price, resOf(details.findViewById(R.id.cd_ivPricePolicy)));

        MapView map = details.findViewById(R.id.cd_svMap);
        // The details map holds a single marker overlay at the organization's coordinates once
        // loaded.
        TestSupport.waitFor(() -> overlays(map).size() == 1);
        IGeoPoint marker = ((ItemizedIconOverlay<?>) overlays(map).get(0)).getItem(0).getPoint();
        assertEquals(42.9381, marker.getLatitude(), 1e-6);
        assertEquals(74.6241, marker.getLongitude(), 1e-6);

        ListView comments = details.findViewById(R.id.cd_lvComments);
        // Waits for more than one child and then reads child 1, where the comment added above
        // appears.
        TestSupport.waitFor(() -> comments.getChildCount() > 1);
        View row = comments.getChildAt(1);
        // Author name and the comment's date, formatted with the default locale as the row formats
        // it.
        assertEquals("Айгуль Садыкова " + new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(comment.date),
                ((TextView) row.findViewById(R.id.com_tvUserName)).getText().toString());
        assertEquals("Хорошие куртки", ((TextView) row.findViewById(R.id.com_tvMessage)).getText().toString());

        ImageView[] stars = {details.findViewById(R.id.cd_ivR1), details.findViewById(R.id.cd_ivR2), details.findViewById(R.id.cd_ivR3)};
        // A star of 2 fills the first two of three large stars; the middle one is polled because
        // the user's star loads after the screen.
        TestSupport.waitFor(() -> resOf(stars[1]) == R.drawable.star_large_full);
        assertEquals(R.drawable.star_large_full, resOf(stars[0]));
        assertEquals(R.drawable.star_large_empty, resOf(stars[2]));
    }

    @Test
    public void tappingContactsDialsTheFirstNumberAfterConfirming() {
        OrganizationDetailsActivity details = openDetails(openHumanList(), 0);
        details.findViewById(R.id.cd_tvContacts).performClick();

        // The number dialled is the first of the contacts, shown without spaces and with a leading
        // 0 in place of the country prefix, as the assert shows.
        assertEquals("Будет набран номер 0555123456, продолжить?", TestSupport.waitForMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent dial = TestSupport.waitForStarted(details);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0555123456", dial.getDataString());
    }

    @Test
    public void findMeOpensRouteMapWithPolylineAndBothMarkers() {
        OrganizationDetailsActivity details = openDetails(openHumanList(), 0);
        details.findViewById(R.id.cd_ivFindMe).performClick();
        MapActivity route = Robolectric.buildActivity(MapActivity.class, TestSupport.waitForStarted(details)).setup().get();
        MapView map = route.findViewById(R.id.mm_svMap);

        shadowOf(locationManager()).simulateLocation(at(42.9376, 74.6253));
        // The route map ends with three overlays in order: the path first, then the destination
        // marker, then the user's position.
        TestSupport.waitFor(() -> overlays(map).size() == 3 && overlays(map).get(0) instanceof PathOverlay);
        // At least two points means a line was actually drawn between the two places.
        assertTrue(((PathOverlay) overlays(map).get(0)).getNumberOfPoints() >= 2);
        IGeoPoint dest = ((ItemizedIconOverlay<?>) overlays(map).get(1)).getItem(0).getPoint();
        IGeoPoint me = ((ItemizedIconOverlay<?>) overlays(map).get(2)).getItem(0).getPoint();
        assertEquals(42.9381, dest.getLatitude(), 1e-6);
        assertEquals(74.6241, dest.getLongitude(), 1e-6);
        assertEquals(42.9376, me.getLatitude(), 1e-6);
        assertEquals(74.6253, me.getLongitude(), 1e-6);
    }

    @Test
    public void routeMapForAnOrganizationWithoutCoordinatesSaysSo() {
        OrganizationListActivity list = openHumanList();
        Organization organization = AppSessionHolder.getInstance(app).getOrganizationList().get(0);
        // Both coordinates cleared on the session's copy before details open, so the route screen
        // has nothing to place.
        organization.setLat(null);
        organization.setLng(null);
        OrganizationDetailsActivity details = openDetails(list, 0);
        details.findViewById(R.id.cd_ivFindMe).performClick();
        Robolectric.buildActivity(MapActivity.class, TestSupport.waitForStarted(details)).setup();

        assertEquals("Координаты объекта недоступны", TestSupport.waitForMessage());
    }

    @Test
    public void thumbnailTapsOpenTheViewerAtTheTappedImage() {
        OrganizationListActivity list = openHumanList();
        ((ViewGroup) rows(list).getChildAt(0).findViewById(R.id.ci_lvThumbs)).getChildAt(1).performClick();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                TestSupport.waitForStarted(list)).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on the tapped thumbnail, index 1 of two.
        assertEquals(1, pager.getCurrentItem());
        // A pager's child order need not follow page order, so either child may hold the tapped
        // page; it must show the full-size image from the image host.
        TestSupport.waitFor(() -> shows(((ViewGroup) pager.getChildAt(0)).findViewById(R.id.image), ApiHelper.IMAGES_HOST_URL + "o1b.png")
                || shows(((ViewGroup) pager.getChildAt(1)).findViewById(R.id.image), ApiHelper.IMAGES_HOST_URL + "o1b.png"));

        OrganizationDetailsActivity details = openDetails(list, 2);
        ((ViewGroup) details.findViewById(R.id.cd_lvThumbs)).getChildAt(0).performClick();
        Intent fromDetails = TestSupport.waitForStarted(details);
        // From the details screen the viewer is started with the tapped index and the full-image
        // addresses of that organization as extras.
        assertEquals(0, fromDetails.getIntExtra("image_index", -1));
        assertEquals(List.of(ApiHelper.IMAGES_HOST_URL + "o3a.png", ApiHelper.IMAGES_HOST_URL + "o3b.png"),
                List.of(fromDetails.getStringArrayExtra("images_urls")));
    }

    @Test
    public void headerLogoGoesHomeAndUserButtonOpensLoginOrUserScreen() {
        OrganizationListActivity list = openHumanList();
        list.findViewById(R.id.g_ivHeader).performClick();
        Intent home = TestSupport.waitForStarted(list);
        assertEquals(CategoryListActivity.class.getName(), home.getComponent().getClassName());
        // Going home clears the activities above the category list instead of stacking a new one
        // on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        list.findViewById(R.id.g_bGoUserPage).performClick();
        // Without a token the user button opens the login screen; once a token is in the session,
        // the same button opens the user screen.
        assertEquals(AuthorizationActivity.class.getName(), TestSupport.waitForStarted(list).getComponent().getClassName());
        AppSessionHolder.getInstance(list).setUserToken(signedUp("Бакыт"));
        list.findViewById(R.id.g_bGoUserPage).performClick();
        assertEquals(UserScreenActivity.class.getName(), TestSupport.waitForStarted(list).getComponent().getClassName());
    }
}
