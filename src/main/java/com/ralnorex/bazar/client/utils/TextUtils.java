/*
 * Formats metres as text: NaN as unavailable, 100 km and above capped, otherwise kilometres from
 * 1000, for example 1234 becoming 1.23 km with two decimals.
 */
package com.ralnorex.bazar.client.utils;

public final class TextUtils {
    public static String formatDistance(float distance) {
        return Float.isNaN(distance) ? "н/д" : distance >= 100000.0f ? ">100 км" : distance >= 10000 ? String.format("%.1f км", distance / 1000.0f) : distance >= 1000 ? String.format("%.2f км", distance / 1000.0f) : String.format("%.0f м.", distance);
    }
}
