/*
 * Base class for social-network sign-in. A caller passes an activity and a result listener to the
 * public startAuthorization, which stores the listener and then runs the subclass's own
 * startAuthorization. Subclasses report the user's data or an error through that stored listener
 * and override onActivityResult to receive activity results; tag is an integer the caller can set
 * freely.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

import android.app.Activity;
import android.content.Intent;

public abstract class ExternalAuthorization {
    protected IOnAuthorizationResult onAuthorizationResult = null;
    protected int tag;
    public abstract boolean isAuthorized();
    protected abstract void  startAuthorization(Activity activity);

    public void startAuthorization(Activity activity, IOnAuthorizationResult onAuthorizationResult) {
        // The listener is stored before the flow starts, because a subclass may report through it
        // during the flow.
        this.onAuthorizationResult = onAuthorizationResult;
        this.startAuthorization(activity);
    }

    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public interface IOnAuthorizationResult {
        void onUserDataRetrieve(long id, String first_name, String last_name, String avatar_url);
        void onError(String error);
    }
}
