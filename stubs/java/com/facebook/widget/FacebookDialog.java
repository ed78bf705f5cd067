// Stand-in for the Facebook Android SDK 3.x widget.FacebookDialog: there is no Facebook app here, so no share
// dialog can be presented.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * No share dialog can open: canPresentShareDialog always answers false, where the SDK checks the
 * installed Facebook app, and present always throws rather than starting that app.
 */
public class FacebookDialog {
    private final String name;
    private final String description;
    private final String link;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    private FacebookDialog(String name, String description, String link) {
        this.name = name;
        this.description = description;
        this.link = link;
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public PendingCall present() {
        throw new IllegalStateException("Cannot share \"" + name + "\" (" + description + ", " + link + "): the Facebook app is not installed");
    }

    public static class ShareDialogBuilder {
        private String name;
        private String description;
        private String link;

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(name, description, link);
        }
    }
}
