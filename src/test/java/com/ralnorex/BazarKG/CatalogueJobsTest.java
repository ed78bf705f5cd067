package com.ralnorex.BazarKG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    private OrganizationListActivity openHumanList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CategoryListActivity start = Robolectric.buildActivity(CategoryListActivity.class, launch).setup().get();
        LinearLayout rows = start.findViewById(R.id.ac_llButtons);
        ((LinearLayout) rows.getChildAt(0)).getChildAt(0).performClick();
        return Robolectric.buildActivity(OrganizationListActivity.class, TestSupport.waitForStarted(start)).setup().get();
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void explore() {
        OrganizationListActivity list = openHumanList();
        ListView lv = list.findViewById(R.id.fcl_lvList);
        TestSupport.waitFor(() -> lv.getChildCount() == 3);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(at(42.9376, 74.6253));
        TestSupport.waitFor(() -> TestSupport.text(list, R.id.ci_tvDistance).equals("112 м."));
        System.out.println("ROWS " + lv.getChildCount() + " " + TestSupport.text(list, R.id.ci_tvRating));
    }
}
