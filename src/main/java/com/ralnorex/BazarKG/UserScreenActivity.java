/*
 * Shows the signed-in user's name and avatar, both read from the shared AppSessionHolder session.
 * Taps on three icons go through onClick: settings opens the registration screen with an edit
 * flag, and exit and info are handed to the session holder.
 */
package com.ralnorex.BazarKG;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnorex.bazar.client.model.User;
import com.ralnorex.bazar.client.utils.AppSessionHolder;

public class UserScreenActivity extends FragmentActivity implements View.OnClickListener
{
	private OrganizationListFragment organizationListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_screen);

		TextView tvUserName = findViewById(R.id.us_tvUserName);
		User userInfo = AppSessionHolder.getInstance(this).getUserData();
		// getUserData may return null, and then the name field is set to an empty string instead
		// of failing.
		tvUserName.setText(userInfo != null ? userInfo.getName() : "");

		ImageView ivMorda = findViewById(R.id.us_ivMorda);
		ivMorda.setImageBitmap(AppSessionHolder.getInstance(this).getBitmapAvatar());

		ImageView ivExit = findViewById(R.id.us_ivExit);
		ivExit.setOnClickListener(this);

		ImageView ivSettings = findViewById(R.id.us_ivSettings);
		ivSettings.setOnClickListener(this);

		findViewById(R.id.us_ivInfo).setOnClickListener(this);

	}

	/**
	 * Reuses RegisterActivity and passes the boolean extra editMode set to true, marking the
	 * launch as an edit of the current profile.
	 */
	void openSettings()
	{
		Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
		intent.putExtra("editMode", true);
		startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.us_ivSettings:
			openSettings();
			break;

		case R.id.us_ivExit:
			// The activity is passed in so the session holder can act on this screen.
			AppSessionHolder.getInstance(this).exit(this);
			break;

		case R.id.us_ivInfo:
			AppSessionHolder.getInstance(this).openInfo(this);
			break;

		default:
			break;
		}
	}
}
