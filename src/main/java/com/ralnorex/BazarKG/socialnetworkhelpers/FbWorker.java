/*
 * Signs a user in with the Facebook SDK and posts check-in and review messages to their feed.
 * startAuthorization sets up the lifecycle helper, the login button callback and share-dialog
 * support, closes any open session, and then clicks the login button. User data reaches the
 * listener through the button's user-info callback, and errors come through the session status
 * callback. mark and commentRate format a message from the shared templates and either publish it
 * or ask for publish permission. publish uses the share dialog when it can and otherwise a
 * status-update request, whose result reaches IOnPublishResult on the UI thread.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.ralnorex.BazarKG.R;

import java.util.List;

public class FbWorker extends ExternalAuthorization implements IExternalCommentLike {
    /**
     * The single permission requested both by the login button and when posting without it.
     */
    private static final String PERMISSION = "publish_actions";
    Activity activity;
    /**
     * Set by the user-info callback; the status-update path of publish needs it to be non-null.
     */
    GraphUser user = null;
    private UiLifecycleHelper uiHelper;
    IOnPublishResult onPublishResult;
    /**
     * Computed in startAuthorization, it decides whether publish uses the share dialog or a Graph
     * request.
     */
    boolean canPresentShareDialog;

    /**
     * Sends every session state change to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Share-dialog results are only logged and never reach onPublishResult.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d("HelloFacebook", "Success!");
        }
    };

    @Override
    protected void startAuthorization(final Activity activity) {
        this.activity = activity;
        uiHelper = new UiLifecycleHelper(activity, callback);
        // An empty bundle is passed, so the helper starts with no saved state.
        uiHelper.onCreate(new Bundle());
        // The activity's layout must contain login_button; otherwise this lookup is null and the
        // next call throws.
        LoginButton fbLoginButton = activity.findViewById(R.id.login_button);
        fbLoginButton.setPublishPermissions(PERMISSION);
        fbLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                FbWorker.this.user = user;
                // user is null after logout, and then nothing is reported.
                if (user != null) {
                    try {
                        // The avatar URL is a 300x300 profile picture built from the user id.
                        String image_url = ImageRequest.getProfilePictureUrl(user.getId(), 300, 300).toString();
                        Log.d("FB", image_url);
                        onUserDataRetrieve(user, image_url);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        AppEventsLogger.activateApp(activity);
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(activity,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
        try {
            // Closing an open session and clearing its token makes the click below always start a
            // fresh login; a missing active session ends up in the catch.
            if (Session.getActiveSession().isOpened())
                Session.getActiveSession().closeAndClearTokenInformation();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        fbLoginButton.performClick();
    }

    @Override
    public boolean isAuthorized() {
        boolean result = false;
        try {
            // Counts as authorized only with an active, open session holding a non-empty access
            // token.
            if (Session.getActiveSession() != null && Session.getActiveSession().isOpened() && Session.getActiveSession().getAccessToken() != null && !Session.getActiveSession().getAccessToken().equals(""))
                result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * State changes are logged, and a failed or cancelled login reaches the listener's onError.
     * Successful login results reach the listener through the user-info callback instead.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.d("FB", session.toString());
        if (exception != null)
            onError(exception.getMessage());
    }

    void onError(String error) {
        if (onAuthorizationResult != null)
            onAuthorizationResult.onError(error);
    }

    void onUserDataRetrieve(GraphUser user, String avatar_url) {
        if (onAuthorizationResult != null && user != null) {
            // The id is parsed as a long; this is reached only from the try block in the user-info
            // callback, so a parse failure is printed there.
            onAuthorizationResult.onUserDataRetrieve(Long.parseLong(user.getId()), user.getFirstName(), user.getLastName(), avatar_url);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs startAuthorization to have run first, since uiHelper is created there.
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder(String message) {
        // The post shows the app name, the message as its description, and LINK_URL as its link.
        return new FacebookDialog.ShareDialogBuilder(this.activity)
                .setName("Bazar.KG")
                .setDescription(message)
                .setLink(LINK_URL);
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // False when there is no active session.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    void publish(String message) {
        GraphPlace place = null;
        List<GraphUser> tags = null;
        // The share dialog is preferred. Otherwise a status update needs both a known user and
        // publish permission, and when neither path applies nothing is posted and no callback
        // fires.
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder(message).build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else if (user != null && hasPublishPermission()) {
            // place and tags are null, so this is a plain status update.
            Request request = Request
                    .newStatusUpdateRequest(Session.getActiveSession(), message, place, tags, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            if (response.getError() != null) {
                                publishError("Ошибка публикации, " + response.getError().getErrorMessage());
                            }
                            else {
                                publishDone();
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    @Override
    public void setOnPublishResult(IOnPublishResult onPublishResult) {
        this.onPublishResult = onPublishResult;
    }

    void publishDone() {
        if (onPublishResult != null) {
            // The listener call is posted to the activity's UI thread; the error code is always 0.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPublishResult.done();
                }
            });
        }
    }

    void publishError(final String error) {
        if (onPublishResult != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPublishResult.error(0, error);
                }
            });
        }
    }

    @Override
    public void mark(String container) {
        try {
            // markTemplate's single %s takes the container name.
            String message = String.format(markTemplate, container);
            Session session = Session.getActiveSession();
            boolean hasPublishPermission = FbWorker.this.hasPublishPermission();
            // With no session nothing happens. An open session without permission only triggers a
            // permission request, and this call posts nothing.
            if (session != null) {
                if (hasPublishPermission) publish(message);
                else if (session.isOpened()) {
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSION));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            publishError("Ошибка, не удалось отправить отметку");
        }
    }

    @Override
    public void commentRate(String container, int rate, String comment) {
        try {
            // The user's comment fills the first %s and the container the second; rate does not
            // enter the message.
            String message = String.format(commentRateTemplate, comment, container);
            Session session = Session.getActiveSession();
            boolean hasPublishPermission = FbWorker.this.hasPublishPermission();
            if (session != null) {
                if (hasPublishPermission) {
                    publish(message);
                }
                else if (session.isOpened()) {
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSION));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            publishError("Ошибка, не удалось отправить отметку");
        }
    }
}
