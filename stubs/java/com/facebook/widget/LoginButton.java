// Stand-in for the Facebook Android SDK 3.x widget.LoginButton: a click signs the fixed local account in (or out
// when signed in), no network.
package com.facebook.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> publishPermissions = new ArrayList<>();
    private UserInfoChangedCallback userInfoChangedCallback;

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLogin();
            }
        });
    }

    public void setPublishPermissions(String... permissions) {
        publishPermissions.clear();
        publishPermissions.addAll(Arrays.asList(permissions));
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        this.userInfoChangedCallback = callback;
    }

    /**
     * Opens the active session at once; the user's profile follows on the main thread, as the
     * profile fetch of a real login would.
     */
    private void toggleLogin() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
            deliverUserInfo(null);
        }
        else {
            session = Session.openActiveSessionForLocalAccount(publishPermissions);
            deliverUserInfo(session.getLocalUser());
        }
    }

    private void deliverUserInfo(final GraphUser user) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userInfoChangedCallback != null) {
                    userInfoChangedCallback.onUserInfoFetched(user);
                }
            }
        });
    }
}
