// Stand-in for the odkl API library's OdklApi: answers users.getCurrentUser with the fixed local account, no network.
package com.github.mastersobg.odkl;

import com.github.mastersobg.odkl.model.User;

/**
 * Any non-empty token gets one fixed profile; the app id, key and secrets go unused.
 */
public class OdklApi {
    private static final String LOCAL_UID = "30000001";
    private static final String LOCAL_FIRST_NAME = "Local";
    private static final String LOCAL_LAST_NAME = "OK";
    private static final String LOCAL_PICTURE_128 = "https://i.mycdn.me/res/stub_128x128.gif";

    private final String accessToken;

    public OdklApi(String appId, String appKey, String appSecret, String accessToken, String sessionSecret) {
        this.accessToken = accessToken;
    }

    public Users users() {
        return new Users();
    }

    public class Users {
        public User getCurrentUser() {
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IllegalStateException("users.getCurrentUser needs an access token");
            }
            return new User(LOCAL_UID, LOCAL_FIRST_NAME, LOCAL_LAST_NAME, LOCAL_PICTURE_128);
        }
    }
}
