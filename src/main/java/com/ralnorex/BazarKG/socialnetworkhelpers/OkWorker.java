/*
 * Signs a user in with the Odnoklassniki SDK and shares a link with a message to their account.
 * startAuthorization creates the SDK instance, clears stored tokens, registers a token listener,
 * and then requests authorization. On success, a background thread fetches the current user
 * through OdklApi with the token. mark and commentRate send a share.addLink request with LINK_URL
 * and a formatted message on a new thread. Every listener call, for sign-in and for publishing, is
 * posted to the activity's UI thread, so startAuthorization must run first to set activity and the
 * SDK instance.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

import android.app.Activity;

import com.github.mastersobg.odkl.OdklApi;
import com.github.mastersobg.odkl.model.User;

import java.util.HashMap;
import java.util.Map;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class OkWorker extends ExternalAuthorization implements IExternalCommentLike {
    protected static final String APP_ID = "YOUR_APP_ID";
    protected static final String APP_SECRET = "YOUR_APP_SECRET";
    protected static final String APP_KEY = "YOUR_APP_KEY";
    Odnoklassniki odnoklassniki;
    Activity activity;
    IOnPublishResult onPublishResult;


    @Override
    protected void startAuthorization(final Activity activity) {
        this.activity = activity;
        // A new SDK instance is made on each sign-in, and mark and commentRate use this one.
        this.odnoklassniki = Odnoklassniki.createInstance(activity, APP_ID, APP_SECRET, APP_KEY);
        try {
            // Stored tokens are cleared so each sign-in starts anew; a failure here is only
            // printed.
            this.odnoklassniki.clearTokens(activity);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.odnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                try {
                    // OdklApi takes the ID, key and secret in that order, unlike createInstance
                    // above, which takes ID, secret, key.
                    final OdklApi api = new OdklApi(OkWorker.APP_ID, OkWorker.APP_KEY, OkWorker.APP_SECRET, token, "");
                    // The user lookup is a network call, so it runs on its own thread and
                    // onUserDataRetrieve posts the result back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                User user =  api.users().getCurrentUser();
                                OkWorker.this.onUserDataRetrieve(user);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                // Any failure during the lookup, network errors included, becomes
                                // an onError.
                                OkWorker.this.onError("Ошибка отправки запроса авторизации");
                            }
                        }
                    }).start();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    OkWorker.this.onError("Ошибка отправки запроса на сервер");
                }
            }

            @Override
            public void onCancel() {
                OkWorker.this.onError("Авторизация отменена");
            }

            @Override
            public void onError() {
                OkWorker.this.onError("Не удалось авторизироваться");
            }
        });
        // Starts the flow; results arrive in the listener registered above, which is why it is set
        // before this call.
        this.odnoklassniki.requestAuthorization(activity, false, new String[] { "VALUABLE ACCESS" });

    }

    @Override
    public boolean isAuthorized() {
        boolean result = false;
        try {
            // False before startAuthorization has created the instance, and false until it holds a
            // token.
            if (odnoklassniki != null && odnoklassniki.hasAccessToken())
                result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    void onError(final String error) {
        if (onAuthorizationResult != null) {
            // Called from background threads, so the listener call is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAuthorizationResult.onError(error);
                }
            });
        }
    }

    void onUserDataRetrieve(final User user) {
        if (onAuthorizationResult != null && user != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The uid is parsed as a long, and the 128x128 profile picture serves as the
                    // avatar URL.
                    onAuthorizationResult.onUserDataRetrieve(Long.parseLong(user.getUid()), user.getFirstname(), user.getLastame(), user.getProfilePicture128x128());
                }
            });
        }
    }

    @Override
    public void setOnPublishResult(IOnPublishResult onPublishResult) {
        this.onPublishResult = onPublishResult;
    }

    void publishDone() {
        if (onPublishResult != null) {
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
            // final, so the worker thread below can read the parameters.
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("linkUrl", LINK_URL);
            parameters.put("comment", String.format(markTemplate, container));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A blocking request, kept on the worker thread.
                        String response = odnoklassniki.request("share.addLink", parameters, "/share/addLink");

                        // Any response text containing "error" is reported as a failure; any other
                        // response counts as success.
                        if (response.contains("error")) {
                            publishError("Ошибка, в публикации отказанно");
                        }
                        else {
                            publishDone();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        publishError("Ошибка, не удалось отправить отметку");
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            publishError("Ошибка, не удалось отправить отметку");
        }
    }

    @Override
    public void commentRate(String container, int rate, String comment) {
        try {
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("linkUrl", LINK_URL);
            // The comment comes first and the container second, as in the template; rate is not
            // sent.
            parameters.put("comment", String.format(commentRateTemplate, comment, container));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String response = odnoklassniki.request("share.addLink", parameters, "/share/addLink");

                        if (response.contains("error")) {
                            publishError("Ошибка, в публикации отказанно");
                        }
                        else {
                            publishDone();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // Failures here use the rating message, while mark uses the check-in
                        // message.
                        publishError("Ошибка, не удалось отправить оценку");
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            publishError("Ошибка, не удалось отправить оценку");
        }
    }
}
