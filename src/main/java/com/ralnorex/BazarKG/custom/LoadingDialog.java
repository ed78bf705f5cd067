/*
 * A full-screen loading dialog that the user cannot cancel. makeDialog builds it and sets the
 * dialog_loading layout. When the dialog is created, onCreate finds the message and progress views
 * and starts two rotation animations on the arrow and ring images. After that, the setters change
 * the text and the progress bar, and each progress setter also makes the bar visible.
 */
package com.ralnorex.BazarKG.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnorex.BazarKG.R;

public class LoadingDialog extends Dialog {

    private TextView tvMessage;
    private ProgressBar pbProgress;

    public LoadingDialog(Context context) {
        // Uses a light platform theme with no title bar instead of a framed popup style.
        super(context, android.R.style.Theme_Light_NoTitleBar );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up only here, so the setters below must not run before the dialog
        // is created (normally by show()), or these fields are still null.
        tvMessage = findViewById(R.id.dl_tvMessage);
        pbProgress = findViewById(R.id.dl_pbProgress);
        ImageView iv = findViewById(R.id.l_ivArrow);
        // The inner arrow and the outer ring each get their own animation resource, so the two
        // images rotate independently.
        Animation am = AnimationUtils.loadAnimation(getContext(), R.anim.inner_rotate);
        iv.startAnimation(am);
        iv = findViewById(R.id.l_ivRound);
        am = AnimationUtils.loadAnimation(getContext(), R.anim.outer_rotate);
        iv.startAnimation(am);
    }

    public void setProgressVisibility(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not
        // shift the message.
        pbProgress.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    public void setMax(int max)
    {
        pbProgress.setMax(max);
        setProgressVisibility(true);
    }

    public void setProgress(int progress)
    {
        pbProgress.setProgress(progress);
        setProgressVisibility(true);
    }

    public void setIntermediate(boolean isIntermediate)
    {
        pbProgress.setIndeterminate(isIntermediate);
        setProgressVisibility(true);
    }

    public void setMessage(String message)
    {
        tvMessage.setText(message);
    }

    public static LoadingDialog makeDialog(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        // The content view is set before onCreate runs on first show, so the findViewById calls
        // there find this layout's views.
        dialog.setContentView(R.layout.dialog_loading);
        // The back key and outside taps cannot dismiss it, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
