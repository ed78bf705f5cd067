// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: ties an activity's status callback to the local Session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Makes the active session when there is none and reports its state changes to the callback.
     */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getOrCreateActiveSession();
        if (callback != null) {
            session.addCallback(callback);
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    /**
     * Finishes a tracked dialog call: RESULT_OK completes it, any other result is an error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        if (pendingCall == null) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        if (dialogCallback == null) {
            return;
        }
        Bundle extras = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
        if (resultCode == Activity.RESULT_OK) {
            dialogCallback.onComplete(call, extras);
        }
        else {
            dialogCallback.onError(call, new Exception("Share dialog ended with result " + resultCode), extras);
        }
    }
}
