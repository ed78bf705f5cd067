// Stand-in for the old VK Android SDK VKRequest: answers users.get and wall.post for the local account, no network.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

/**
 * Answers users.get and wall.post from the VKSdk token alone, with no HTTP call; the secure flag
 * is never read.
 */
public class VKRequest {
    private static final String LOCAL_FIRST_NAME = "Local";
    private static final String LOCAL_LAST_NAME = "VK";
    private static final String LOCAL_PHOTO_200 = "https://vk.com/images/camera_200.png";

    private static int postCounter;

    public boolean secure;
    private final String methodName;
    private final VKParameters parameters;

    /**
     * The callbacks do nothing unless overridden.
     */
    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        /**
         * Never called here: a local answer is not retried.
         */
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }
    }

    VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters != null ? parameters : new VKParameters();
    }

    /**
     * Answers on the main thread: onComplete with the result, or onError without a live token or
     * with a refused request.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    answer(listener);
                }
            }
        });
    }

    private void answer(VKRequestListener listener) {
        VKAccessToken token = VKSdk.getAccessToken();
        if (token == null || token.isExpired()) {
            listener.onError(new VKError(5, "User authorization failed: no access token"));
            return;
        }
        // Parameters are ignored: the answer is always the token's own user with fixed names and
        // photo, not the users asked for.
        if ("users.get".equals(methodName)) {
            VKApiUser user = new VKApiUser();
            user.id = Integer.parseInt(token.userId);
            user.first_name = LOCAL_FIRST_NAME;
            user.last_name = LOCAL_LAST_NAME;
            user.photo_200 = LOCAL_PHOTO_200;
            VKList<VKApiUser> users = new VKList<>();
            users.add(user);
            listener.onComplete(new VKResponse(users));
        }
        else if ("wall.post".equals(methodName)) {
            Object message = parameters.get("message");
            if (!token.hasScope("wall")) {
                listener.onError(new VKError(15, "Access denied: no access to call this method"));
            }
            else if (message == null || String.valueOf(message).trim().isEmpty()) {
                listener.onError(new VKError(100, "One of the parameters specified was missing or invalid: message is empty"));
            }
            else {
                int postId;
                synchronized (VKRequest.class) {
                    postId = ++postCounter;
                }
                listener.onComplete(new VKResponse(postId));
            }
        }
        else {
            listener.onError(new VKError(3, "Unknown method passed: " + methodName));
        }
    }
}
