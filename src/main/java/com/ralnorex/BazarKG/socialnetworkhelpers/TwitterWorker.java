/*
 * Signs a user in to Twitter with OAuth and a PIN, then posts status updates for them.
 * startAuthorization builds the Twitter client on a background thread, fetches a request token and
 * opens ExternalAuthorizationActivity with its authorization URL under request code 1072.
 * onActivityResult takes the returned PIN and trades it, with the stored request token, for an
 * access token. It then loads the user's profile and passes it to onAuthorizationResult. The
 * twitter, requestToken and activity fields carry state between these steps, so startAuthorization
 * must run before onActivityResult, mark or commentRate. Network calls run on new threads, and
 * listener callbacks are posted to the activity's UI thread.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralnorex.BazarKG.ExternalAuthorizationActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterWorker extends ExternalAuthorization implements IExternalCommentLike {
	Twitter twitter;
	Activity activity;
	RequestToken requestToken;
	IOnPublishResult onPublishResult;

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	@Override
	protected void startAuthorization(final Activity activity) {

		this.activity = activity;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
					// The request token is kept in a field because onActivityResult needs the same
					// token to exchange the PIN.
					requestToken = twitter.getOAuthRequestToken();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(activity, ExternalAuthorizationActivity.class);
							intent.putExtra("authorization_url", requestToken.getAuthorizationURL());
							activity.startActivityForResult(intent, 1072);
						}
					});
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
					onError("Операция не поддерживается");
				} catch (TwitterException ex) {
					ex.printStackTrace();
					onError("Не возможно получить ответ от сервера");
				} catch (Exception ex) {
					ex.printStackTrace();
					onError("Невозможно обратиться к серверу");
				}

			}
		}).start();
	}

	@Override
	public boolean isAuthorized() {
		boolean result = false;
		try {
			// The check needs an authorization that is enabled, and any exception from
			// getAuthorization leaves the result false.
			result = twitter != null && twitter.getAuthorization() != null && twitter.getAuthorization().isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the message to the UI thread with the activity stored by startAuthorization, and does
	 * nothing when no listener is set.
	 */
	void onError(final String message) {
		if (onAuthorizationResult != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onAuthorizationResult.onError(message);
				}
			});
		}
	}

	void onUserDataRetrieve(final User user) {
		if (onAuthorizationResult != null && user != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The display name is split on single spaces, taking the first part as the
					// first name and the second, if any, as the last name. For example, "Ann Lee
					// Smith" gives "Ann" and "Lee", and the third part is dropped.
					onAuthorizationResult.onUserDataRetrieve(user.getId(), user.getName().split(" ")[0], user.getName().split(" ").length > 1 ? user.getName().split(" ")[1] : "",
							user.getProfileImageURL());
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code used in startAuthorization is handled, and other results are
		// ignored here.
		if (requestCode == 1072) {
			if (resultCode == Activity.RESULT_CANCELED) {
				onError("Авторизация отменена");
			} else {
				// The activity returns the PIN under the "result" extra, and it is read before the
				// thread starts so the thread can capture it.
				final String pin = data.getStringExtra("result");
				new Thread(new Runnable() {

					@Override
					public void run() {
						AccessToken accessToken = null;
						try {
							accessToken = twitter.getOAuthAccessToken(requestToken, pin);
						} catch (Exception e) {
							e.printStackTrace();
							onError("Невозможно получить AccessToken");
						}
						// A null token means the exchange failed and onError has already been
						// called, so the profile lookup is skipped.
						if (accessToken != null) {
							Log.d("BAZAR_KG", "" + accessToken.getUserId());

							try {

								final User user = twitter.users().showUser(accessToken.getUserId());
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										onUserDataRetrieve(user);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								onError("Невозможно получить информацию об аккаунте");
							}

						}
					}
				}).start();
			}
		}
	}

	@Override
	public void setOnPublishResult(IOnPublishResult onPublishResult) {
		this.onPublishResult = onPublishResult;
	}

	/**
	 * Reports success on the UI thread, and only when a publish listener has been set.
	 */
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

	void publishError(final String message) {
		if (onPublishResult != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The error code passed to the listener is always 0, and only the message
					// varies.
					onPublishResult.error(0, message);

				}
			});
		}
	}

	@Override
	public void mark(final String container) {
		// The tweet is sent on a new thread because updateStatus is a blocking network call, and
		// the outcome is reported through publishDone or publishError.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					twitter.tweets().updateStatus(String.format("Получена скидка в контейнере %s с помощью Bazar.KG app.", container));
					publishDone();
				} catch (Exception e) {
					e.printStackTrace();
					publishError("Ошибка, не удалось отправить твит");
				}

			}
		}).start();

	}

	@Override
	public void commentRate(final String container, final int rate, final String comment) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The user's comment goes first in the tweet text, followed by the container
					// name.
					twitter.tweets().updateStatus(String.format("%s Мне понравился контейнер %s. Bazar.KG app.", comment, container));
					publishDone();
				} catch (Exception e) {
					e.printStackTrace();
					publishError("Ошибка, не удалось отправить твит");
				}
			}
		}).start();

	}
}
