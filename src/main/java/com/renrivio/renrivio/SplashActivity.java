/*
 * Launch screen that hides the status bar and action bar, starts the eMMa push system and Appsee,
 * and stores promo tags that arrive through eMMa pushes in shared preferences with a timestamp. On
 * every resume it sends the platform and app version code to the backend: an "ok" response with an
 * alert shows an update dialog that opens the store page, one with a URL loads that page in an
 * in-screen WebView, and any other response, a failure, or a devel or test build opens
 * HomeActivity and finishes the splash.
 */
package com.renrivio.renrivio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsee.Appsee;
import com.bzutils.BZUtils;
import com.emma.android.eMMa;
import com.emma.android.eMMaNotificationInterface;
import com.emma.android.eMMaWebViewInterface;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.responseModel.CheckUpdateResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * PRIMERA ACTIVIDAD QUE INICIA AL ABRIR LA APLICACION
 */
public class SplashActivity extends RenrivioMasterActivity implements eMMaNotificationInterface, eMMaWebViewInterface{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//PARA QUITAR LA BARRA DE NOTIFICACIONES DE ANDROID
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The stored "background" preference is cleared on every launch.
		RenrivioApplication.loadSharedPreferences().edit().remove("background").commit();
		setContentView(R.layout.splash);
		getActionBar().hide();
		// This activity implements eMMa's notification interface and is passed to the push system
		// here.
		eMMa.continuePushSystem(this);
		Appsee.start("YOUR_APPSEE_API_KEY");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on each resume, not only the first start, so the check repeats when the user comes
		// back, e.g. from the store page.
		checkUpdate();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Pasa a eMMa las notificaciones recibidas.
		eMMa.onNewNotification(this, intent);
	}
	
	@Override
	public void pushTag(String mensaje) {
		// The tag and its receipt time are stored under separate keys, each with its own commit.
		RenrivioApplication.loadSharedPreferences().edit().putString("pushtagdiscount", mensaje).commit();
		
		RenrivioApplication.loadSharedPreferences().edit().putString("emma_promocode_date", getCurrentDate()).commit();
		
	}

	@Override
	public void pushMessage(String mensaje) {
		
	}
	
	@Override
	public void oneMMaWebviewClick(String url) {
		
	}
	
	/**
	 * Comprueba la versión con el servidor;
	 * si no esta actualizada muestra un aviso
	 */
	private void checkUpdate(){
		
		// Stays 0 if the package lookup fails, and 0 is then sent as the version.
		Integer currentVersion = 0;
		try {
			 currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		
		RenrivioApplication.getBackendService().checkUpdate("Android", currentVersion, new RestCallback<CheckUpdateResponse>() {
			
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				initApp();
			}

			@Override
			public void success(CheckUpdateResponse t, Response response) {
				super.success(t, response);
				// A null response, or a build whose entorno string is devel or test, skips the
				// checks and goes straight to HomeActivity.
				if(t != null && !getString(R.string.entorno).equals("devel") && !getString(R.string.entorno).equals("test") ){
					
					if("ok".equalsIgnoreCase(t.getStatus())){
						// The alert takes precedence over a URL; an empty URL string leads to
						// HomeActivity.
						if(t.isAlert()){
							showUpdateAlert();
						} 
						else if(!"".equals(t.getUrl())){
							
							showWebView(t.getUrl());
							
						} 
						else {
							
							initApp();
						}
					}
					else {
						initApp();
					}
				} else {
					initApp();
				}
			}
		});
	}
	
	/**
	 * The dialog's button opens the store page; the splash is not finished, so the check runs
	 * again on return.
	 */
	private void showUpdateAlert(){
		BZUtils.showSimpleMessage(SplashActivity.this, 
				getString(R.string.updateAlertText), 
				getString(R.string.updateAlertButton), 
				getString(R.string.updateAlertTitle), 
				0, 
				false, 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_url)));
						SplashActivity.this.startActivity(intent);
					}
				});
	}
	
	private void showWebView(String url){
		WebView myWebView = (WebView) findViewById(R.id.startView);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Links clicked in the page load inside the same WebView, and returning true stops Android
		// from handing them to another app.
		myWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
			
		});
		myWebView.loadUrl(url);
		myWebView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Finishes after starting HomeActivity so that back does not return to the splash.
	 */
	private void initApp(){
		Intent intento = new Intent (this, HomeActivity.class);
		startActivity(intento);
		finish();
	}

    /**
     * Current local time as day-month-year with 24-hour hours, minutes and seconds, used as the
     * promo tag's date.
     */
    private String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return df.format(c.getTime());
    }
}
