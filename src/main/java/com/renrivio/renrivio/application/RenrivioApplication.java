/*
 * Sets up crash reporting, fonts, logging, environment-specific settings, backend URLs, location,
 * the image loader, the eMMa session and product prices when the process starts, and exposes most
 * of this through static fields and getters. Many statics depend on onCreate having run: the lazy
 * Retrofit services, loadSharedPreferences and the URL getters all read the app reference or
 * values that onCreate sets. Both Retrofit services share one OkHttp client with 20-second
 * timeouts. getImageOptions supplies the image loader's defaults and can also be called for
 * per-image options.
 */
package com.renrivio.renrivio.application;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bzutils.AppRate;
import com.bzutils.BZScreenHelper;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.bzutils.exception.BZLocationException;
import com.crashlytics.android.Crashlytics;
import com.emma.android.eMMa;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.SplashActivity;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.httpconnection.BackendRestService;
import com.renrivio.renrivio.httpconnection.RestService;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RenrivioApplication extends MultiDexApplication {
	/**
	 * Set by loadDefaultData to mock in the devel and test environments and to live otherwise.
	 */
	public static String payPalConfiguration;
	public static Typeface avenirBlack, avenirRegular, avenirNexProMedium, avenirdemibold;
	/**
	 * Stays null until loadDefaultData copies it from the backend_url resource.
	 */
	public static String BACKEND_URL = null;
	private String STACKMOB_KEY = null;
	private static String mixPannelKey = "";
	public static String STRIPE_KEY;
	private static String checkMisPhotoBooksUrl = "";
	private static String mixPanelAlbumsUrl = "";
	private static Location myLoc = null;
	public static Animation rotation;
	/**
	 * Assigned in onCreate; initAPI, initBackendAPI and loadSharedPreferences read through it, so
	 * calling them before onCreate fails with a NullPointerException.
	 */
	private static RenrivioApplication app;
    /**
     * While true, checkRateAlert skips the rating setup and only sets waitingRate.
     */
    public static boolean loadingInfo = false;
	public static boolean waitingRate = false;
	private static RestService mService;
	private static OkClient mHttpClient;
	private static BackendRestService mBackendService;
	/**
	 * Equals 128 × 1024 × 1024.
	 */
	public static final long S2_HEAP_SIZE = 134217728;

	private static String rememberCardUrl = "";
	private static String chargeCustomerIdUrl = "";
	private static String getCardUrl = "";
	private static String checkStartViewUrl = "";
	private static String CountryUrl = "";


	public static String getCheckStartViewUrl() {
		return checkStartViewUrl;
	}

	public static void setCheckStartViewUrl(String checkStartViewUrl) {
		RenrivioApplication.checkStartViewUrl = checkStartViewUrl;
	}

	public static String getMixPanelAlbumsUrl() {
		return mixPanelAlbumsUrl;
	}

	public static void setMixPanelAlbumsUrl(String mixPanelAlbumsUrl) {
		RenrivioApplication.mixPanelAlbumsUrl = mixPanelAlbumsUrl;
	}

	/**
	 * Built on the first call and reused afterwards; getBackendService follows the same pattern.
	 */
	public static RestService getService() {
		if (mService == null) {
			initAPI();
		}
		return mService;
	}

	private static OkClient getOkHttpClient() {
		if (mHttpClient == null) {
			initHttpClient();
		}
		return mHttpClient;
	}

    public static BackendRestService getBackendService() {
        if (mBackendService == null) {
            initBackendAPI();
        }
        return mBackendService;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        //Fabric
        Fabric.with(this, new Crashlytics());
		// Assigned before loadDefaultData runs and before any service can be requested, so the
		// static helpers that read it work from this point on.
		app = this;
		rotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);

		//Cargamos las fuentes
		loadFontsResources();

        //Clase para los logs
        LogBZ logBZ = LogBZ.getInstance();
        //Cambiar el TAG de los logs
        logBZ.setTAG("RENRIVIO-ANDROID");

		//Cargar los datos por defecto
		loadDefaultData();

		//Obtener la ubicación del usuario
		getMyLocation();

		//Configuración de la cache de imágenes
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				getImageOptions(0)).memoryCache(new WeakMemoryCache()).build();

		// The defaults come from getImageOptions(0), which sets no placeholder images, and
		// WeakMemoryCache holds bitmaps through weak references that the garbage collector may
		// clear.
		ImageLoader.getInstance().init(config);

        RenrivioAPI.getInstance().getUser();

		//Sesión y notificaciones push de eMMa
		eMMa.starteMMaSession(this, getString(R.string.emma_key));
        eMMa.startPushSystem(this, SplashActivity.class, true);

        //Cargar los productos y sus precios
        ProductController.getInstance().loadProductsPrices();

	}

	private static void initAPI() {

		// The log level is FULL when the entorno resource is devel or test in any letter case and
		// NONE otherwise; the endpoint comes from api_url.
		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setEndpoint(app.getString(R.string.api_url))
				.setLogLevel(app.getString(R.string.entorno).equalsIgnoreCase("devel") || app.getString(R.string.entorno).equalsIgnoreCase("test") ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.setClient(getOkHttpClient());
		RestAdapter adapter = builder.build();

		mService = adapter.create(RestService.class);

	}

    private static void initBackendAPI() {

        // Same setup as initAPI, but pointed at backend_url and producing the BackendRestService
        // interface.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(app.getString(R.string.backend_url))
                .setLogLevel(app.getString(R.string.entorno).equalsIgnoreCase("devel") || app.getString(R.string.entorno).equalsIgnoreCase("test") ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setClient(getOkHttpClient());
        RestAdapter adapter = builder.build();

        mBackendService = adapter.create(BackendRestService.class);

    }

	private static void initHttpClient() {

		// Connect and read each time out after 20 seconds, and this one client backs both Retrofit
		// services.
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);

		mHttpClient = new OkClient(okHttpClient);

	}

	/**
	 * Reads the version through the current RenrivioMasterActivity context and returns null if that
	 * lookup throws.
	 */
	public static String getAppVersionName() {
		String versionName = null;

		try {
			// Flag 0 asks only for basic package info, which already includes versionName.
			PackageInfo pInfo = (RenrivioMasterActivity.getContext()
					.getPackageManager().getPackageInfo(RenrivioMasterActivity
					.getContext().getPackageName(), 0));
			versionName = pInfo.versionName;
		} catch (Exception e) {
			LogBZ.getInstance().printStackTrace(e);
		}

		return versionName;
	}

	public static String getOsVersion() {
		// Returns the API level as a decimal string, such as "23".
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}

	private void getMyLocation() {
		try {
			// Only onLocationChanged acts, and it overwrites the stored location on each update; a
			// BZLocationException is dropped, and getMyLoc then stays null.
			BZUtils.myGeoLocation(this, new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}

				@Override
				public void onLocationChanged(Location location) {
					setMyLoc(location);
					LogBZ.e("Localización seteada con éxito ");
				}
			});
		} catch (BZLocationException e) {
		}
	}

	private void loadDefaultData() {
		// The comparison is case-sensitive, and any value other than devel or test selects the
		// live setup with debug logging off.
		String conf = this.getString(R.string.entorno);

		//Si es debug
		if (conf.equals("devel") || conf.equals("test")) {
			LogBZ.getInstance().setDEBUG(true);
			eMMa.setDebuggerOutput(true);
			payPalConfiguration = "mock";
		} else {
			LogBZ.getInstance().setDEBUG(false);
			payPalConfiguration = "live";
		}
		// Every endpoint URL below is this value with a PHP path appended, so changing backend_url
		// moves all of them together.
		BACKEND_URL = this.getString(R.string.backend_url);
		STACKMOB_KEY = this.getString(R.string.stackmob_key);
		STRIPE_KEY = this.getString(R.string.stripe_key);

		//Coneniendo lo anterior definir todas las urls de consultas a php en este lugar
		RenrivioApplication.setCheckStartViewUrl(BACKEND_URL
				+ "/checkupdate.php");

		RenrivioApplication.setCheckMisPhotoBooksUrl(BACKEND_URL
				+ "/getalbumscount.php");

		RenrivioApplication.setMixPanelAlbumsUrl(BACKEND_URL
				+ "/getalbumscount_mixpanel.php");

		RenrivioApplication.setCountryUrl(BACKEND_URL
				+ "/getcountries.php");

		RenrivioApplication.setRememberCardUrl(BACKEND_URL
				+ "/stripe/customer.php");

		RenrivioApplication.setChargeCustomerIdUrl(BACKEND_URL
				+ "/stripe/chargecustomer_v2.php");

		RenrivioApplication.setGetCardUrl(BACKEND_URL
				+ "/stripe/getcard.php");

        this.getString(R.string.api_url);
	}

	private void loadFontsResources() {
		avenirRegular = Typeface.createFromAsset(getAssets(),
				"fonts/avenirnextltprobold.ttf");
		avenirBlack = Typeface.createFromAsset(getAssets(),
				"fonts/avenirnextltprobold.ttf");

		avenirNexProMedium = Typeface.createFromAsset(getAssets(),
				"fonts/enirnextltpromediumcn.ttf");

		avenirdemibold = Typeface.createFromAsset(getAssets(),
				"fonts/avenirnextltprodemicn.ttf");

	}

	/**
	 * A catch-all wraps the whole method, so a failure in the rating setup only logs a stack
	 * trace.
	 */
	public static void checkRateAlert(Activity ctx) {
		try {
			if (!loadingInfo) {
                // Runs the rating setup with the fixed arguments 7, 2 and true plus localized
                // message, button and title strings, and then raises the usage counter by one.
                BZUtils.configRateMyAppWithCustomTitle(
                        ctx, 7, 2, true, ctx.getResources().getString(R.string.rate_message),
                        ctx.getResources().getString(R.string.rate_puntuar),
                        ctx.getResources().getString(R.string.rate_ahorano),
                        ctx.getResources().getString(R.string.rate_title));
				AppRate.increaseAppUsed(ctx);
			} else {
				// Only records that a prompt was requested; this method does not show it later.
				waitingRate = true;
			}
		} catch (Exception e) {
			LogBZ.getInstance().printStackTrace(e);
		}

	}

	/**
	 * Every caller shares one private preferences file named Renrivio_Preferences.
	 */
	public static SharedPreferences loadSharedPreferences() {
		return app.getSharedPreferences("Renrivio_Preferences",
				Context.MODE_PRIVATE);

	}

	/**
	 * commit writes synchronously on the calling thread, and its boolean result is ignored.
	 */
	public static void saveValue(String key, String value) {
		SharedPreferences preferences = loadSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static DisplayImageOptions getImageOptions(int defDrawable) {
		return getImageOptions(defDrawable, true);
	}

	/**
	 * A defDrawable of 0 sets no image for empty URIs, failures or loading; any other value is
	 * used for all three, except loading when withLoadingPlaceholder is false.
	 */
	public static DisplayImageOptions getImageOptions(int defDrawable,
			boolean withLoadingPlaceholder) {
		boolean resetView, cacheInMemory, cacheOnDisc;
		cacheInMemory = true;
		cacheOnDisc = true;
		resetView = false;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With a master activity context, both decode dimensions become a quarter of the screen
		// width (270 on a 1080-pixel screen) and the target density becomes the screen's; without
		// one, they keep their defaults.
		if ((RenrivioMasterActivity.getContext() != null)){
			options.outHeight = BZScreenHelper.getScreenWidth(RenrivioMasterActivity.getContext())/4;
			options.outWidth = BZScreenHelper.getScreenWidth(RenrivioMasterActivity.getContext())/4;
			options.inTargetDensity = RenrivioMasterActivity.getContext().getResources().getDisplayMetrics().densityDpi;
		}
		options.inScaled = true;

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Both branches decode to RGB_565, two bytes per pixel with no alpha, cache in memory and
		// on disc, and downsample by an integer factor.
		if (defDrawable != 0) {
			builder.showImageForEmptyUri(defDrawable)
					.showImageOnFail(defDrawable)
					.resetViewBeforeLoading(resetView)
					.cacheInMemory(cacheInMemory).cacheOnDisc(cacheOnDisc)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .decodingOptions(options)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT);

			if (withLoadingPlaceholder) {
				builder.showImageOnLoading(defDrawable);
			}
		} else {
			builder.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(cacheInMemory).cacheOnDisc(cacheOnDisc)
					.resetViewBeforeLoading(resetView)
					.decodingOptions(options).considerExifParams(true);
		}

		return builder.build();
	}

	public static String getCheckMisPhotoBooksUrl() {
		return checkMisPhotoBooksUrl;
	}

	public static void setCheckMisPhotoBooksUrl(String checkMisPhotoBooksUrl) {
		RenrivioApplication.checkMisPhotoBooksUrl = checkMisPhotoBooksUrl;
	}

	public static String getCountryUrl() {
		return CountryUrl;
	}

	public static void setCountryUrl(String countryUrl) {
		CountryUrl = countryUrl;
	}

	/**
	 * Null until the first location fix arrives.
	 */
	public static Location getMyLoc() {
		return myLoc;
	}

	public void setMyLoc(Location myLoc) {
		RenrivioApplication.myLoc = myLoc;
	}

	public static String getRememberCardUrl() {
		return rememberCardUrl;
	}

	public static void setRememberCardUrl(String rememberCardUrl) {
		RenrivioApplication.rememberCardUrl = rememberCardUrl;
	}

	public static String getChargeCustomerIdUrl() {
		return chargeCustomerIdUrl;
	}

	public static void setChargeCustomerIdUrl(String chargeCustomerIdUrl) {
		RenrivioApplication.chargeCustomerIdUrl = chargeCustomerIdUrl;
	}

	public static String getGetCardUrl() {
		return getCardUrl;
	}

	public static void setGetCardUrl(String getCardUrl) {
		RenrivioApplication.getCardUrl = getCardUrl;
	}


	/**
	 * Created on the first getOpenActivities call, which returns the list itself, so callers add
	 * and remove entries on it directly.
	 */
	private List<RenrivioMasterActivity> openActivities;

	public List<RenrivioMasterActivity> getOpenActivities() {
		if(openActivities == null){
			openActivities = new ArrayList<>();
		}
		return openActivities;
	}

	public void setOpenActivities(List<RenrivioMasterActivity> openActivities) {
		this.openActivities = openActivities;
	}

	private Tracker mTracker;

	/**
	 * Synchronized so that concurrent first calls still create a single Tracker from the analytics
	 * XML configuration.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.analytics);
		}
		return mTracker;
	}

}
