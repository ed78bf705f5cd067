// Stand-in for the Odnoklassniki Android SDK OkTokenRequestListener: the outcome of a sign-in.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String accessToken);

    void onCancel();

    void onError();
}
