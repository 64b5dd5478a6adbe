/*
 * Serves as the shared base activity for the app's screens. It keeps the latest created or resumed
 * instance in a static field so static helpers have a live context, and it registers non-splash
 * screens in the application's open-activities list. It handles Facebook, Dropbox and Instagram
 * logins: each token is saved in shared preferences under a fixed key, and the static
 * socialNetworkListeners are told about each login and logout. All screens share one
 * reference-counted progress dialog, and checkUploadingPhotos holds a purchase step until the
 * photo upload controller has finished its queue. The class also builds the share chooser, picks
 * euro or pound pricing, and restarts from the splash screen after more than an hour in the
 * background.
 */
package com.renrivio.renrivio.application;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.emma.android.eMMa;
import com.emma.android.eMMaWebViewInterface;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.SplashActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.constants.Constants;
import com.renrivio.renrivio.controllers.FacebookController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.exception.NetworkException;
import com.renrivio.renrivio.listeners.ContactsShareListener;
import com.renrivio.renrivio.listeners.NewFacebookPermissionListener;
import com.renrivio.renrivio.listeners.PhotoUploadListener;
import com.renrivio.renrivio.listeners.ShareAlbumListener;
import com.renrivio.renrivio.listeners.SocialNetworkListener;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.socialNetwork.RenrivioDropboxAPI;
import com.renrivio.renrivio.socialNetwork.InstagramAPI;
import com.renrivio.renrivio.utils.AlbumsHelper;
import com.renrivio.renrivio.utils.RenrivioProgressDialog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RenrivioMasterActivity extends FragmentActivity implements
		ContactsShareListener, eMMaWebViewInterface {

	/**
	 * Receives the accumulated contact emails from both onActivityResult and onFinishContacts;
	 * both skip the callback while this is null.
	 */
	private ShareAlbumListener shareListener;
	private String shareMail;
	private String shareNombre;

	/**
	 * Starts as euro; setCurrency may switch it, and getCurrencyString and getCurrencyCode map it
	 * to a symbol or a lowercase code.
	 */
	protected Currency currentCurrency = Currency.kEuro;

	private boolean instagramRedirect = false;

	/**
	 * The most recently created or resumed instance. loginFacebook, networkError, showError,
	 * getErrorString and the Instagram token task all use it as their context, so some activity
	 * must have passed through onCreate before any of them is called.
	 */
	private static RenrivioMasterActivity activity;

	/**
	 * Used as a request code: onActivityResult merges returned contacts only when the request code
	 * is this value and the result is RESULT_OK. Any other request code goes to the Facebook
	 * session.
	 */
	public static final int SHARE_CONTACTS_OK = 1111;
	public static final int SHARE_CONTACTS_CANCEL = 2222;

	/**
	 * Extra key for a HashMap<String, String> of contacts; onActivityResult casts the extra to
	 * that type and copies every entry into mailsToSend.
	 */
	public static final String SHARE_CONTACTS_MAILS_KEY = "mailsToSend";

	public static final String EURO = "\u20ac";
	public static final String POUND = "\u00a3";

	public static ContactsShareListener contactsShareListener;

	/**
	 * One dialog shared by every screen. showProgressDialog creates it lazily with the calling
	 * activity as context. dismissProgressDialog drops it when the counter reaches zero, and
	 * onCreate also drops it.
	 */
	public static RenrivioProgressDialog progressDialog;

	private UiLifecycleHelper uiHelper;

	/**
	 * Created lazily in onResume; onActivityResult calls every listener in this list after a
	 * Facebook result that carries data.
	 */
	public static ArrayList<NewFacebookPermissionListener> facebookPermissionsListeners;
	/**
	 * Created lazily in onResume. saveSocialNetworkToken and logoutSocialNetwork iterate it
	 * without a null check, so they depend on onResume having run at least once.
	 */
	public static ArrayList<SocialNetworkListener> socialNetworkListeners;

	/**
	 * Holds the Dropbox API while an OAuth flow is under way. onResume finishes the flow and then
	 * sets it to null; getDropbox rebuilds it from the stored token when needed.
	 */
	private static DropboxAPI<AndroidAuthSession> mDBApi;

	/**
	 * Once true, checkUploadingPhotos returns true at once, whatever the controller's status; the
	 * failure paths set it back to false.
	 */
	public boolean uploadFinished = false;

	/**
	 * Collects contact keys and values across selections; a repeated key overwrites the earlier
	 * value. Nothing in this class clears it, so entries from earlier picks are sent again on
	 * later ones.
	 */
	HashMap<String, String> mailsToSend = new HashMap<String, String>();

	public static boolean showSaveShareButtons = true;

	int realcount = 0;

	protected static final String EURO_CC = "eur";
	protected static final String POUND_CC = "gbp";

	/**
	 * Activities queued for closing as a group; closeAllGarbageActivities finishes each one and
	 * then empties the list.
	 */
	public static List<Activity> garbageCompraActivities = new ArrayList<Activity>();

	/**
	 * Counts outstanding show requests. Each show adds one, and takes it back if show() throws;
	 * each dismiss subtracts one, with a floor of zero. Example: two shows followed by one dismiss
	 * leave 1, so the dialog stays up; the second dismiss reaches 0 and hides it.
	 */
	private static int totalProgressShowing = 0;

	// The main click listener for eMMa work
	@Override
	public void oneMMaWebviewClick(String url) {
		LogBZ.d("On WebviewClick: " + url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Takes over the static context before the other setup steps, so helpers called during
		// creation see this screen.
		activity = this;

		// Splash screens stay out of the open-activities list, so the bulk finish in onStart never
		// reaches them.
		if (!(this instanceof SplashActivity))
			((RenrivioApplication) getApplicationContext()).getOpenActivities()
					.add(this);

		// Only logs session exceptions; login results are handled by the callback that
		// loginFacebook passes to openActiveSession.
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (exception != null) {
					LogBZ.getInstance().printStackTrace(exception);
				}

			}
		};

		// onDestroy and onActivityResult forward to this helper, and loginFacebook reaches it
		// through the static activity.
		uiHelper = new UiLifecycleHelper(this, statusCallback);

		// Dismiss and reset the progress dialog
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// The old dialog was built with an earlier activity as its context. Dropping it and
		// zeroing the counter makes the next show build a fresh dialog for this screen.
		progressDialog = null;
		totalProgressShowing = 0;

		// activation eMMa Communication
		if (!(this instanceof SplashActivity)) {
			// Runs on every onCreate of a non-splash screen, asking the eMMa library to check for
			// its strip, banner and ad ball on this activity.
			eMMa_Communication();
		}
	}

	private void eMMa_Communication() {
		// Have to set the webview url scheme
		eMMa.setUrlSchemeForWebView("renrivio");
		// Checks for the auto-strip to be displayed
		eMMa.checkForStrip(this);
		// checks for the banner to be displayed
		eMMa.checkForBanner(this);
		// checks for the Round Button to be displayed
		eMMa.checkForAdBall(this);
	}

	/**
	 * Returns the inflater of the static current activity, so it fails before the first onCreate
	 * sets that field.
	 */
	public static LayoutInflater getRenrivioLayoutInflater() {
		return activity.getLayoutInflater();
	}

	public static Context getContext() {
		return activity;
	}

	/**
	 * With setFlags, the mask equals the flag, so only the full-screen bit of the window flags
	 * changes.
	 */
	private void configuraFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning from another screen makes this one the static context again, because onCreate
		// is not run a second time.
		activity = this;

		if (socialNetworkListeners == null)
			socialNetworkListeners = new ArrayList<SocialNetworkListener>();

		if (facebookPermissionsListeners == null)
			facebookPermissionsListeners = new ArrayList<NewFacebookPermissionListener>();

		// loginDropbox sends the user to Dropbox's own authentication. When they come back, this
		// resume checks whether it succeeded, finishes the session and saves the OAuth2 token,
		// which also notifies the listeners.
		if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()) {
			try {
				mDBApi.getSession().finishAuthentication();

				String accessToken = mDBApi.getSession()
						.getOAuth2AccessToken();

				saveSocialNetworkToken("dropbox_token",
						accessToken);
			} catch (IllegalStateException e) {
				LogBZ.getInstance().printStackTrace(e);
			}

			// Nulled even when finishing throws, so the same flow is not completed again on a
			// later resume; getDropbox creates a new API on demand.
			mDBApi = null;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Removes this screen from the open-activities list that onCreate added it to, then lets
		// the Facebook helper release its resources.
		super.onDestroy();
		((RenrivioApplication) getApplicationContext()).getOpenActivities()
				.remove(this);
		uiHelper.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Contact-picker result: each returned entry is merged into mailsToSend, and the listener
		// receives the whole accumulated map together with the "contactTye" extra.
		if (requestCode == SHARE_CONTACTS_OK && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				HashMap<String, String> mails = (HashMap<String, String>) data
						.getExtras().get(SHARE_CONTACTS_MAILS_KEY);
				for (String s : mails.keySet()) {
					String uri = mails.get(s);
					mailsToSend.put(s, uri);
				}
				if (shareListener != null)
					shareListener.onEmailConfigured(shareMail, shareMail,
							mailsToSend, data.getExtras().getString(
									"contactTye"));
			}
		} else {
			// Any other result first goes to the Facebook session, then to every permission
			// listener when data is present, then to uiHelper for dialog callbacks. A missing
			// active session or any other exception ends up in the catch and is only logged.
			try {
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);

				if (data != null)
					for (NewFacebookPermissionListener listener : facebookPermissionsListeners) {
						listener.onPermissionReceived(Session
								.getActiveSession());
					}

				uiHelper.onActivityResult(requestCode, resultCode, data,
						new FacebookDialog.Callback() {

							@Override
							public void onError(FacebookDialog.PendingCall pendingCall,
									Exception error, Bundle data) {
								if (error != null)
									LogBZ.getInstance().printStackTrace(error);
							}

							@Override
							public void onComplete(FacebookDialog.PendingCall pendingCall,
									Bundle data) {
								LogBZ.getInstance().d("FACEBOOK CON COMPLETE - "
										+ data.toString());
							}
						});
			} catch (Exception e) {
				LogBZ.getInstance().printStackTrace(e);
			}
		}
	}

	/**
	 * Empties the cached Dropbox albums, then removes the stored token and notifies the listeners.
	 */
	public static void logoutDropbox() {
		if (AlbumsHelper.getInstance().getDropboxAlbums() != null)
			AlbumsHelper.getInstance().getDropboxAlbums().clear();
		logoutSocialNetwork("dropbox_token");
	}

	/**
	 * Shows a dialog that fills the screen with a WebView on the Instagram authorization page.
	 * InstagramWebViewClient watches each page start for the returned code and starts the token
	 * exchange.
	 */
	public static void loginInstagram(Activity activity) {
		final Dialog instagramDialog = new Dialog(activity);

		instagramDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		instagramDialog.setCancelable(true);
		instagramDialog.setCanceledOnTouchOutside(false);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final WebView instagramWeb = new WebView(activity);
		instagramWeb.setLayoutParams(params);
		instagramWeb.setFocusable(true);
		instagramWeb.requestFocus(View.FOCUS_DOWN);
		instagramWeb.setWebViewClient(new InstagramWebViewClient(instagramDialog));
		// Gives the WebView focus on touch down or up when it lacks it. Returning false lets the
		// WebView still handle the touch itself.
		instagramWeb.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		WebSettings webSettings = instagramWeb.getSettings();
		// The login page needs JavaScript, DOM storage and pop-up windows enabled to run inside
		// the dialog.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportZoom(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// Asks for an authorization code. The redirect back carries it after "code=", which the
		// client extracts in onPageStarted.
		instagramWeb.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=http://www.photoapp.example/instagramredirect.html&response_type=code");

		// Only a cancel, such as the back key, runs this listener; the client's dismiss() after a
		// successful redirect does not, so that path leaves the WebView in place.
		instagramDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				instagramWeb.destroy();
			}
		});

		instagramDialog.setContentView(instagramWeb);
		instagramDialog.show();
	}

	/**
	 * Merges the picked contacts in the same way as the contact branch of onActivityResult and
	 * passes the caller's contactType through.
	 */
	@Override
	public void onFinishContacts(HashMap<String, String> emails, String contactType) {
		for (String s : emails.keySet()) {
			String uri = emails.get(s);
			mailsToSend.put(s, uri);
		}

		if (shareListener != null) {
			shareListener.onEmailConfigured(shareMail, shareMail, mailsToSend, contactType);
		}
	}

	/**
	 * Empties the cached Instagram albums, then removes the stored token and notifies the
	 * listeners.
	 */
	public static void logoutInstagram() {
		if (AlbumsHelper.getInstance().getInstagramAlbums() != null)
			AlbumsHelper.getInstance().getInstagramAlbums().clear();
		logoutSocialNetwork("instagram_token");
	}

	/**
	 * Adds one to the progress count, then opens the active Facebook session with the login UI.
	 * When the session is open it fetches the user's profile asynchronously and copies the name,
	 * id, a 100x100 picture URL and the email into DataStore.
	 */
	public static void loginFacebook() {
		showProgressDialog(null, activity);

		// Open the active session, asking the user to log in if needed
		Session.openActiveSession(activity, true, new Session.StatusCallback() {

			@Override
			public void call(final Session session, SessionState state,
					final Exception exception) {

				if (state != null && state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
					// do nothing
				}

				// Every callback with a session that is not open dismisses the progress dialog
				// once.
				if (session.isOpened()) {

					Request request = Request.newMeRequest(session,
							new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									activity.uiHelper.trackPendingDialogCall(new FacebookDialog.PendingCall(0));

									if (user != null) {
										DataStore.getInstance().getUser()
												.setAccessToken(session.getAccessToken());
										DataStore.getInstance().getUser()
												.setName(user.getName());
										DataStore.getInstance().getUser()
												.setId(user.getId());
										try {
											DataStore.getInstance()
													.getUser()
													.setImage(ImageRequest.getProfilePictureUrl(user.getId(), 100, 100).toString());
										} catch (URISyntaxException e) {
											LogBZ.getInstance().printStackTrace(e);
										}

										// If the email field is absent, get returns null and
										// toString throws; the catch then keeps the user's
										// previous mail.
										try {
											DataStore.getInstance()
													.getUser()
													.setMail(user.asMap().get("email").toString());
										} catch (Exception e) {
											LogBZ.getInstance().printStackTrace(e);
										}

									// This is the session callback's exception, not the profile
									// request's; with a user but a non-null exception, nothing is
									// saved and the dialog is not dismissed here.
									if (exception == null) {
										// Stores the serialized session through
										// FacebookController, then saves the access token under
										// facebook_token, which notifies the social listeners.
										Bundle savedSession = new Bundle();
										Session.saveSession(session,savedSession);
										FacebookController.saveBundleFile(activity,savedSession);

										saveSocialNetworkToken("facebook_token",session.getAccessToken());

										dismissProgressDialog();
									}
									} else {
										// No user came back from the profile request, so only the
										// progress count is released.
										dismissProgressDialog();
									}
								}
							});

					request.executeAsync();

				} else {
					dismissProgressDialog();
				}

			}
		});
	}

	/**
	 * Clears the cached Facebook albums and blanks the user's name, image and mail before removing
	 * the stored token.
	 */
	public static void logoutFacebook() {
		if (AlbumsHelper.getInstance().getFacebookAlbums() != null)
			AlbumsHelper.getInstance().getFacebookAlbums().clear();
		DataStore.getInstance().getUser().setName("");
		DataStore.getInstance().getUser().setImage("");
		DataStore.getInstance().getUser().setMail("");
		logoutSocialNetwork("facebook_token");
	}

	/**
	 * putString with null removes the key, so checkSocialNetwork reports false from then on.
	 * commit writes synchronously, before the listeners run.
	 */
	private static void logoutSocialNetwork(String key) {
		SharedPreferences.Editor editor = RenrivioApplication
				.loadSharedPreferences().edit();

		editor.putString(key, null);
		editor.commit();

		for (SocialNetworkListener listener : socialNetworkListeners) {
			listener.onLogoutEnded(key);
		}
	}

	/**
	 * Commits synchronously before notifying, so a listener that reads the preferences sees the
	 * new token.
	 */
	private static void saveSocialNetworkToken(String key, String token) {
		SharedPreferences.Editor editor = RenrivioApplication
				.loadSharedPreferences().edit();

		editor.putString(key, token);
		editor.commit();

		for (SocialNetworkListener listener : socialNetworkListeners) {
			listener.onLoginEnded(key);
		}
	}

	/**
	 * Each call builds a new session and API, replacing any earlier mDBApi together with its
	 * token.
	 */
	private static void initDropbox() {
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
				"YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session = new AndroidAuthSession(appKeys, RenrivioDropboxAPI.ACCESS_TYPE);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * Creates the API lazily and, when a token is stored, loads it into the session on every call,
	 * so callers get an authenticated client after a login.
	 */
	public static DropboxAPI<AndroidAuthSession> getDropbox() {
		if (mDBApi == null)
			initDropbox();

		if (checkSocialNetwork("dropbox_token")) {
			mDBApi.getSession().setOAuth2AccessToken(RenrivioApplication.loadSharedPreferences().getString("dropbox_token", ""));
		}

		return mDBApi;
	}

	/**
	 * Starts a fresh session and opens Dropbox's authentication flow from the current activity;
	 * onResume collects the result when the user returns.
	 */
	public static void loginDropbox() {
		initDropbox();

		mDBApi.getSession().startOAuth2Authentication(activity);
	}

	/**
	 * A token counts as present only while its key holds a non-null string; logoutSocialNetwork
	 * removes the key.
	 */
	public static boolean checkSocialNetwork(String key) {
		return RenrivioApplication.loadSharedPreferences().getString(key,
				null) != null;
	}

	/**
	 * Posts to the UI thread, so background network code can call it directly.
	 */
	public static void networkError() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					BZUtils.showSimpleMessage(activity, activity.getString(R.string.internet_error), false);
				} catch (Exception e) {
					LogBZ.getInstance().printStackTrace(e);
				}
			}
		});
	}

	public static void showError(final int errorCode) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					BZUtils.showSimpleMessage(activity,getErrorString(errorCode));
				} catch (Exception e) {
					LogBZ.getInstance().printStackTrace(e);
				}
			}
		});
	}

	/**
	 * Only INSTAGRAM_LOGIN_ERROR maps to a string resource; any other code leaves errorMsg
	 * unchanged.
	 */
	private static String getErrorString(int errorCode) {
		String errorMsg = "";
		switch (errorCode) {
		case Constants.INSTAGRAM_LOGIN_ERROR:
			errorMsg = activity.getString(R.string.error_instagram);
			break;

		default:
			break;
		}

		return errorMsg;
	}

	/**
	 * Shows the shared dialog without a message, not cancelable, with this activity as context.
	 */
	public void showProgressDialog() {
		showProgressDialog(null, this, false);
	}

	/**
	 * Runs on the UI thread and adds one to the counter even when the dialog is already showing.
	 * The cancelable flag and the text are applied only when the dialog was not yet showing. If
	 * the context is finishing, the count still rises without a dialog, so a matching dismiss is
	 * still needed.
	 */
	public static void showProgressDialog(final String text,final Activity context, final boolean cancelable) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null)
					progressDialog = new RenrivioProgressDialog(context);

				totalProgressShowing++;

				if (!progressDialog.isShowing()) {
					if (!context.isFinishing()) {
						try {
							progressDialog.setCancelable(cancelable);
							progressDialog.show();
						} catch (OutOfMemoryError e) {
							LogBZ.e("Out of memory error");
							totalProgressShowing--;
						} catch (Exception e) {
							LogBZ.e("Unknown error: " + e.getLocalizedMessage());
							totalProgressShowing--;
						}
					}

					if (text != null) {
						progressDialog.setMessage(text);
					}
				}
			}
		});
	}

	/**
	 * Same counting rules as the three-argument version, but it leaves the cancelable flag as it
	 * is. A null context is ignored entirely and adds nothing to the count.
	 */
	public static void showProgressDialog(final String text, final Activity context) {
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog == null)
						progressDialog = new RenrivioProgressDialog(context);

					totalProgressShowing++;

					if (!progressDialog.isShowing()) {
						if (!context.isFinishing()) {
							try {
								progressDialog.show();
							} catch (OutOfMemoryError e) {
								LogBZ.e("Out of memory error");
								totalProgressShowing--;
							} catch (Exception e) {
								LogBZ.e("Unknown error: " + e.getLocalizedMessage());
								totalProgressShowing--;
							}
						}

						if (text != null) {
							progressDialog.setMessage(text);
						}
					}
				}
			});
		}
	}

	public void hideProgressDialog() {
		dismissProgressDialog();
	}

	/**
	 * Not posted to the UI thread. Because show adds its count inside a posted runnable, a dismiss
	 * that runs first clamps at zero, and the later show then leaves the dialog up with a count of
	 * 1.
	 */
	public static void dismissProgressDialog() {
		totalProgressShowing--;
		if (totalProgressShowing < 0)
			totalProgressShowing = 0;

		LogBZ.d(" dialog dismiss " + totalProgressShowing);

		if (progressDialog != null && totalProgressShowing == 0) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// Checks if the images from the current product are in its queue to be
	// uploaded to the server
	// If it is adds the photoUploadListener to itself
	// when the photos have finished uploading it will call the callback
	// onPhotosUploaded to proceed
	public boolean checkUploadingPhotos(final Activity context, boolean paidPhotos, final UploadingPhotosCallback callback) {
		// Same check applied to the product that RenrivioAPI currently holds.
		return checkUploadingPhotos(context, RenrivioAPI.getInstance().getCurrentProduct(), paidPhotos, callback);
	}
	/**
	 * Returns true when the controller's queue has finished or uploadFinished is set. Otherwise it
	 * shows a horizontal progress dialog, registers an upload listener and returns false; the
	 * caller must then wait for callback.onPhotosUploaded, which runs on the UI thread.
	 */
	public boolean checkUploadingPhotos(final Activity context, final RenrivioProduct product, final boolean paidPhotos, final UploadingPhotosCallback callback) {
		// Set the product that is being edited, so the controller can update the
		// product photo uuids when process finishes
		RenrivioPhotoUploadController.getInstance(context).setProductToUpload(product);
		// Failed photos are put back in the queue before the status check, so a failed queue does
		// not count as finished.
		if (RenrivioPhotoUploadController.getInstance(this).uploadHasFailed()) {
			RenrivioPhotoUploadController.getInstance(this).retryFailedPhotos();
		}

		if ((RenrivioPhotoUploadController.getInstance(context).getCurrentStatus() == RenrivioPhotoUploadController.QueueUploadStatus.kQueueFinished)
				|| uploadFinished) {
			return true;
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(false);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The bar's maximum is the number of photos that getPhotos(false) returns for this
			// product.
			progressDialog.setMax(product.getPhotos(false).size());
			progressDialog.setCancelable(false);

			// Prefers the controller's public uploadCount field when it is positive, otherwise
			// getUploadCount(). Example: a field of 0 and a method returning 3 gives realcount 3,
			// shown as "3 <of> 5" for five photos.
			realcount = 0;
			if (RenrivioPhotoUploadController.getInstance(getContext()).uploadCount > 0)
				realcount = RenrivioPhotoUploadController.getInstance(getContext()).uploadCount;
			else
				realcount = RenrivioPhotoUploadController.getInstance(context).getUploadCount();

			progressDialog.setMessage(context.getResources().getString(
					R.string.ProcesandoImagenesKey)
					+ "\n"
					+ realcount
					+ " "
					+ context.getResources().getString(R.string.DeFotosKey)
					+ " " + product.getPhotos(false).size());

			// Check if current activity is not finishing before showing dialog,
			// to avoid Unable to add window
			if (!context.isFinishing()) {
				progressDialog.show();
				progressDialog.setProgress(RenrivioPhotoUploadController
						.getInstance(
								context)
						.getUploadCount());
			}

			// Progress and completion events arrive here. Both success and failure marshal to the
			// UI thread because they touch the dialog.
			RenrivioPhotoUploadController.getInstance(context)
					.addPhotoUploadListener(new PhotoUploadListener() {
						@Override
						public void onUploadFinished() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// The finish event clears all upload listeners. When some
									// uploads failed, it shows an alert whose button retries the
									// failed photos and runs this whole check again with the same
									// product and callback, then destroys the controller instance.
									uploadFinished = true;
									progressDialog.dismiss();
									RenrivioPhotoUploadController.getInstance(
											context).clearPhotoUploadListeners();
									if (RenrivioPhotoUploadController.getInstance(context).uploadHasFailed()) {
										LogBZ.d("********** failed onupload finished *******");
										uploadFinished = false;
										RenrivioPhotoUploadController.getInstance(context).showUploadFailedAlert(
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// retry
														// failed
														// images
														RenrivioPhotoUploadController.getInstance(context).retryFailedPhotos();
														checkUploadingPhotos(context, product, paidPhotos, callback);
														dialog.dismiss();
													}
												}, paidPhotos);
										RenrivioPhotoUploadController
												.destroyInstance();
									} else {
										// They have finished, let's proceed
										callback.onPhotosUploaded();
									}
								}
							});
						}

						@Override
						public void onUploadFailed() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Unlike the finish path, this clears the queue and keeps the
									// registered listeners and the controller instance.
									uploadFinished = false;
									progressDialog.dismiss();
									RenrivioPhotoUploadController.getInstance(context).clearQueue();
									LogBZ.d("********** failed onupload failed *******");
									RenrivioPhotoUploadController.getInstance(context).showUploadFailedAlert(
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// retry
													// failed
													// images
													RenrivioPhotoUploadController.getInstance(context).retryFailedPhotos();
													checkUploadingPhotos(context, product, paidPhotos, callback);
													dialog.dismiss();
												}
											}, paidPhotos);
								}
							});
						}

						@Override
						public void onProgressUpdated(final int uploadedImages) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Check if activity is not finishing before
									// calling
									// progressDialog ensures to avoid Activity
									// has leaked window DecorView
									if (!context.isFinishing()) {
										LogBZ.d("UPDATE progress");
										try {
											// The bar's position and the "n <of> m" message both
											// take n from getUploadCount(); realcount is updated
											// only for the later comparison.
											int uploadCount = RenrivioPhotoUploadController.getInstance(context).getUploadCount();
											if (RenrivioPhotoUploadController.getInstance(getContext()).uploadCount > 0)
												realcount = RenrivioPhotoUploadController.getInstance(getContext()).uploadCount;
											else
												realcount = uploadCount;

											progressDialog
													.setProgress(RenrivioPhotoUploadController
															.getInstance(
																	context)
															.getUploadCount());
											progressDialog
													.setMessage(context
															.getResources()
															.getString(
																	R.string.ProcesandoImagenesKey)
															+ "\n"
															+ RenrivioPhotoUploadController
																	.getInstance(
																			context)
																	.getUploadCount()
															+ " "
															+ context
																	.getResources()
																	.getString(
																			R.string.DeFotosKey)
															+ " "
															+ product
																	.getPhotos()
																	.size());
										} catch (Exception e) {
											LogBZ.getInstance().printStackTrace(e);
										}
									}
								}
							});
						}
					});

			// If every photo already counts as uploaded when the check runs, the finish handling
			// happens right away rather than waiting for an event. Example: realcount 5 with 5
			// photos runs the callback before this method returns.
			if (realcount == product.getPhotos(false).size()) {
				uploadFinished = true;
				progressDialog.dismiss();
				RenrivioPhotoUploadController.getInstance(context)
						.clearPhotoUploadListeners();
				if (RenrivioPhotoUploadController.getInstance(context)
						.uploadHasFailed()) {
					LogBZ.d("********** failed onupload finished *******");
					uploadFinished = false;
					RenrivioPhotoUploadController.getInstance(context)
							.showUploadFailedAlert(new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// retry failed images
									RenrivioPhotoUploadController.getInstance(
											context).retryFailedPhotos();
									checkUploadingPhotos(context, product, paidPhotos, callback);
									dialog.dismiss();
								}
							}, paidPhotos);
					RenrivioPhotoUploadController.destroyInstance();
				} else {
					// They have finished, let's proceed
					callback.onPhotosUploaded();
				}
			}
		}

		// Returns false even when the callback above has already run, so callers that proceed in
		// the callback should not also proceed on the return value.
		return false;
	}

	/**
	 * Called once the queue finishes without failures, to let the caller continue its purchase
	 * step.
	 */
	public interface UploadingPhotosCallback {
		void onPhotosUploaded();
	}

	/**
	 * Builds the landing link as the share_landing_page string, then a segment for the product
	 * type, then the product id. Example: a photobook with id 42 gives base + "photobook/42". Any
	 * other product type appends only the id.
	 */
	public void showShareAlert(final RenrivioProduct product) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String shareLink = getString(R.string.share_landing_page);
				switch (product.getProductType()) {
					case RenrivioProductPhotobook:
						shareLink += "photobook/";
						break;
					case RenrivioProductMagnet:
						shareLink += "magnet/";
						break;
					case RenrivioProductLargePrint:
						shareLink += "wallart/";
						break;
					case RenrivioProductPhotoPrint:
						shareLink += "photoprint/";
						break;
				}
				shareLink += product.getProductId();
				LogBZ.d("Share landing: " + shareLink);

				// Get email intent
				Intent Email = new Intent();
				// The email intent is the chooser's main target; its rfc822 type limits the
				// chooser's own list to mail-capable apps.
				Email.setAction(Intent.ACTION_SEND);
				String shareBody = getString(R.string.shareEmailMiralo) + "\n\n"
						+ shareLink +
						"\n\n" + getString(R.string.shareEmailCreado);
				String subject = getString(R.string.shareEmailSubject);
				Email.putExtra(Intent.EXTRA_TEXT, shareBody);
				Email.putExtra(Intent.EXTRA_SUBJECT, subject);
				Email.setType("message/rfc822");

				// Get all installed apps
				PackageManager pm = getPackageManager();
				// The list of installed text/plain senders is used only to find the apps below;
				// each match becomes an explicitly targeted intent with text suited to that app.
				Intent textintent = new Intent(Intent.ACTION_SEND);
				textintent.setType("text/plain");
				Intent openInChooser = Intent.createChooser(Email, "Share alert");
				List<ResolveInfo> resInfo = pm.queryIntentActivities(textintent, 0);
				List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
				for (int i = 0; i < resInfo.size(); i++) {
					// Extract the label, append it, and repackage it in a
					// LabeledIntent

					ResolveInfo ri = resInfo.get(i);

					String packageName = ri.activityInfo.packageName;

					// Matching is by package-name substring and in this order. The email app only
					// pins the main email intent's package; the listed messaging apps get their
					// own entries.
					if (packageName.contains("android.email")) {
						Email.setPackage(packageName);
					} else if (packageName.contains("twitter") || packageName.contains("com.facebook.katana") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("whatsapp") || packageName.contains("com.google.android.talk")) {

						Intent intent = new Intent();
						intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						if (packageName.contains("twitter")) {
							String textToSend = getString(R.string.shareTwitter) + " " + shareLink;
							intent.putExtra(Intent.EXTRA_TEXT, textToSend);
						} else if (packageName.contains("facebook")) {
							intent.putExtra(Intent.EXTRA_TEXT, shareLink);

						} else if (packageName.contains("mms")) {
							String textToSend = getString(R.string.shareSMSWhatsApp) + " " + shareLink;
							intent.putExtra("sms_body", textToSend);

						} else if (packageName.contains("com.google.android.talk")) {
							String textToSend = getString(R.string.shareSMSWhatsApp) + " " + shareLink;
							intent.putExtra(Intent.EXTRA_TEXT, textToSend);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // At least
								// KitKat
								String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
								if (defaultSmsPackageName != null) { // Can be null when there is no default SMS app
									textintent.setPackage(defaultSmsPackageName);
								}
							}

						} else if (packageName.contains("android.gm")) {
							intent.putExtra(Intent.EXTRA_TEXT, shareBody);
							intent.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent.setType("message/rfc822");

						} else if (packageName.contains("whatsapp")) {

							String textToSend = getString(R.string.shareSMSWhatsApp) + " " + shareLink;
							intent.putExtra(Intent.EXTRA_TEXT, textToSend);
						}

						// Each extra target keeps its app's own label and icon in the chooser.
						intentList.add(new LabeledIntent(intent, packageName, ri
								.loadLabel(pm), ri.icon));
					}
				}

				LabeledIntent[] extraIntents = intentList
						.toArray(new LabeledIntent[intentList.size()]);
				// EXTRA_INITIAL_INTENTS adds these targeted intents to the chooser next to the
				// apps that match the email intent.
				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						extraIntents);
				startActivity(openInChooser);

			}
		});
	}

	/**
	 * Tries three sources in order: the ISO code of RenrivioAPI's current country, then the
	 * country code of the first address geocoded from the device location, then the current user's
	 * country field. It returns an empty string when none is available or when geocoding throws.
	 */
	protected String getCurrentCountryCode() throws IOException {
		String currentCountry = "";

		if (RenrivioAPI.getInstance().getCurrentCountry() != null) {
			currentCountry = RenrivioAPI.getInstance().getCurrentCountry().getCountryIsoCode();
		} else if (RenrivioApplication.getMyLoc() != null) {
			Geocoder gcd = new Geocoder(this);

			try {
				currentCountry = gcd.getFromLocation(
						RenrivioApplication.getMyLoc().getLatitude(),
						RenrivioApplication.getMyLoc().getLongitude(), 1).get(0)
						.getCountryCode();
			} catch (Exception e) {
				LogBZ.getInstance().printStackTrace(e);
			}
		} else if (RenrivioAPI.getInstance().getCurrentUser() != null) { // Fall back to the user's country
			currentCountry = RenrivioAPI.getInstance().getCurrentUser().getCountry();
		}

		return currentCountry;
	}

	/**
	 * Geocodes the device location and returns the first address's postal code. It returns an
	 * empty string when no location is known or the lookup throws, including when it finds no
	 * address.
	 */
	protected String getCurrentPostCode() {
		String currentPostcode = "";

		if (RenrivioApplication.getMyLoc() != null) {
			Geocoder gcd = new Geocoder(this);

			try {
				currentPostcode = gcd.getFromLocation(
						RenrivioApplication.getMyLoc().getLatitude(),
						RenrivioApplication.getMyLoc().getLongitude(), 1).get(0)
						.getPostalCode();
			} catch (Exception e) {
				LogBZ.getInstance().printStackTrace(e);
			}
		}

		return currentPostcode;
	}

	/**
	 * The country-code call's result is not used here. Rules: a current country with ISO code "GB"
	 * gives pound, and any other current country gives euro. With no current country, a user
	 * country of "United Kingdom" in any case gives pound, and otherwise euro. A null current user
	 * throws into the catch, which keeps the previous currency.
	 */
	protected void setCurrency() {
		try {
			getCurrentCountryCode();
		} catch (IOException e) {
			LogBZ.getInstance().printStackTrace(e);
		}
		try {
			if (RenrivioAPI.getInstance().getCurrentCountry() != null && // Prefer the current country when known
					RenrivioAPI.getInstance().getCurrentCountry().getCountryIsoCode().equals("GB")) {
				currentCurrency = Currency.kPound;
			} else if (RenrivioAPI.getInstance().getCurrentCountry() != null) {
				currentCurrency = Currency.kEuro;
			} else if (RenrivioAPI.getInstance().getCurrentUser().getCountry() != null &&
					RenrivioAPI.getInstance().getCurrentUser().getCountry().equalsIgnoreCase("United Kingdom")) {
				currentCurrency = Currency.kPound;
			} else {
				currentCurrency = Currency.kEuro;
			}
		} catch (Exception e) {
			LogBZ.printStackTrace(e);
		}
	}

	/**
	 * Maps the currency to its symbol; the default branch falls back to the euro sign.
	 */
	public String getCurrencyString() {
		String currency;
		switch (currentCurrency) {
		case kEuro:
			currency = EURO;
			break;
		case kPound:
			currency = POUND;
			break;
		default:
			currency = EURO;
			break;
		}
		return currency;
	}

	/**
	 * Maps the currency to its lowercase code, falling back to "eur".
	 */
	public String getCurrencyCode() {
		String currency;
		switch (currentCurrency) {
		case kEuro:
			currency = EURO_CC;
			break;
		case kPound:
			currency = POUND_CC;
			break;
		default:
			currency = EURO_CC;
			break;
		}
		return currency;
	}

	protected enum Currency {
		kEuro, kPound
	}

	/**
	 * Selects how many progress circles configurePurchaseProcessActionBar fills.
	 */
	public enum PurchaseSteps {
		STEP1, STEP2, STEP3, STEP4
	}

	private static class InstagramWebViewClient extends WebViewClient {

		private Dialog dialog;
		/**
		 * Set on the first URL that carries a code, so later redirects with the same code do not
		 * start a second token exchange.
		 */
		private boolean redirect = false;

		public InstagramWebViewClient(Dialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Example: a URL ending in "?code=abc" yields "abc", which is everything after the
			// first "code="; the token task gets it and the login dialog closes. Other URLs load
			// as usual.
			if (url.contains("?code=")) {

				if (!redirect) {

					redirect = true;

					String code = url.split("code=")[1];

					new getInstagramTokenAsync().execute(code);

					dialog.dismiss();
				}

			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogBZ.d("onPageFinished Instagram " + url);
			// Once the login form has loaded, a touch outside the dialog may cancel it.
			if (url.contains("https://instagram.com/accounts/login/?next=/oauth/authorize")) {
				dialog.setCanceledOnTouchOutside(true);
			}
		}
	}

	/**
	 * AsyncTask to get Instagram token
	 */
	private static class getInstagramTokenAsync extends
			AsyncTask<String, Void, String> {
		/**
		 * Shows a progress dialog on the static activity and exchanges the code for a token off
		 * the UI thread. A NetworkException yields null, in which case nothing is saved; otherwise
		 * the token goes to instagram_token and the listeners are notified.
		 */
		RenrivioProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new RenrivioProgressDialog(activity);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String token;

			try {
				token = InstagramAPI.retrieveInstagramToken(params[0]);
			} catch (NetworkException e) {
				LogBZ.getInstance().printStackTrace(e);

				token = null;
			}

			return token;
		}

		@Override
		protected void onPostExecute(String res) {
			dialog.dismiss();
			dialog = null;

			if (res != null) {
				saveSocialNetworkToken("instagram_token", res);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// After more than an hour in background, finish all activities and
		// reload the app
		long currentTime = System.currentTimeMillis();
		LogBZ.d("Background Time OnStart: " + currentTime);
		// onStop saves the time under backgroundTime. When no value is stored, the default is the
		// current time, so the check cannot trigger.
		long backgroundTime = RenrivioApplication.loadSharedPreferences().getLong("backgroundTime", currentTime);

		// 3600000 ms is one hour. Example: stopped at T and started at T + 3,700,000 finishes
		// every registered activity, including this one if it is registered, then opens the splash
		// screen; eMMa.onStart is skipped.
		if (backgroundTime + 3600000L < currentTime) {
			if (((RenrivioApplication) getApplicationContext())
					.getOpenActivities() != null) {
				for (int i = 0; i < ((RenrivioApplication) getApplicationContext()).getOpenActivities()
						.size(); i++) {
					((RenrivioApplication) getApplicationContext()).getOpenActivities().get(i).finish();
				}
			}
			Intent mainIntent = new Intent(this, SplashActivity.class);
			startActivity(mainIntent);
		} else {
			eMMa.onStart(this);
		}
	}

	/**
	 * Styles the platform action bar with a custom view of four circles and marks the first N as
	 * selected for STEP N. Example: STEP3 fills circles one to three.
	 */
	protected void configurePurchaseProcessActionBar(PurchaseSteps type) {
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#F1F1F1")));

		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		getActionBar().setCustomView(R.layout.purchase_layout_bar);

		View v = getActionBar().getCustomView();

		ImageView circle1 = (ImageView) v.findViewById(R.id.circle1);
		ImageView circle2 = (ImageView) v.findViewById(R.id.circle2);
		ImageView circle3 = (ImageView) v.findViewById(R.id.circle3);
		ImageView circle4 = (ImageView) v.findViewById(R.id.circle4);

		switch (type) {
		case STEP1:
			circle1.setImageResource(R.drawable.green_pagecontrol_selected);
			circle2.setImageResource(R.drawable.green_pagecontrol_noselected);
			circle3.setImageResource(R.drawable.green_pagecontrol_noselected);
			circle4.setImageResource(R.drawable.green_pagecontrol_noselected);
			break;
		case STEP2:
			circle1.setImageResource(R.drawable.green_pagecontrol_selected);
			circle2.setImageResource(R.drawable.green_pagecontrol_selected);
			circle3.setImageResource(R.drawable.green_pagecontrol_noselected);
			circle4.setImageResource(R.drawable.green_pagecontrol_noselected);
			break;
		case STEP3:
			circle1.setImageResource(R.drawable.green_pagecontrol_selected);
			circle2.setImageResource(R.drawable.green_pagecontrol_selected);
			circle3.setImageResource(R.drawable.green_pagecontrol_selected);
			circle4.setImageResource(R.drawable.green_pagecontrol_noselected);
			break;
		case STEP4:
			circle1.setImageResource(R.drawable.green_pagecontrol_selected);
			circle2.setImageResource(R.drawable.green_pagecontrol_selected);
			circle3.setImageResource(R.drawable.green_pagecontrol_selected);
			circle4.setImageResource(R.drawable.green_pagecontrol_selected);
			break;
		default:
			break;

		}

	}

	/**
	 * Records when the screen stopped so the next onStart can measure time spent in the
	 * background; commit writes it synchronously.
	 */
	@Override
	public void onStop() {
		super.onStop();
		eMMa.onStop(this);
		long currentTime = System.currentTimeMillis();
		LogBZ.d("Background Time OnStopTime: " + currentTime);
		RenrivioApplication.loadSharedPreferences().edit()
				.putLong("backgroundTime", currentTime)
				.commit();
	}

	/**
	 * Finishes every queued activity, then empties the list so later calls do not finish them
	 * again.
	 */
	protected void closeAllGarbageActivities() {
		for (int i = 0; i < garbageCompraActivities.size(); i++) {
			garbageCompraActivities.get(i).finish();
		}
		garbageCompraActivities.clear();
	}
}
