// Stand-in for the old VK Android SDK VKAccessToken: a token of the fixed local account, made without network.
package com.vk.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;
    private final List<String> scope;
    private final int expiresIn;
    private final long created;

    VKAccessToken(String accessToken, String userId, String[] scope, int expiresIn) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.scope = new ArrayList<>(Arrays.asList(scope));
        this.expiresIn = expiresIn;
        this.created = System.currentTimeMillis();
    }

    public boolean hasScope(String permission) {
        return scope.contains(permission);
    }

    /**
     * A token with expiresIn 0 never expires; any other one expires expiresIn seconds after it was made.
     */
    public boolean isExpired() {
        return expiresIn > 0 && System.currentTimeMillis() > created + expiresIn * 1000L;
    }
}
