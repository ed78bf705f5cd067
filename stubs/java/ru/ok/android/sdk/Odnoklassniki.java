// Stand-in for the Odnoklassniki Android SDK: signs in a fixed local account at once and answers share.addLink
// locally, no network.
package ru.ok.android.sdk;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

public class Odnoklassniki {
    private static int tokenCounter;

    private OkTokenRequestListener tokenRequestListener;
    private String accessToken;

    private Odnoklassniki() {
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        if (isEmpty(appId) || isEmpty(appSecret) || isEmpty(appKey)) {
            throw new IllegalArgumentException("Odnoklassniki needs the application id, secret and key");
        }
        return new Odnoklassniki();
    }

    public void clearTokens(Context context) {
        accessToken = null;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.tokenRequestListener = listener;
    }

    /**
     * Issues a new token of the local account and reports it to the listener at once.
     */
    public void requestAuthorization(Context context, boolean useWebAuthorization, String... permissions) {
        synchronized (Odnoklassniki.class) {
            tokenCounter++;
            accessToken = "ok-local-token-" + tokenCounter;
        }
        if (tokenRequestListener != null) {
            tokenRequestListener.onSuccess(accessToken);
        }
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    /**
     * Answers with JSON text: a result when signed in and the parameters are right, otherwise an
     * object with error_code and error_msg.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        if (accessToken == null) {
            return error(102, "PARAM_SESSION_EXPIRED : no access token");
        }
        if ("share.addLink".equals(method)) {
            if (params == null || isEmpty(params.get("linkUrl"))) {
                return error(100, "PARAM : linkUrl is missing");
            }
            return "{\"result\":true}";
        }
        return error(3, "METHOD : unknown method " + method);
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_msg\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
