/*
 * Lets a user request a password reset by email. onCreate wires the reset button to this
 * activity's onClick, which calls resetPassword; that opens a progress dialog and sends the typed
 * address through NetworkController. The request callbacks turn the outcome into a message and
 * pass it to showResult, which closes the dialog and shows a message box.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnorex.bazar.client.networking.IRequestResultHandler;
import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.networking.Packet;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.GeneralUtils;

public class ResetPasswordActivity extends Activity implements View.OnClickListener
{
	EditText etEmail;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);

		Button bReset = findViewById(R.id.rp_bReset);
		bReset.setOnClickListener(this);

		etEmail = findViewById(R.id.rp_etEmail);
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

	/**
	 * The progress dialog opened here is closed only in showResult, so each callback that ends the
	 * request has to reach showResult; onPackedReceived does nothing.
	 */
	private void resetPassword()
	{
		AppSessionHolder.getInstance(this).showProgressDialog(this);
		NetworkController.resetPassword(etEmail.getText().toString(), new IRequestResultHandler()
		{
			@Override
			public void onResponse(int requestCode, int resultCode)
			{
				// A result code of 0 is reported as success; every other code is reported as no
				// user having that email.
				showResult(resultCode == 0 ? "Новый пароль отправлен на вашу почту" : "Пользователь с такой почтой не найден");
			}

			@Override
			public void onError(int requestCode, int resultCode)
			{
				showResult("Нет соединения с сервером");
			}

			@Override
			public void onPackedReceived(int requestCode, Packet packet)
			{
			}
		});
	}

	private void showResult(final String message)
	{
		// Closing the dialog and showing the message box touch views, so both are posted to the UI
		// thread; runOnUiThread runs them at once when already on it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AppSessionHolder.getInstance(ResetPasswordActivity.this).closeProgressDialog();
				GeneralUtils.showMessageBox(ResetPasswordActivity.this, "Восстановление пароля", message);
			}
		});
	}
}
