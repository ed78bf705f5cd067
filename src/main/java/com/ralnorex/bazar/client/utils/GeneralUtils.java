/*
 * Android helpers: a titled alert whose only button, OK, just dismisses it, and the distance in
 * metres between two points, computed by Location.distanceBetween.
 */
package com.ralnorex.bazar.client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;

public class GeneralUtils {

    public static void showMessageBox(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Longitude comes before latitude for each point. Returns the distance in metres.
     */
    public static double calcLocationDistance(double lng1, double lat1, double lng2, double lat2) {
        float[] results = new float[1];
        // distanceBetween takes latitude before longitude, so the arguments are reordered, and it
        // writes the distance into results[0].
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }
}
