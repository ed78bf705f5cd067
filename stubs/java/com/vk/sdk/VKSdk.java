// Stand-in for the old VK Android SDK VKSdk: authorize signs in a fixed local account at once, no network.
package com.vk.sdk;

public class VKSdk {
    private static final String LOCAL_USER_ID = "20000001";
    private static final int TOKEN_LIFETIME_SECONDS = 24 * 60 * 60;

    private static VKSdkListener listener;
    private static VKAccessToken accessToken;
    private static int tokenCounter;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("VKSdk.initialize needs an application id");
        }
        listener = sdkListener;
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    /**
     * Issues a new token of the local account with the given scope and reports it to the listener.
     */
    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        if (listener == null) {
            throw new IllegalStateException("VKSdk.initialize must be called before authorize");
        }
        synchronized (VKSdk.class) {
            tokenCounter++;
            accessToken = new VKAccessToken("vk-local-token-" + tokenCounter, LOCAL_USER_ID, scope, TOKEN_LIFETIME_SECONDS);
        }
        listener.onReceiveNewToken(accessToken);
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }
}
