/*
 * Serves as the sign-up form and, when started with the editMode extra while a user is in the
 * session, as the profile editor. Both modes share the form fields, the gallery avatar picker and
 * validateInputData. The save button then goes to register, which posts a registration request and
 * opens the login screen on success, or to updateUser, which sends the changed profile and copies
 * it into the session through applyDataChange. Avatars are shrunk and encoded by convertImage
 * before either request.
 */
package com.ralnorex.BazarKG;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnorex.BazarKG.custom.MyEditText;
import com.ralnorex.bazar.client.api.Api;
import com.ralnorex.bazar.client.api.Params;
import com.ralnorex.bazar.client.api.ResponseDto;
import com.ralnorex.bazar.client.model.DatabaseClasses;
import com.ralnorex.bazar.client.networking.IRequestResultHandler;
import com.ralnorex.bazar.client.networking.NetworkController;
import com.ralnorex.bazar.client.networking.Packet;
import com.ralnorex.bazar.client.utils.ApiHelper;
import com.ralnorex.bazar.client.utils.AppSessionHolder;
import com.ralnorex.bazar.client.utils.GeneralUtils;

import java.io.ByteArrayOutputStream;

public class RegisterActivity extends Activity implements View.OnClickListener{
	
	EditText etName;
	EditText etEmail;
	EditText etPassword;
	EditText etRepeatPassword;
	ImageView ivAvatar;
	/**
	 * Picked or session avatar; stays null in sign-up mode until an image is chosen, and then no
	 * avatar is sent.
	 */
	Bitmap avatarBitmap = null;
	boolean isEditMode;
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	public static final int RESULT_LOAD_IMAGE = 1001;
	@Override
	public void onCreate(Bundle savedInstanceState){	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);	
		
		isEditMode = false;
		ivAvatar=findViewById(R.id.r_ivAvatar);
		etName=findViewById(R.id.r_etName);
		etEmail=findViewById(R.id.r_etEmail);
		etPassword=findViewById(R.id.r_etPassword);
		etRepeatPassword=findViewById(R.id.r_etPasswordRepeat);
		
		Button bRegister=findViewById(R.id.r_bRegister);
		
		bRegister.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		
		// Edit mode needs both the extra and a session user; with only the extra the screen stays
		// a plain sign-up form.
		if(getIntent().getBooleanExtra("editMode", false) && AppSessionHolder.getInstance(this).getUserData()!=null){			
			ivAvatar.setImageBitmap(avatarBitmap=AppSessionHolder.getInstance(this).getBitmapAvatar());
			etName.setText(AppSessionHolder.getInstance(this).getUserData().getName());
			// A stored mail is shown locked so it cannot be edited; an empty one leaves the field
			// editable and shows the notice.
			if(!AppSessionHolder.getInstance(this).getUserData().getMail().trim().equals("")){
				etEmail.setText(AppSessionHolder.getInstance(this).getUserData().getMail());
				etEmail.setClickable(false);
				etEmail.setFocusable(false);
			}
			else{
				findViewById(R.id.r_tvNotification).setVisibility(View.VISIBLE);
			}
			bRegister.setText("Сохранить");			
							
			LinearLayout llSettingsButtons=findViewById(R.id.r_llSettingsButtons);
			llSettingsButtons.setVisibility(View.VISIBLE);
			ImageView ivInfo=findViewById(R.id.r_ivInfo);
			ImageView ivExit=findViewById(R.id.r_ivExit);
			ivInfo.setOnClickListener(this);
			ivExit.setOnClickListener(this);
			
			isEditMode=true;
		}	
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.r_ivAvatar:
			setImage();
			break;
		case R.id.r_bRegister:
			if(isEditMode)
			    updateUser();
			else
			{
				register();
			}				
			break;
		case R.id.r_ivInfo:
			AppSessionHolder.getInstance(this).openInfo(this);
			break;
		case R.id.r_ivExit:
			AppSessionHolder.getInstance(this).exit(this);			
			break;
		}		
	}

	/**
	 * Scales the image so its longer side is 300 px, keeping the aspect ratio, then encodes it as
	 * PNG. E.g. 600x400 gives ratio 1.5 and 300x200; 400x600 gives 200x300; a square takes the
	 * else branch and becomes 300x300. Smaller images are scaled up the same way. On any failure
	 * it shows a message box and returns null, which callers treat as a reason to stop.
	 */
	byte[] convertImage(Bitmap bitmap){
		ByteArrayOutputStream out = null;
		byte[] byteArrayImage = null;
		try {
			out= new ByteArrayOutputStream();
			float ratio = (float)bitmap.getWidth()/bitmap.getHeight(), factor = 300.f;
			int newWidth = 300, newHeight = 300;
			if(bitmap.getWidth()>bitmap.getHeight()){
				newWidth=(int)factor;
				newHeight=(int)(factor/ratio);
			}
			else{
				newHeight=(int)factor;
				newWidth=(int)(factor*ratio);
			}
			
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			byteArrayImage=out.toByteArray();			
		}
		catch(Exception ex){
			ex.printStackTrace();
			GeneralUtils.showMessageBox(
					this,
					"Регистрация", 
				"Неверный формат аватара. Выберите другое изображение");
		}
		finally{
			if(out!=null)
				try{
					out.close();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
		}
		return byteArrayImage;
	}
	/**
	 * Checks fields in a fixed order and stops at the first failure, showing one message box for
	 * it. The password checks run only when ignoreValidatePassword is false.
	 */
	boolean validateInputData(boolean ignoreValidatePassword){
		if(((MyEditText)etName).isEmpty()){
			GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Укажите имя");
			return false;
		}
		else if(!etName.getText().toString().matches("[[a-z][A-Z][а-я][А-я][0-9]Ёё]+")){
			GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Имя содержит недопустимые символы");
			return false;
		}
		else if(((MyEditText)etEmail).isEmpty()){
			GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Укажите электронную почту");
			return false;
		}
		else if(!etEmail.getText().toString().matches("[a-zA-Z0-9\\-\\_\\.]+@[a-zA-Z0-9\\-\\_\\.]+\\.[a-zA-Z0-9]+")){
			GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Электронная почта имеет не верный формат или содержит недопустимые символы");
			return false;
		}
		else if(!ignoreValidatePassword){
			if(((MyEditText)etPassword).isEmpty()){
				GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Укажите пароль");
				return false;
			}
			else if(etPassword.getText().toString().matches(".*[[а-я][А-я]].*")){
				GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Пароль содержит недопустимые символы");
				return false;
			}
			else if(etPassword.getText().length()<6){
				GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Длина пароля должна быть не менее шести символов");
				return false;
			}
			else if(!etPassword.getText().toString().equals(etRepeatPassword.getText().toString())){
				GeneralUtils.showMessageBox(RegisterActivity.this, "Регистрация", "Пароли не совпадают");
				return false;
			}			
		}
		return true;
	}
	void updateUser()
	{
		// An empty password field keeps the password, so its checks are skipped.
		final boolean isNewPassword = !((MyEditText)etPassword).isEmpty();
		if(!validateInputData(!isNewPassword))
			return;
		// When conversion fails, convertImage has already shown its own message, so this returns
		// without another.
		byte[] byteArrayImage=null;
		if(avatarBitmap!=null){
			byteArrayImage = convertImage(avatarBitmap);
			if(byteArrayImage==null)
				return;
		}
		DatabaseClasses.User userData = new DatabaseClasses.User();
		userData.setToken(AppSessionHolder.getInstance(this).getUserToken());
		userData.setName(etName.getText().toString());
		userData.setMail(etEmail.getText().toString());
		// With no new password typed, no password is set, so the request carries none.
		if(isNewPassword)
			userData.setPassword(etPassword.getText().toString());
		// May be null when no avatar is set; in edit mode the session avatar is re-encoded on
		// every save.
		userData.setAvatarImageBytes(byteArrayImage);
		AppSessionHolder.getInstance(this).showProgressDialog(this);
		NetworkController.updateUser(userData, new IRequestResultHandler() {
			@Override
			public void onResponse(int requestCode, final int resultCode) {
				// Dialog and message work is posted to the UI thread because it touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppSessionHolder.getInstance(RegisterActivity.this).closeProgressDialog();
						// A result code of 0 is the only success; on any other code the session
						// copy is left unchanged.
						if(resultCode==0){
							applyDataChange();
							GeneralUtils.showMessageBox(RegisterActivity.this, "Профиль", "Данные профиля сохранены");
						}
						else
							GeneralUtils.showMessageBox(RegisterActivity.this, "Профиль", "Не удалось сохранить данные профиля");
					}
				});
			}
			@Override
			public void onError(int requestCode, int resultCode) {
				// Errors take the same path, so the dialog closes and an error with a nonzero code
				// shows the failure message.
				onResponse(requestCode, resultCode);
			}
			@Override
			public void onPackedReceived(int requestCode, Packet packet) {
			}
		});
	}
	/**
	 * Copies the saved avatar, name and mail into the session user so it matches what was sent;
	 * the password is not kept there.
	 */
	void applyDataChange(){
		AppSessionHolder.getInstance(this).setBitmapAvatar(avatarBitmap);
		AppSessionHolder.getInstance(this).getUserData().setName(etName.getText().toString());
		AppSessionHolder.getInstance(this).getUserData().setMail(etEmail.getText().toString());
	}
	void register(){
		if(!validateInputData(false))
			return;
		byte[] byteArrayImage=null;
		if(avatarBitmap!=null){
			byteArrayImage = convertImage(avatarBitmap);	
			if(byteArrayImage==null){
				GeneralUtils.showMessageBox(this, "Регистрация", 
					"Ошибка преобразования изображения");
				return;
			}
		}
		Params params=new Params()
							.putAttribute(ApiHelper.RegisterParam.Name.key(), etName.getText().toString())
							.putAttribute(ApiHelper.RegisterParam.Password.key(), etPassword.getText().toString())
							.putAttribute(ApiHelper.RegisterParam.Email.key(), etEmail.getText().toString());
			
		// The avatar attribute is added only when an image was chosen and converted.
		if(byteArrayImage!=null)
			params.putAttribute(ApiHelper.RegisterParam.Avatar.key(), byteArrayImage);
		
		AppSessionHolder.getInstance(this).showProgressDialog(this);
		
		new ApiHelper(Api.Command.REGISTRATION, params, new ApiHelper.OnResponseReceiver() {
			@Override
			public void onResponse(final ResponseDto responseDto) {
				AppSessionHolder.getInstance(RegisterActivity.this).closeProgressDialog();
				// A null response gets the generic message; a non-OK status appends the server's
				// own message.
				if (responseDto == null) {					
					GeneralUtils.showMessageBox(
							RegisterActivity.this, "Регистрация", 
							"Во время регистрации произошла ошибка");
	                return;
				} else if (responseDto.getMeta().getStatus() != ResponseDto.Status.OK) {
					GeneralUtils.showMessageBox(
							RegisterActivity.this, "Регистрация", 
							"Во время регистрации произошла ошибка. "+
							responseDto.getMeta().getMessage());
	                return;
	            } else {
	            	Toast.makeText(RegisterActivity.this, "Регистрация прошла успешно", Toast.LENGTH_SHORT).
	            	show();
	            	Intent intent=new Intent(RegisterActivity.this, AuthorizationActivity.class); 
    				// Passes the entered email to the login screen; CLEAR_TOP removes the
    				// activities above it, this one included, if it is already in the back stack.
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("email", etEmail.getText().toString());
    				startActivity(intent);
	            }
			}
		}).execute();		
	}
	void setImage(){
		// Opens the gallery; the chosen image comes back in onActivityResult under
		// RESULT_LOAD_IMAGE.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_LOAD_IMAGE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    try {
		    if (requestCode == RESULT_LOAD_IMAGE) {
		        if (resultCode == RESULT_OK && null != data) {
			        Uri selectedImage = data.getData();
			        // Resolves the picked content URI to a file path through the MediaStore DATA
			        // column, then decodes that file.
			        String[] filePathColumn = { MediaStore.Images.Media.DATA };
				
			        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			        String picturePath;
			        try {
			        	cursor.moveToFirst();
				
			        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        	picturePath = cursor.getString(columnIndex);
			        } finally {
			        	cursor.close();
			        }
				
			        // decodeFile returns null for unreadable or non-image files; the previous
			        // avatar is then kept.
			        Bitmap loadedBitmap=BitmapFactory.decodeFile(picturePath);
			        if(loadedBitmap!=null){
			        	ivAvatar.setImageBitmap(avatarBitmap=loadedBitmap);
			        }
			        else
			        {
			        	Toast.makeText(getApplicationContext(), 
			        			"Не удалось загрузить изображение", Toast.LENGTH_LONG).
			        			show();
			        }
                }
		        else {
			        Toast.makeText(getApplicationContext(), "Изображение не загруженно", Toast.LENGTH_LONG).show();
		        }
		    }
	    } catch (Exception e) {
	    	// Any other failure, such as a null cursor, only shows a toast and keeps the current
	    	// avatar.
	    	e.printStackTrace();
	        Toast.makeText(getApplicationContext(), "Ошибка загрузки изображения", Toast.LENGTH_LONG)
	                .show();
	    }
	}
}
