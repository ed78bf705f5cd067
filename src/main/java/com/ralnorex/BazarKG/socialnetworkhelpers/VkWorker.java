/*
 * Signs a user in through the VK SDK and posts messages to their wall. startAuthorization stores
 * the activity, initializes the SDK with sdkListener and requests the "wall" scope. When the SDK
 * receives a new token or accepts an existing one, the listener calls getVkUserData, which loads
 * the current user and passes the id, names and photo to onAuthorizationResult. onActivityResult
 * forwards results to VKUIHelper so the SDK can finish its login flow. mark and commentRate format
 * a message and post it through startPost, whose result reaches onPublishResult on the UI thread,
 * so startAuthorization must have set activity first.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

public class VkWorker extends ExternalAuthorization implements IExternalCommentLike{

	protected static final String VK_APP_ID = "YOUR_VK_APP_ID";
	IOnPublishResult onPublishResult;
	Activity activity;
	/**
	 * The SDK reports authorization events through this listener, which is registered by
	 * VKSdk.initialize in startAuthorization.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			// Shows the SDK's captcha dialog for the request that failed with a captcha error.
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			// An expired token starts authorization again with the same scope.
			VKSdk.authorize(vkScope);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			// A denial is shown in a dialog on the stored activity and is not passed to
			// onAuthorizationResult.
			new AlertDialog.Builder(activity).setMessage(authorizationError.errorMessage).show();
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// Both a new token and an accepted existing token lead to the same profile request.
			getVkUserData();
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			getVkUserData();
		}
	};

	/**
	 * The only permission requested, used by every authorize call in this class.
	 */
	private static final String[] vkScope = new String[] { "wall" };

	@Override
	protected void startAuthorization(Activity activity) {
		this.activity = activity;
		VKUIHelper.onCreate(activity);
		VKSdk.initialize(sdkListener, VK_APP_ID);
		VKSdk.authorize(vkScope, true, false);
	}

	@Override
	public boolean isAuthorized() {
		return VKSdk.getAccessToken() != null && !VKSdk.getAccessToken().isExpired();

	}

	private void getVkUserData() {
		// Several photo sizes are requested, but onUserDataRetrieve uses only photo_200.
		VKRequest request = VKApi.users().get(VKParameters.from("owner_id", "", "fields", "photo_200_orig, photo_200, photo_400_orig"));
		request.secure = true;
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				try {
					// The parsed model is treated as a list whose first element is the user. A
					// different type or an empty list throws here and is reported as an error.
					VKApiUser user = ((VKList<VKApiUser>) response.parsedModel).get(0);
					onUserDataRetrieve(user);
				} catch (Exception e) {
					e.printStackTrace();
					VkWorker.this.onError("Ошибка отправки запроса авторизации");
				}
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				super.attemptFailed(request, attemptNumber, totalAttempts);
				// An attempt that is retried reports nothing; a final failure reaches onError below.
			}

			@Override
			public void onError(VKError error) {
				super.onError(error);
				VkWorker.this.onError("Ошибка авторизации");
			}
		});
	}

	/**
	 * Unlike the publish callbacks, this calls the listener directly on the current thread instead
	 * of posting to the UI thread.
	 */
	void onError(final String message) {
		if (onAuthorizationResult != null) {
			onAuthorizationResult.onError(message);
		}
	}

	void onUserDataRetrieve(final VKApiUser user) {
		if (onAuthorizationResult != null && user != null) {
			onAuthorizationResult.onUserDataRetrieve(user.id, user.first_name, user.last_name, user.photo_200);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends msg through wall.post as a secure request. Completion calls publishDone and a final
	 * error calls publishError, while retried attempts report nothing.
	 */
	void startPost(String msg) {
		VKRequest post = VKApi.wall().post(VKParameters.from("message", msg));
		post.secure = true;
		post.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				publishDone();
				Log.d("VK", "POST done");
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				super.attemptFailed(request, attemptNumber, totalAttempts);
			}

			@Override
			public void onError(VKError error) {
				super.onError(error);
				publishError("Не удалось отправить пост");
			}
		});
	}

	@Override
	public void setOnPublishResult(IOnPublishResult onPublishResult) {
		this.onPublishResult = onPublishResult;

	}

	void publishDone() {
		if (onPublishResult != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onPublishResult.done();

				}
			});
		}
	}

	/**
	 * Error reports always carry code 0, matching the Twitter version of this callback.
	 */
	void publishError(final String message) {
		if (onPublishResult != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onPublishResult.error(0, message);

				}
			});
		}
	}

	@Override
	public void mark(String container) {

		// The try covers only formatting and starting the request. Network failures arrive later
		// through startPost's onError, not through this catch.
		try {
			String msg = String.format("Получена скидка в контейнере %s с помощью Bazar.KG app.", container);
			startPost(msg);
		} catch (Exception e) {
			e.printStackTrace();
			publishError("Ошибка, не удалось отправить отметку");
		}

	}

	@Override
	public void commentRate(String container, int rate, String comment) {
		try {
			// The comment is placed before the container name, using the same wording as the tweet
			// sent by the Twitter version.
			String msg = String.format("%s Мне понравился контейнер %s. Bazar.KG app.", comment, container);
			startPost(msg);
		} catch (Exception e) {
			e.printStackTrace();
			publishError("Ошибка, не удалось отправить отметку");
		}
	}
}
