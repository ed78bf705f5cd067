// Stand-in for the Facebook Android SDK 3.x Session: signs in a fixed local account at once, no network.
package com.facebook;

import android.app.Activity;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Signs a fixed local account in with no network or login screen; the token is a counter string,
 * not one Facebook issued, and status callbacks run inside setState on the caller's thread.
 */
public class Session {
    private static final String LOCAL_USER_ID = "100000000000001";
    private static final String LOCAL_FIRST_NAME = "Local";
    private static final String LOCAL_LAST_NAME = "Facebook";

    private static Session activeSession;
    private static int tokenCounter;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        /**
         * The activity is ignored; the SDK keeps it to start the login screen.
         */
        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static Session getOrCreateActiveSession() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    /**
     * Opens the active session (made when there is none) for the local account with the given
     * permissions, as the login screen would after the user accepts.
     */
    public static Session openActiveSessionForLocalAccount(List<String> permissions) {
        Session session = getOrCreateActiveSession();
        synchronized (Session.class) {
            tokenCounter++;
            session.accessToken = "fb-local-token-" + tokenCounter;
        }
        session.permissions.clear();
        session.permissions.addAll(permissions);
        session.setState(SessionState.OPENED);
        return session;
    }

    void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, newState, null);
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<>(permissions));
    }

    /**
     * The local account grants the asked permissions at once.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new IllegalStateException("Session: an attempt was made to request new permissions for a session that is not open");
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Clears only the token and permissions; the SDK also clears its token cache and Facebook
     * cookies.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        setState(SessionState.CLOSED);
    }

    /**
     * The profile of the signed-in local account, or null while the session is not open.
     */
    public GraphUser getLocalUser() {
        if (!isOpened()) {
            return null;
        }
        return new GraphUser() {
            @Override
            public String getId() {
                return LOCAL_USER_ID;
            }

            @Override
            public String getFirstName() {
                return LOCAL_FIRST_NAME;
            }

            @Override
            public String getLastName() {
                return LOCAL_LAST_NAME;
            }
        };
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", token:" + accessToken + ", permissions:" + permissions + "}";
    }
}
