/*
 * Runs DataLoader.loadData on a fresh app and checks that the local database holds every
 * organization the API lists, compared as "oid name" strings, in the same order, and 15 of them in
 * the test data.
 */
package com.ralnorex.bazar.client.utils;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnorex.BazarKG.TestSupport;
import com.ralnorex.bazar.client.model.Organization;
import com.ralnorex.bazar.client.sql.DBFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

    @Test
    public void loadDataStoresEveryOrganizationOfTheApi() throws Exception {
        TestSupport.freshApp();
        new DataLoader().loadData();

        List<String> expected = new ArrayList<>();
        for (JsonNode organization : TestSupport.servers().organizations()) {
            expected.add(organization.get("_id").get("$oid").asText() + " " + organization.get("name").asText());
        }
        List<String> stored = new ArrayList<>();
        for (Organization organization : DBFactory.getManager().getOrganizationDAO().queryForAll()) {
            stored.add(organization.getOid().getOid() + " " + organization.getName());
        }
        assertEquals(15, stored.size());
        // List equality depends on order, so queryForAll must return the rows in the API's order.
        assertEquals(expected, stored);
    }
}
