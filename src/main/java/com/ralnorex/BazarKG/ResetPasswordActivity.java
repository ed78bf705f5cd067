package com.ralnorex.BazarKG;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnorex.bazar.client.utils.AppSessionHolder;

/**
 * Screen with an email field and a reset button; clicks are dispatched by view id.
 */
public class ResetPasswordActivity extends Activity implements View.OnClickListener
{
	EditText etEmail;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);

		Button bReset = (Button) findViewById(R.id.rp_bReset);
		bReset.setOnClickListener(this);

		etEmail = (EditText) findViewById(R.id.rp_etEmail);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.rp_bReset:
			resetPassword();
			break;

		default:
			break;
		}
	}

	private void resetPassword()
	{
		// Shows the session holder's progress dialog, owned by this activity.
		AppSessionHolder.getInstance(this).showProgressDialog(this);
	}
}
