/*
 * Fixes formatDistance's output for NaN, whole metres below 1000, kilometres with two decimals up
 * to 10 km and one decimal above, and the ">100 км" cap.
 */
package com.ralnorex.bazar.client.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class TextUtilsTest {

    @Test
    public void formatDistanceShowsUnknownMetresKilometresAndBeyondAHundred() {
        Locale saved = Locale.getDefault();
        // Locale US makes the decimal separator a dot; the default locale is JVM-wide, so it is
        // restored in finally.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("н/д", TextUtils.formatDistance(Float.NaN));
            assertEquals("0 м.", TextUtils.formatDistance(0f));
            assertEquals("999 м.", TextUtils.formatDistance(999f));
            assertEquals("1.00 км", TextUtils.formatDistance(1000f));
            // 7198 m is 7.198 km, which rounds to two decimals as 7.20.
            assertEquals("7.20 км", TextUtils.formatDistance(7198f));
            assertEquals("10.0 км", TextUtils.formatDistance(10000f));
            assertEquals("99.9 км", TextUtils.formatDistance(99900f));
            assertEquals(">100 км", TextUtils.formatDistance(100000f));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
