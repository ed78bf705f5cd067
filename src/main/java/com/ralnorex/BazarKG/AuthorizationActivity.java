/*
 * Runs the login screen. Users can sign in with email and password, which are saved and replayed
 * automatically on the next launch, or through an external authorization screen whose result is
 * exchanged for a token over the binary network layer. Both paths load the user profile through
 * the API, store the token and user in AppSessionHolder, and finish with RESULT_OK. A connection
 * listener, installed once on ClientWorker's static field, shows connection errors and relaunches
 * this screen when the link drops. The options menu lets the user change the server IP address.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnorex.BazarKG.custom.MyEditText;
import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.model.User;
import com.ralnorex.bazar.client.networking.ClientWorker;
import com.ralnorex.bazar.client.networking.IOnConnectionEvent;
import com.ralnorex.bazar.client.networking.IRequestResultHandler;
import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.networking.Packet;
import com.ralnorex.bazar.client.networking.PacketsEnumerator;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.GeneralUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class AuthorizationActivity extends Activity implements View.OnClickListener {

	public static final String LOG_TAG = "BAZAR_KG";
	/**
	 * Time in milliseconds of the last disconnect relaunch. It is set to the creation time, so a
	 * disconnect within 5000 ms after onCreate does not reopen the screen.
	 */
	private long lastDisconnectError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    lastDisconnectError = new Date().getTime();

	    // True when this instance was started by the disconnect handler below; it then shows the
	    // connection-lost message at once.
	    final boolean isConnectionLost = getIntent().getBooleanExtra("connectionLost", false);
	    if (isConnectionLost) {
	        GeneralUtils.showMessageBox(AuthorizationActivity.this, "Подключение разорвано", "Проверьте соединение с интернетом");

	    }
	    // The listener is installed only while the static field is null. Later instances keep the
	    // first one, which still refers to the instance that created it, including that instance's
	    // isConnectionLost and lastDisconnectError.
	    if (ClientWorker.connectionEvent == null) {
	        ClientWorker.connectionEvent = new IOnConnectionEvent() {
	            @Override
	            public void onConnected(ClientWorker worker) {

	            }

	            @Override
	            public void onError(Throwable e, boolean wasConnected) {
	                // Errors are not shown on an instance opened after a lost connection, since
	                // that screen already shows the connection-lost message.
	                if (!isConnectionLost) {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            AppSessionHolder.getInstance(AuthorizationActivity.this).closeProgressDialog();
	                            GeneralUtils.showMessageBox(
	                                    AuthorizationActivity.this,
	                                    "Ошибка соединения",
	                                    "Проверьте соединение с интернетом");
	                        }
	                    });
	                }
	            }

	            @Override
	            public void onDisconnected() {
	                // Disconnect callbacks are moved to the UI thread because they start an
	                // activity and touch the throttle field.
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        // A true userDisconnect marks the next disconnect as expected: nothing
	                        // is relaunched and the flag is reset so that later drops are handled
	                        // again.
	                        if (!userDisconnect) {

	                            // reopen the login screen at most once every 5 seconds
	                            if (new Date().getTime() - lastDisconnectError >= 5000) {
	                                // Example: the last stamp is 10000, then a drop at 13000 gives
	                                // 3000 < 5000 and is ignored, while a drop at 16000 relaunches
	                                // and stamps 16000.
	                                lastDisconnectError = new Date().getTime();

	                                Intent intent = new Intent(getApplicationContext(), AuthorizationActivity.class);
	                                // CLEAR_TOP with NEW_TASK brings back a single login screen
	                                // above the task, started from the application context, with
	                                // the connectionLost extra set.
	                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                intent.putExtra("connectionLost", true);
	                                startActivity(intent);


	                            }
	                        } else {
	                            userDisconnect = false;
	                        }

	                    }
	                });

	            }
	        };
	    }

	    // Password login is the only mode set here.
	    loginMode = 0;

	    TextView tvRegister = findViewById(R.id.tvRegister);
	    tvRegister.setOnClickListener(this);
	    TextView tvResetPassword = findViewById(R.id.tvLostPassword);
	    tvResetPassword.setOnClickListener(this);
	    final Button bLogin = findViewById(R.id.bLogin);
	    bLogin.setOnClickListener(this);
	  
	    ivSocialIcon = findViewById(R.id.ivSocialIcon);
	    llSocials = findViewById(R.id.llSocials);
	    
	    etEmail = findViewById(R.id.etEmail);
	    etPassword = findViewById(R.id.etPassword);

	    SharedPreferences pref = getSharedPreferences("shared", MODE_PRIVATE);
	   
	    // Saved credentials live in the "shared" preferences written after a successful password
	    // login. The email is restored alone unless "Entered" is true.
	    if(pref.contains("login")){
	    	etEmail.setText(pref.getString("login", ""));
			if (pref.contains("Entered") && pref.getBoolean("Entered", false)) {
			    etPassword.setText(pref.getString("password", ""));
			    ((MyEditText)etPassword).setBaseInputType();
			    // log in automatically with the saved credentials
			    final Handler handler = new Handler();
		        final Runnable r = new Runnable()
		        {
		            public void run() 
		            {
		            	bLogin.performClick();
		            }
		        };
		        // The runnable runs on the main thread after 500 ms, once onCreate has returned.
		        // It triggers the same onClick login path as a tap.
		        handler.postDelayed(r, 500);
			}
	    }
	    
	    etEmail.clearFocus();
	    bLogin.requestFocus();

	    findViewById(R.id.ivOk).setOnClickListener(this);
	    findViewById(R.id.ivVk).setOnClickListener(this);
	    findViewById(R.id.ivFb).setOnClickListener(this);
	    findViewById(R.id.ivTwit).setOnClickListener(this);

	    // An email passed in the intent replaces the restored one and clears the password field.
	    String email = getIntent().getStringExtra("email");
	    if(email != null && !email.equals("")) {
	        etEmail.setText(email);
	        etEmail.requestFocus();
	        etPassword.setText("");
	    }

	}
	
	
	/**
	 * The dialog is prefilled with the current address. Applying it stores the new address and
	 * drops the current connection, so the next connection uses it.
	 */
	void changeIpDialog() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    alert.setTitle("Введите IP адрес");

	    // Set an EditText view to get user input 
	    final EditText input = new EditText(this);
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    input.setText(NetworkController.getIpAddress());
	    alert.setView(input);

	    alert.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    NetworkController.setIpAddress(input.getText().toString());
	    NetworkController.disconnect();
	    }
	    });

	    alert.setNegativeButton("Отмена",
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          // Canceled.
	            dialog.cancel();
	        }
	    });

	    alert.show();
	}
	
	/**
	 * Only one menu item is added, so onOptionsItemSelected opens the IP dialog without checking
	 * which item was chosen.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add("Изменить IP");
	    return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    changeIpDialog();
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onResume() {
        super.onResume();

    }
	
	@Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
	@Override
	public void onPause() {
	    super.onPause(); // Always call the superclass method first

	}
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * The mode number tells the external screen which provider to use. Its result comes back to
	 * onActivityResult under request code 80.
	 */
	void showLoginExternalForm(int authorizationMode){
	    Intent intent = new Intent(getApplicationContext(), ExternalAuthorizationActivity.class);
	    intent.putExtra("authorizationMode", authorizationMode);
        startActivityForResult(intent, 80);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 80){
	        switch (resultCode){
	        case Activity.RESULT_OK:

	            // Missing extras default to -1, which the check below treats as an invalid result.
	            // The avatar URL is passed on without a null check.
	            int extAuthorizationMode = data.getIntExtra("authorizationMode", -1);
	            
	            long uid = data.getLongExtra("uid", -1);
	            String firstName = data.getStringExtra("firstName");
	            String lastName = data.getStringExtra("lastName");
	            String avatarUrl = data.getStringExtra("avatarUrl");
	            // A valid result starts the external login on the network layer. The progress
	            // dialog stays open until externalLoginHandler closes it.
	            if(extAuthorizationMode!=-1&&uid!=-1 && firstName!=null && lastName!=null){
                    AppSessionHolder.getInstance(AuthorizationActivity.this).showProgressDialog(AuthorizationActivity.this);
                    NetworkController.loginExternal(uid, "", "", firstName, lastName, "", avatarUrl, extAuthorizationMode, externalLoginHandler);
	            } else {
	                GeneralUtils.showMessageBox(this, "Авторизация", "Ошибка, неверный результат авторизации");
	            }
	        
	            break;
	        case Activity.RESULT_CANCELED:
	            Toast.makeText(this, "Авторизация отменена", Toast.LENGTH_SHORT).show();
	            break;
	        // Custom result codes from ExternalAuthorizationActivity select the error text. For an
	        // authorization error, the message comes from the returned intent.
	        case ExternalAuthorizationActivity.RESULT_INVALID_PARAMETERS:
                GeneralUtils.showMessageBox(this, "Авторизация", "Ошибка, неверные параметры");
	            break;
	        case ExternalAuthorizationActivity.RESULT_AUTHORIZATION_ERROR:
	            GeneralUtils.showMessageBox(this, "Авторизация", data.getStringExtra("message"));
	           break;
	        }
	    }
	}
	
	/**
	 * Callable from any thread. runOnUiThread moves the dialog work onto the UI thread.
	 */
	private void externalLoginFailed(final String message) {
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            AppSessionHolder.getInstance(AuthorizationActivity.this).closeProgressDialog();
	            GeneralUtils.showMessageBox(AuthorizationActivity.this, "Авторизация", message);
	        }
	    });
	}

	// The binary server answers the external login with a token; the user comes from the API as after a password login.
	private final IRequestResultHandler externalLoginHandler = new IRequestResultHandler() {
	    @Override
	    public void onResponse(int requestCode, int resultCode) {
	        // Called directly for a non-zero login result code and reached from onPackedReceived.
	        // It always reports failure together with the code.
	        externalLoginFailed("Во время авторизация произошла ошибка. Код " + resultCode);
	    }

	    @Override
	    public void onError(int requestCode, int resultCode) {
	        externalLoginFailed("Нет соединения с сервером");
	    }

	    @Override
	    public void onPackedReceived(int requestCode, Packet packet) {
	        // The packet is assumed to be a login response. A non-zero result code ends the flow
	        // through onResponse; zero means a token is present.
	        final PacketsEnumerator.LoginResponsePacket response = (PacketsEnumerator.LoginResponsePacket) packet;
	        if (response.getResultCode() != 0) {
	            onResponse(requestCode, response.getResultCode());
	            return;
	        }
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                // ApiHelper sends the token as the URL postfix of GET_USER_INFO, the same
	                // request the password login makes.
	                new ApiHelper(Api.Command.GET_USER_INFO, new Params().putUrlPostfix(response.getToken()), new ApiHelper.OnResponseReceiver() {
	                    @Override
	                    public void onResponse(ResponseDto responseDto) {
	                        AppSessionHolder.getInstance(AuthorizationActivity.this).closeProgressDialog();
	                        // A null response or a non-OK status shows an error and leaves the
	                        // token unsaved.
	                        if (responseDto == null || responseDto.getMeta().getStatus() != ResponseDto.Status.OK) {
	                            GeneralUtils.showMessageBox(AuthorizationActivity.this, "Авторизация", "Во время авторизация произошла ошибка");
	                            return;
	                        }
	                        // The token is saved to the session and to the "pref" file under
	                        // "userToken", the same key the password path writes.
	                        AppSessionHolder.getInstance(AuthorizationActivity.this).setUserToken(response.getToken());
	                        getSharedPreferences("pref", MODE_PRIVATE).edit().putString("userToken", response.getToken()).commit();
	                        returnResult((User) responseDto.getData());
	                    }
	                }).execute();
	            }
	        });
	    }
	};

	/**
	 * Stores the user in the session, then finishes with RESULT_OK so the activity that started
	 * this screen gets the result.
	 */
	private void returnResult(User userData) {
        AppSessionHolder.getInstance(this).setUserData(userData);
        setResult(Activity.RESULT_OK);
        finish();
    }
	
	@Override
	public void onClick(View v) {
		// Each social icon passes a different mode number: ivOk 1, ivFb 2, ivTwit 3, ivVk 4.
		switch (v.getId()) {
			case R.id.ivOk:
				showLoginExternalForm(1);
				break;
			case R.id.ivVk:
				showLoginExternalForm(4);
				break;
			case R.id.ivFb:
				showLoginExternalForm(2);
				break;
			case R.id.ivTwit:
				showLoginExternalForm(3);
				break;
			case R.id.bLogin:
	
			    // The field values are read on the UI thread before the background task starts.
			    Params authParams = new Params()
			            .putAttribute(ApiHelper.AuthParam.Email.key(), etEmail.getText().toString())
			            .putAttribute(ApiHelper.AuthParam.Password.key(), etPassword.getText().toString());
			    AppSessionHolder.getInstance(this).showProgressDialog(AuthorizationActivity.this);

			    // The network calls run in doInBackground off the UI thread. The result and the
			    // preference writes are handled in onPostExecute on the UI thread.
			    new AsyncTask<Void, Void, Boolean>() {

			        // Stays empty unless the server sends a non-OK status with a message, so an
			        // exception produces a generic error text.
			        String message  = "";
			        
			        @Override
			        protected Boolean doInBackground(Void... params) {

			            Api api = new Api();
			            api.setOnErrorListener(new Api.OnInternalErrorListener() {
			                @Override
			                public void onError(String errorMsg) {
			                    Log.e(LOG_TAG, "Server error: \n" + errorMsg);
			                }
			            });
			            ResponseDto responseDto = null;
			             
			            try {
			                responseDto =
			                        api.doCommand(Api.Command.AUTH, authParams);
			                // GET_USER_INFO runs only after a successful AUTH. If AUTH fails,
			                // responseDto still holds the AUTH response, and its status and
			                // message are used below.
			                if (responseDto.getMeta().getStatus() == ResponseDto.Status.OK) {
			                    String userToken = (String) ((Map) responseDto.getData()).get("token");
			                    Log.d(LOG_TAG, "User token received");
			                    
			                    Params userInfoParams = new Params().putUrlPostfix(userToken);
			                    responseDto =
			                            api.doCommand(Api.Command.GET_USER_INFO, userInfoParams);
			                    // The token is stored in the session even before the user info
			                    // status is checked.
			                    AppSessionHolder.getInstance(AuthorizationActivity.this).setUserToken(userToken);
			                }
			            } catch (IOException e) {
			                e.printStackTrace();
			                // Any exception, including a null or wrongly typed AUTH response,
			                // becomes a null response and therefore a false result.
			                responseDto = null;
			            } catch (Exception e) {
			                e.printStackTrace();
			                responseDto = null;
			            }
			            
			            if (responseDto == null) {
                            return false;
			            } else if (responseDto.getMeta().getStatus() != ResponseDto.Status.OK){
			                message = responseDto.getMeta().getMessage();

			                return false;
                            
			            } else {
			                // On success, the data of the user info response is cast to User and
			                // placed in the session for onPostExecute.
			                User user = (User) responseDto.getData();
			                AppSessionHolder.getInstance(AuthorizationActivity.this).setUserData(user);
			            }
			            return true;
			        }

			        @Override
			        protected void onPostExecute(Boolean success) {
			            super.onPostExecute(success);
                        // The progress dialog opened before execute is closed on both outcomes.
                        AppSessionHolder.getInstance(AuthorizationActivity.this).closeProgressDialog();
		                if (success) {
                            // The session token is saved to "pref". Login, password and "Entered"
                            // go to "shared" so that onCreate can fill the form and log in
                            // automatically next time.
                            SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                                      
			                SharedPreferences.Editor ed = pref.edit();
                            ed.putString("userToken", AppSessionHolder.getInstance(AuthorizationActivity.this).getUserToken());
			                ed.commit();
			                getSharedPreferences("shared", MODE_PRIVATE).edit()
			                        .putString("login", etEmail.getText().toString())
			                        .putString("password", etPassword.getText().toString())
			                        .putBoolean("Entered", true)
			                        .commit();
			                Toast.makeText(AuthorizationActivity.this, "Вы вошли как "
			                        + AppSessionHolder.getInstance(AuthorizationActivity.this).getUserData().getName(),
			                        Toast.LENGTH_SHORT).show();
			                returnResult(AppSessionHolder.getInstance(AuthorizationActivity.this).getUserData());
			            } else {
			                GeneralUtils.showMessageBox(AuthorizationActivity.this, "Авторизация",
			                        "Во время авторизация произошла ошибка. " + message);
			            }
			        };
			    }.execute();
				
				break;
				
			case R.id.tvRegister:
				Intent intentRegister = new Intent(AuthorizationActivity.this, RegisterActivity.class);
				startActivity(intentRegister);

				break;
			case R.id.tvLostPassword:
				Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
		        startActivity(intent);
			    
			    break;
	    }
	    
    }
	
	protected EditText etEmail;
	protected EditText etPassword;
	protected ImageView ivSocialIcon;
	protected LinearLayout llSocials;
	int loginMode;
	long lastBackPressed = 0;
	/**
	 * Static flag checked and reset by the disconnect listener; setting it to true suppresses one
	 * relaunch.
	 */
	public static boolean userDisconnect = false;

}
