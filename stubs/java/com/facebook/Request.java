// Stand-in for the Facebook Android SDK 3.x Request: accepts a status update of the local account, no network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
    private static final String PUBLISH_PERMISSION = "publish_actions";

    private final Session session;
    private final String message;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    private Request(Session session, String message, Callback callback) {
        this.session = session;
        this.message = message;
        this.callback = callback;
    }

    public static Request newStatusUpdateRequest(Session session, String message, GraphPlace place, List<GraphUser> tags, Callback callback) {
        return new Request(session, message, callback);
    }

    /**
     * Answers on the main thread: the post is accepted when the session is open with the publish
     * permission and the message is not empty.
     */
    public void executeAsync() {
        final Response response = new Response(check());
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private FacebookRequestError check() {
        if (session == null || !session.isOpened() || session.getAccessToken() == null) {
            return new FacebookRequestError("An active access token must be used to post a status update");
        }
        if (!session.getPermissions().contains(PUBLISH_PERMISSION)) {
            return new FacebookRequestError("The user has not granted the " + PUBLISH_PERMISSION + " permission");
        }
        if (message == null || message.trim().isEmpty()) {
            return new FacebookRequestError("The status update message is empty");
        }
        return null;
    }
}
