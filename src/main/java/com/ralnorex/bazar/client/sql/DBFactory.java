/*
 * Holds one DatabaseManager for the process. initManager obtains it from ORMLite's
 * OpenHelperManager, getManager hands it out, and releaseManager gives it back and clears the
 * field to null.
 */
package com.ralnorex.bazar.client.sql;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DBFactory {

    private static DatabaseManager databaseManager;

    public static DatabaseManager getManager() {
        return databaseManager;
    }

    public static void initManager(Context context) {
        databaseManager = OpenHelperManager.getHelper(context, DatabaseManager.class);
    }

    public static void releaseManager() {
        OpenHelperManager.releaseHelper();
        databaseManager = null;
    }
}
