/*
 * Lets the user give a one-to-three star rating and an optional comment, then either send both to
 * the server or publish them to an external network. onCreate reads the container id, the
 * container data and any earlier rating from the launching intent. Star taps set the rate field
 * through setRate, and the send button and network buttons all pass through onClick. sendComment
 * hands the rating and comment back to the caller as the activity result and closes the screen.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.ExternalPublishHelper;
import com.ralnorex.bazar.client.utils.GeneralUtils;

public class RateCommentActivity extends Activity implements View.OnClickListener{
	String containerId;
	String containerData = "";
	/**
	 * Rating accepted from star taps, from 1 to 3; 0 means none yet, which blocks publishing and
	 * skips the server star request.
	 */
	int rate;
	/**
	 * Rating carried in by the intent; once it is nonzero, star taps are ignored, so the earlier
	 * rating cannot be changed on this screen.
	 */
	int beforeRate;
	ExternalPublishHelper externalPublishHelper;
	ImageView [] ivRateStars;
	Bitmap starEmpty, starFull;
	EditText etCommentText;
	CheckBox cbShowComment;
	LinearLayout llComment;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_comment);	
		containerId=getIntent().getStringExtra("organization");
		containerData=getIntent().getStringExtra("containerData");
		int myRate = getIntent().getIntExtra("rate", 0);
        rate=beforeRate=0;
        ivRateStars = new ImageView[3];
        ivRateStars[0] = findViewById(R.id.rc_ivR1);
        ivRateStars[1] = findViewById(R.id.rc_ivR2);
        ivRateStars[2] = findViewById(R.id.rc_ivR3);
        etCommentText=findViewById(R.id.rc_Comment);
        cbShowComment=findViewById(R.id.rc_cbShowComment);
        llComment=findViewById(R.id.rc_llComment);
        Button bSend=findViewById(R.id.rc_bSend);
        bSend.setOnClickListener(this);
        cbShowComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if(isChecked){
					llComment.setVisibility(View.VISIBLE);
				}
				else{
					llComment.setVisibility(View.GONE);
				}
			}
		});
        starEmpty = BitmapFactory.decodeResource(getResources(), R.drawable.star_medium_empty);
        starFull = BitmapFactory.decodeResource(getResources(), R.drawable.star_medium_full);
        for(int i=0;i<ivRateStars.length;i++){
            ivRateStars[i].setOnClickListener(this);
        }
        externalPublishHelper = new ExternalPublishHelper(RateCommentActivity.this);
        findViewById(R.id.ivOk).setOnClickListener(this);
        findViewById(R.id.ivVk).setOnClickListener(this);
        findViewById(R.id.ivFb).setOnClickListener(this);
        findViewById(R.id.ivTwit).setOnClickListener(this);
        // A previous rating is only drawn, not accepted: setRate with false leaves rate at 0, and
        // beforeRate then locks the stars.
        if(myRate!=0){
        	setRate(myRate, false);
        	beforeRate=myRate;
        }
	}
	/**
	 * Fills the first rate stars and empties the rest, e.g. rate 2 gives full, full, empty; values
	 * above 3 fill all three. The field is overwritten only when acceptRate is true.
	 */
	void setRate(int rate, boolean acceptRate){
		for(int i=0;i<3;i++){
            if(i<rate){
                ivRateStars[i].setImageBitmap(starFull);
            }
            else{
                ivRateStars[i].setImageBitmap(starEmpty);
            }
        }
		if(acceptRate)
			this.rate=rate;
	}
	void publish(int externalNet){
		// Needs a container id, a chosen rating and, when the comment box is checked, non-empty
		// text; e.g. the box checked with an empty field shows the warning instead.
		if(containerId!=null && rate!=0 && (!cbShowComment.isChecked() || !etCommentText.getText().toString().equals(""))){
            // An unchecked box publishes an empty comment even if the hidden field still holds
            // text.
            String commentText = (cbShowComment.isChecked()) ? etCommentText.getText().toString() : "";
            externalPublishHelper.setCommentRateData(containerData,
                                                    rate,commentText
                                                    );
            externalPublishHelper.publish(externalNet);
		}
		else{
			GeneralUtils.showMessageBox(this, "Не все поля заполнены", "Выберите оценку и заполните все поля");
		}
	}
	/**
	 * Sends the rating and the comment as two independent requests, each only when present, and
	 * puts whatever was sent into the result intent. The screen finishes right after starting
	 * them, without waiting for either reply.
	 */
	void sendComment(){
		String commentText="";
		if(cbShowComment.isChecked())
			commentText=etCommentText.getText().toString();
		Intent data = new Intent();
		if(rate>0){
			data.putExtra("rate", rate);
			Params params=new Params();
			params.putAttribute("_id", containerId)
				.putAttribute("value", ""+rate)
				.putAttribute("user", AppSessionHolder.getInstance(this).getUserToken());
			new ApiHelper(Api.Command.PUT_STAR, params, new ApiHelper.OnResponseReceiver() {
				@Override
				public void onResponse(final ResponseDto responseDto) {
					// A null response counts as failure; the application context is used because
					// this activity may already be finished when the reply arrives.
					boolean isOk = (responseDto!=null && responseDto.getMeta().getStatus() == ResponseDto.Status.OK);
					Toast.makeText(getApplicationContext(), 
							(isOk ? 
									"Оценка отправленна" : 
									"Не удалось отправить оценку"), 
							Toast.LENGTH_SHORT).
					show();
				}
			}).execute();
		}
		if(!commentText.isEmpty()){
			data.putExtra("commentText", commentText);
			Params params=new Params();
			params.putAttribute("cont_id", containerId)
				.putAttribute("text", commentText)
				.putAttribute("token", AppSessionHolder.getInstance(this).getUserToken());
			new ApiHelper(Api.Command.PUT_COMMENT, params, new ApiHelper.OnResponseReceiver() {
				@Override
				public void onResponse(final ResponseDto responseDto) {
					boolean isOk = (responseDto!=null && responseDto.getMeta().getStatus() == ResponseDto.Status.OK);
					Toast.makeText(getApplicationContext(), 
							(isOk ? 
									"Комментарий отправлен" : 
									"Не удалось отправить комментарий"), 
							Toast.LENGTH_SHORT).
					show();
				}
			}).execute();
		}
		// RESULT_OK is set even when neither a rating nor a comment was sent; the caller then
		// finds no extras.
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	@Override
	public void onClick(View v) {				
		switch(v.getId()){
		// Each network button passes its own fixed code to publish, which hands it on to the
		// publish helper.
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
		case R.id.rc_ivR1:
			// Star taps count only when no rating came in with the intent.
			if(beforeRate==0){
	            setRate(1, true);
			}
            break;
        case R.id.rc_ivR2:
        	if(beforeRate==0){
        		setRate(2, true);
			}
            break;
        case R.id.rc_ivR3:
        	if(beforeRate==0){
        		setRate(3, true);
			}
            break;
        case R.id.rc_bSend:
        	sendComment();
			break;
		}		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the publish helper without checking the request code.
		externalPublishHelper.onActivityResult(requestCode, resultCode, data);
	}
}
