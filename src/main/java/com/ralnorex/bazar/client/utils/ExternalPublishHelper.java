/*
 * Wires the four social-network icons of an activity to publishing either a mark or a rating with
 * a comment about a container. A setter first chooses the mode and stores its data. A click maps
 * the icon to a network code, and publish checks whether the session's external authorization
 * service is that network and is authorized. If so, the service gets the result callback and the
 * matching call, and a progress dialog stays open until done or error closes it. If not, the
 * authorization activity is started, and onActivityResult, which the host activity must forward,
 * retries publish on success.
 */
package com.ralnorex.bazar.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralnorex.BazarKG.ExternalAuthorizationActivity;
import com.ralnorex.BazarKG.R;
import com.ralnorex.BazarKG.socialnetworkhelpers.IExternalCommentLike;
import com.ralnorex.BazarKG.socialnetworkhelpers.IOnPublishResult;

public class ExternalPublishHelper implements View.OnClickListener {
    private static final int PUBLISH_MODE_MARK = 1001;
    private static final int PUBLISH_MODE_RATE_COMMENT = 1002;
    /**
     * Stays 0 until one of the setters runs; publish then matches neither case and only installs
     * the callback.
     */
    private int publishMode = 0;
    private String container;
    private int rate;
    private String comment;
    private Activity activity;




    public ExternalPublishHelper(Activity activity) {
        this.activity = activity;
        activity.findViewById(R.id.ivOk).setOnClickListener(this);
        activity.findViewById(R.id.ivVk).setOnClickListener(this);
        activity.findViewById(R.id.ivFb).setOnClickListener(this);
        activity.findViewById(R.id.ivTwit).setOnClickListener(this);
    }

    public void setMarkData(String container) {
        publishMode = PUBLISH_MODE_MARK;
        this.container = container;
    }

    public void setCommentRateData(String container, int rate, String comment) {
        publishMode = PUBLISH_MODE_RATE_COMMENT;
        this.container = container;
        this.rate = rate;
        this.comment = comment;
    }

    /**
     * Both callbacks close the progress dialog that publish opens after handing the request to the
     * service, then tell the user the outcome.
     */
    IOnPublishResult onPublishResult = new IOnPublishResult() {
        @Override
        public void done() {
            AppSessionHolder.getInstance(activity).closeProgressDialog();
            GeneralUtils.showMessageBox(activity, "", "Запись успешно опубликована");
        }

        @Override
        public void error(int code, String message) {
            AppSessionHolder.getInstance(activity).closeProgressDialog();
            GeneralUtils.showMessageBox(activity, "Ошибка публикации", message);
        }
    };

    /**
     * Needs a service held by the session's external authorization activity whose tag equals the
     * requested network code and which reports itself authorized; any missing link yields false.
     */
    public boolean isCanPublish(int externalNet) {
        return AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity() != null
                && AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity().getExternalAuthorizationService() != null
                && AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity().getExternalAuthorizationService().getTag() == externalNet
                && AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity().getExternalAuthorizationService().isAuthorized();
    }

    public void publish(int externalNet) {
        if (isCanPublish(externalNet)) {
            ((IExternalCommentLike) AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity().getExternalAuthorizationService()).setOnPublishResult(onPublishResult);
            try {
                switch (publishMode) {
                    case PUBLISH_MODE_MARK:
                        ((IExternalCommentLike) AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity().getExternalAuthorizationService()).mark(container);
                        // The dialog is shown only after the call returns; if mark throws, the
                        // catch below reports the failure and no dialog is left open.
                        AppSessionHolder.getInstance(activity).showProgressDialog(activity);
                        break;
                    case PUBLISH_MODE_RATE_COMMENT:
                        ((IExternalCommentLike) AppSessionHolder.getInstance(activity).getExternalAuthorizationActivity().getExternalAuthorizationService()).commentRate(container, rate, comment);
                        AppSessionHolder.getInstance(activity).showProgressDialog(activity);
                        break;
                }
            } catch (Exception ex) {

                ex.printStackTrace();
                GeneralUtils.showMessageBox(activity, "Поделиться", "Ошибка отправки данных");
            }
        } else {
            showLoginExternalForm(externalNet);
        }
    }

    void showLoginExternalForm(int loginMode) {
        Intent intent = new Intent(activity, ExternalAuthorizationActivity.class);
        intent.putExtra("authorizationMode", loginMode);
        // Request code 80 is what onActivityResult checks to recognise this result.
        activity.startActivityForResult(intent, 80);
    }

    @Override
    public void onClick(View view) {
        // Each icon maps to a fixed network code (1, 4, 2, 3) that is compared with the service
        // tag and passed on to the authorization activity.
        switch (view.getId()) {
            case R.id.ivOk:
                publish(1);
                break;
            case R.id.ivVk:
                publish(4);
                break;
            case R.id.ivFb:
                publish(2);
                break;
            case R.id.ivTwit:
                publish(3);
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 80:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        int authMode = data.getIntExtra("authorizationMode", -1);
                        long uid = data.getLongExtra("uid", -1);
                        String firstName = data.getStringExtra("firstName");
                        String lastName = data.getStringExtra("lastName");
                        String avatarUrl = data.getStringExtra("avatarUrl");
                        // -1 and null are the defaults returned for absent extras, so any missing
                        // field counts as a failed authorization; for example, a result without
                        // uid reads -1 and shows the error.
                        if (authMode == -1 || uid == -1 || firstName == null || lastName == null || avatarUrl == null) {
                            GeneralUtils.showMessageBox(activity, "Авторизация", "Ошибка, неверный результат авторизации");
                        } else {
                            // Retries with the mode the authorization result reports, so
                            // publishing goes through the network that actually signed in.
                            publish(authMode);
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        GeneralUtils.showMessageBox(activity, "Авторизация", "Авторизация отменена");
                        break;
                    case ExternalAuthorizationActivity.RESULT_INVALID_PARAMETERS:
                        GeneralUtils.showMessageBox(activity, "Авторизация", "Ошибка, неверные параметры");
                        break;
                    case ExternalAuthorizationActivity.RESULT_AUTHORIZATION_ERROR:
                        GeneralUtils.showMessageBox(activity, "Авторизация", data.getStringExtra("message"));
                        break;
                }
                break;
        }
    }
}
