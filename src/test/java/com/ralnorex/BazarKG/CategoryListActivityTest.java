/*
 * Robolectric tests of the launcher screen. Each launch goes through the package's launch intent,
 * and the category captions are read from the button container's rows. One test checks the
 * captions against the category table, after a direct edit of that table and after the database
 * file is marked with an older version. The other taps a category and compares the organization
 * list with the server data, first online and then with the HTTP server stopped. setUp calls
 * TestSupport.freshApp before each test, which clears static state that survives Robolectric's own
 * reset between tests.
 */
package com.ralnorex.BazarKG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.sql.DBFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BazarState;
import stubs.server.StubServers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    /** Starts the launcher activity as the system does, from the package's launch intent. */
    private CategoryListActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // These checks make the test fail if the manifest's launcher is no longer
        // CategoryListActivity, rather than building that activity anyway.
        assertNotNull("no launcher activity", launch);
        assertEquals(CategoryListActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(CategoryListActivity.class, launch).setup().get();
    }

    /**
     * Collects captions row by row and then button by button within each row, so the order is left
     * to right and then top to bottom.
     */
    private static List<String> captions(CategoryListActivity activity) {
        List<String> result = new ArrayList<>();
        LinearLayout rows = activity.findViewById(R.id.ac_llButtons);
        for (int r = 0; r < rows.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(r);
            for (int b = 0; b < row.getChildCount(); b++) {
                // Each button must hold a TextView with id mb_tvCaption; otherwise the cast or the
                // lookup fails.
                result.add(((TextView) row.getChildAt(b).findViewById(R.id.mb_tvCaption)).getText().toString());
            }
        }
        return result;
    }

    @Test
    public void startShowsCategoriesAndReadsThemBackFromTheDatabase() throws Exception {
        // Built for Android 7 or later too, which refuses preferences that other apps may read.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        CategoryListActivity first = launch();
        List<String> expected = List.of("Одежда, обувь, аксессуары", "Авто зап.части", "Всё для дома",
                "Строй материалы", "Техника и оборудование", "Разное");
        assertEquals(expected, captions(first));
        // Six rows in the table, matching the six captions, shows that the first launch filled the
        // table.
        assertEquals(6, DBFactory.getManager().getCategoryDao().countOf());
        // The first launch also opens a message box; waitForMessage returns the text of the latest
        // dialog.
        assertEquals("Карты будут не доступны. Загрузите версию с картой", TestSupport.waitForMessage());

        // Changes the row with id 0 through the DAO. If the next launch shows that text as the
        // first caption, the captions come from the database.
        DBFactory.getManager().getCategoryDao().updateRaw("UPDATE category SET name = 'Из базы' WHERE id = 0");
        assertEquals("Из базы", captions(launch()).get(0));

        // After an update from the older schema, its tables, countries too, are made anew.
        DBFactory.getManager().close();
        // Clearing the helper makes the next launch create a new one, which opens the database
        // file again.
        OpenHelperManager.setHelper(null);
        SQLiteDatabase old = app.openOrCreateDatabase("bazar.db", 0, null);
        // Stores version 4 in the file, so the next helper that opens it sees that stored version.
        old.setVersion(4);
        old.close();
        assertEquals(expected, captions(launch()));
    }

    /**
     * Waits until the list view exists before reading it. Names are read in adapter order, so the
     * comparison also checks the order.
     */
    private static List<String> listedNames(Intent started) {
        assertEquals(OrganizationListActivity.class.getName(), started.getComponent().getClassName());
        OrganizationListActivity list = Robolectric.buildActivity(OrganizationListActivity.class, started).setup().get();
        TestSupport.waitFor(() -> list.findViewById(R.id.fcl_lvList) != null);
        ListView listView = list.findViewById(R.id.fcl_lvList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            names.add(((Organization) listView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Buttons are laid out two per row. For example, index 2 gives row 2/2 = 1 and column 2%2 = 0,
     * which is the third caption.
     */
    private static void tapCategory(CategoryListActivity activity, int index) {
        LinearLayout rows = activity.findViewById(R.id.ac_llButtons);
        ((LinearLayout) rows.getChildAt(index / 2)).getChildAt(index % 2).performClick();
    }

    @Test
    public void openCategoryListsItsOrganizationsAndOfflineTheStoredCopy() throws Exception {
        BazarState state = TestSupport.servers();
        List<String> expected = new ArrayList<>();
        // The expected names come from the server's organizations under "home", in the server's
        // order.
        for (JsonNode organization : state.organizations("home")) {
            expected.add(organization.get("name").asText());
        }

        CategoryListActivity online = launch();
        tapCategory(online, 2);
        assertEquals(expected, listedNames(TestSupport.waitForStarted(online)));
        // After the online open, the locally stored country names must equal the server's list.
        assertEquals(state.countries(), DBFactory.getManager().getCountryDao().getAllCountryNames());

        // With HTTP stopped, the same list can only come from the copy saved during the online
        // open above.
        StubServers.stopHttp();
        try {
            CategoryListActivity offline = launch();
            tapCategory(offline, 2);
            assertEquals(expected, listedNames(TestSupport.waitForStarted(offline)));
        } finally {
            // Asks for the servers again in finally, so this call runs whether or not the offline
            // assertions pass.
            TestSupport.servers();
        }
    }
}
