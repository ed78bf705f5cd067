package com.ralnorex.BazarKG;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
