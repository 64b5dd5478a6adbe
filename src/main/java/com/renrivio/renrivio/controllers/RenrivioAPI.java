/*
 * Keeps the app's session state in one shared instance and wraps the remote calls that use it.
 * getUser starts the flow: it looks up the user id stored in shared preferences or registers a new
 * user with createUser, setCurrentUser persists the id, and fetchEditingAlbums returns leftover
 * EDITING orders to SAVED before reporting kDataSyncOK. Every step passes through
 * changeConnectionStatus, which tells registered listeners the old and new status. Orders are
 * built in createOrder, then filled from a string map and saved in updateOrderInfo, with results
 * sent to an OrderProcessingCallback. Methods reading the current user's id need this flow to have
 * finished.
 */
package com.renrivio.renrivio.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bzutils.BZUtils;
import com.bzutils.Connectivity;
import com.bzutils.LogBZ;
import com.emma.android.eMMa;
import com.renrivio.renrivio.ListaFotosActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.requestModel.EmailRequestBody;
import com.renrivio.renrivio.httpconnection.responseModel.EmailResponse;
import com.renrivio.renrivio.listeners.ConnectionStatusListener;
import com.renrivio.renrivio.listeners.OrderProcessingCallback;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioCountry;
import com.renrivio.renrivio.model.RenrivioCoupons;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPartners;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.model.RenrivioUser;
import com.renrivio.renrivio.model.MyOrderAlbum;
import com.renrivio.renrivio.utils.RenrivioProgressDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

import retrofit.RetrofitError;

/**
 * Obtained through getInstance; all state below lives as long as the singleton, and
 * destroyInstance discards it.
 */
public class RenrivioAPI {

	/**
	 * Sender address set on both confirmation mails built by sendSavedMail and sendOrderMail.
	 */
	private final static String kRenrivioGeneralEmail = "hello@mailbox.example";

	// ********** Attributes ********** //

	public enum ConnectionStatus { kInitializedAPI, kDataSyncronizationSharedUser, kDataSyncronizationFetchCurrentUser, kDataSyncronizationCreateNewUser, kDataSyncronizationCreateAlbum, kDataSyncronizationFetchingAlbum, kDataSyncOK, kDataSyncERROR, kWaitingForUpload, kOrderCreated, kUserCreated }

	/**
	 * Last status passed to changeConnectionStatus, handed to listeners as the old value on the
	 * next change. The constructor overwrites this initial value with kInitializedAPI.
	 */
	private ConnectionStatus 					connectionStatus 			= ConnectionStatus.kDataSyncronizationFetchCurrentUser;
	/**
	 * Listeners are called in registration order on every status change; duplicates are kept, so a
	 * listener added twice is called twice.
	 */
	private ArrayList<ConnectionStatusListener> connectionStatusListeners 	= new ArrayList<ConnectionStatusListener>();

	/**
	 * Created lazily by getInstance and cleared by destroyInstance, after which the next
	 * getInstance builds a fresh object with empty state and no listeners.
	 */
	private static RenrivioAPI instance = null;
	/**
	 * Replaced by a new Volley queue on every fetchCountries call.
	 */
	private RequestQueue mRequestQueue;

	/**
	 * Set only by setCurrentUser with a non-null user, so it stays null until getUser or
	 * createUser succeeds; methods that read its id need it set first.
	 */
	private RenrivioUser currentUser = null;
	private RenrivioProduct currentProduct;
	private RenrivioCountry currentCountry;

	/**
	 * While this is non-null, setCurrentProduct does not write a new product id to shared
	 * preferences; cloneProductAndEdit sets it to the order returned by its save.
	 */
	private RenrivioOrder currentOrderForEditing = null;

	/**
	 * Nothing in this class fills these three lists; they are read and replaced only through the
	 * getters and setters below.
	 */
	private ArrayList<RenrivioOrder> userOrders = new ArrayList<RenrivioOrder>();
	private ArrayList<MyOrderAlbum> userSharedOrders = new ArrayList<MyOrderAlbum>();
	private ArrayList<MyOrderAlbum> userTotalOrderAlbums = new ArrayList<MyOrderAlbum>();

	// Flag telling whether the app has been initialized //
	private Boolean		appInitialized	= false; 

	// ********** Getters and Setters ********** //

	public RenrivioOrder getCurrentOrderForEditing() {
		return currentOrderForEditing;
	}

	public void setCurrentOrderForEditing(RenrivioOrder currentOrderForEditing) {
		this.currentOrderForEditing = currentOrderForEditing;
	}

	public ArrayList<RenrivioOrder> getUserOrders() {
		return userOrders;
	}

	public void setUserOrders(ArrayList<RenrivioOrder> userOrders) {
		this.userOrders = userOrders;
	}

	public ArrayList<MyOrderAlbum> getUserSharedOrders() {
		return userSharedOrders;
	}

	public void setUserSharedOrders(ArrayList<MyOrderAlbum> userSharedOrders) {
		this.userSharedOrders = userSharedOrders;
	}

	public ArrayList<MyOrderAlbum> getUserTotalOrderAlbums() {
		return userTotalOrderAlbums;
	}

	public void setUserTotalOrderAlbums(ArrayList<MyOrderAlbum> userTotalOrderAlbums) {
		this.userTotalOrderAlbums = userTotalOrderAlbums;
	}

	public RenrivioProduct getCurrentProduct() {
		return currentProduct;
	}

	/**
	 * Mirrors the product id into shared preferences under one key per product type (photobook,
	 * magnet, large print, photo print). Passing null blanks the key for the type of the product
	 * being replaced; a non-null product is written only when no order is under edit. Types
	 * outside these four write nothing.
	 */
	public void setCurrentProduct(RenrivioProduct currentProduct) {

		// The key to blank comes from the previous product's type, which is why the field is only
		// overwritten at the end of the method.
		if (currentProduct == null) {
			/*
			 * Si el producto llega a nulo, borramos los id guardados
			 * en las preferencias para que no se pueda continuar
			 * con esa edicion
			 */
			if (getCurrentProduct() != null) {
				switch (getCurrentProduct().getProductType()) {
				case RenrivioProductPhotobook:
					RenrivioApplication.loadSharedPreferences().edit().putString("RenrivioAlbumIdKey", "").commit();
					break;
				case RenrivioProductMagnet:
					RenrivioApplication.loadSharedPreferences().edit().putString("RenrivioMagnetIdKey", "").commit();
					break;
				case RenrivioProductLargePrint:
					RenrivioApplication.loadSharedPreferences().edit().putString("RenrivioLargePrintIdKey", "").commit();
					break;
				case RenrivioProductPhotoPrint:
					RenrivioApplication.loadSharedPreferences().edit().putString("RenrivioPhotoPrintIdKey", "").commit();
					break;
				default:
					break;

				}
			}

		} else if (getCurrentOrderForEditing() == null) {
			/* guardamos el id del producto en las preferencias */
			switch (currentProduct.getProductType()) {
			case RenrivioProductPhotobook:
				RenrivioApplication.loadSharedPreferences().edit()
						.putString("RenrivioAlbumIdKey", currentProduct.getProductId()).commit();
				break;
			case RenrivioProductMagnet:
				RenrivioApplication.loadSharedPreferences().edit().putString("RenrivioMagnetIdKey", currentProduct.getProductId()).commit();
				break;
			case RenrivioProductLargePrint:
				RenrivioApplication.loadSharedPreferences().edit().putString("RenrivioLargePrintIdKey", currentProduct.getProductId()).commit();
				break;
			case RenrivioProductPhotoPrint:
				RenrivioApplication.loadSharedPreferences().edit()
						.putString("RenrivioPhotoPrintIdKey", currentProduct.getProductId()).commit();
				break;
			default:
				break;
			}
		}
		this.currentProduct = currentProduct;
	}

	/**
	 * Protected, so getInstance is the normal way to obtain the shared object; the first status
	 * becomes kInitializedAPI.
	 */
	protected RenrivioAPI() {
		/// indicate that we have initialized the API ///
		connectionStatus = ConnectionStatus.kInitializedAPI;
	}

	// ********** Static Methods ********** //

	public static RenrivioAPI getInstance() {
		if (instance == null) {
			instance = new RenrivioAPI();
		}
		return instance;
	}

	/**
	 * The next getInstance call starts over with empty state; System.gc only requests a
	 * collection.
	 */
	public static void destroyInstance() {
		instance = null;
		System.gc();
	}

	// ********** API Methods ********** //
	
	public void fetchCountries(Context ctx, Response.Listener<JSONArray> res, Response.ErrorListener e) {
		// A new request queue is built on each call and the previous one dropped; Volley delivers
		// the country JSON array to res or the error to e.
		mRequestQueue = Volley.newRequestQueue(ctx);
		JsonArrayRequest jr = new JsonArrayRequest(RenrivioApplication.getCountryUrl(), res, e);
		mRequestQueue.add(jr);
	}
	
	/**
	 * Returns typed country objects through RenrivioCountry.fetch instead of the raw JSON of
	 * fetchCountries.
	 */
	public void fetchNewCountries(final RestCallback<List<RenrivioCountry>> callback) {
		RenrivioCountry.fetch(callback);
	}

	/**
	 * Queries the user's orders whose status is NEW, DELIVERED, SENT, CHECKED or MODIFYING, sorted
	 * on createddate, and passes the list straight to the callback.
	 */
	public void fetchAlbumsComprados(String renrivioUserId, Integer offset, final RestCallback<List<RenrivioOrder>> callback) {

		LogBZ.d("Loading bought album for index - " + offset);
		RenrivioOrder.query(renrivioUserId,
						   Arrays.asList("NEW","DELIVERED","SENT","CHECKED","MODIFYING"), 
						   "createddate", 
						   2, 
						   callback);
	}

	/**
	 * Same query as fetchAlbumsComprados, restricted to SAVED orders.
	 */
	public void fetchAlbumGuardados(String renrivioUserId, Integer offset, final RestCallback<List<RenrivioOrder>> callback) {

		LogBZ.d("Loading saved album for index - " + offset);
		RenrivioOrder.query(renrivioUserId, 
						   Arrays.asList("SAVED"), 
						   "createddate", 
						   2, 
						   callback);
	}
	
	/**
	 * Delegates to RenrivioAlbum.query with the given user id; the result goes straight to the
	 * callback.
	 */
	public void fetchAlbumUploading(String imprifyuserId, final RestCallback<List<RenrivioAlbum>> callback) {
		RenrivioAlbum.query(imprifyuserId,
						   1, 
						   callback);
	}

	/**
	 * With a stored id it queries the platform: an empty result falls back to createUser, while a
	 * match becomes the current user, the status goes to kUserCreated and fetchEditingAlbums
	 * finishes the sync. A failed query is retried every 5 seconds with no limit. Without a stored
	 * id it goes straight to createUser.
	 */
	public void getUser() {

		// Check if there's a User saved in the shared preferences or not //
		if (isSavedUser()) {

			// Start the flow to retrieve the created user in the platform //
			changeConnectionStatus(ConnectionStatus.kDataSyncronizationFetchCurrentUser);

			// Fetch the user ID that we saved in the sharedPreferences file //
			final String renrivioUserId = RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", null);

			// Request the user with that identifier to the platform //
			RenrivioUser.query(RenrivioUser.QueryOptions.kUserId, renrivioUserId, new RestCallback<List<RenrivioUser>>() {

				@Override
				public void success(List<RenrivioUser> users, retrofit.client.Response response) {
					// An empty list means the stored id matches no user on the platform, so a new
					// user is registered in its place.
					if (users.size() == 0) {//ya no nos valía
						LogBZ.d("CreateUser - getUser callback");
						createUser();
					} else {
						// setCurrentUser rewrites the stored id and sets the product owner before
						// listeners hear kUserCreated.
						setCurrentUser(users.get(0));
						changeConnectionStatus(ConnectionStatus.kUserCreated);
						// after getting a valid user we bring the editing
						// albums
						fetchEditingAlbums();

					}
				}

				@Override
				public void failure(RetrofitError error) {
					// if the request failed we log it and try again after 5 s
					LogBZ.e("Error retrieving user " + renrivioUserId);
					// The Handler on the main looper runs the retry on the UI thread after 5000
					// ms, and getUser re-reads the stored id each time.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							getUser();
						}
					}, 5000);
				}
			});
		} else {
			// User couldnt be found in sharedPreferences so its null //
			// We create it in the platform //
			LogBZ.d("CreateUser - getUser else");
			createUser();
		}
	}

	/**
	 * Requires a current user. Every order of that user still in EDITING is set back to SAVED and
	 * saved again without waiting for those saves, then kDataSyncOK is reported; a failed query
	 * reports kDataSyncERROR instead.
	 */
	public void fetchEditingAlbums() {

		RenrivioOrder.query(getCurrentUser().getImprifyuser_id(),
							Arrays.asList("EDITING"), 
							null,
							new RestCallback<List<RenrivioOrder>>() {

								@Override
								public void success(List<RenrivioOrder> orders, retrofit.client.Response response) {
									/*
									 * every order still in editing is set
									 * back to saved
									 */
									if (orders != null)
										for (int i = 0; i < orders.size(); i++) {
											RenrivioOrder o = orders.get(i);
											o.setOrder_status("SAVED");
											o.save();
										}

								/* end verify data sync */
									changeConnectionStatus(ConnectionStatus.kDataSyncOK);

								}

								@Override
								public void failure(RetrofitError error) {
									changeConnectionStatus(ConnectionStatus.kDataSyncERROR);
									LogBZ.getInstance().printStackTrace(error);
								}
							});
	}

	/**
	 * Looks users up by email instead of id; the list goes unchanged to the caller's callback.
	 */
	public void fetchUser(String renrivioEmail, final RestCallback<List<RenrivioUser>> callback) {
		RenrivioUser.query(RenrivioUser.QueryOptions.kEmail, renrivioEmail, callback);
	}

	/**
	 * Registers a new user carrying the device UUID. On success the saved user becomes current and
	 * the status moves to kUserCreated, then kDataSyncOK, without running fetchEditingAlbums. On
	 * failure the status becomes kDataSyncERROR and the call repeats after 5 seconds if the device
	 * is connected; when offline no retry is scheduled, so the flow waits for another getUser or
	 * createUser call.
	 */
	public void createUser() {
		// Create the RenrivioUser object to synchronize with the platform //
		RenrivioUser user = new RenrivioUser();
		// Using the persisted UUID gives every user created on this device the same identifier.
		user.setUuid(RenrivioAPI.getInstance().getUUID());

		changeConnectionStatus(ConnectionStatus.kDataSyncronizationCreateNewUser);

		// Do the registry call to the platform //
		LogBZ.d("SaveUser - create user");
		user.save(new RestCallback<RenrivioUser>() {

			@Override
			public void success(final RenrivioUser savedUser, retrofit.client.Response response) {
				LogBZ.d("Created and saved user id " + savedUser);
				setCurrentUser(savedUser);
				changeConnectionStatus(ConnectionStatus.kUserCreated);
				// Listeners get two notifications in a row, the second with kUserCreated as its
				// old status.
				changeConnectionStatus(ConnectionStatus.kDataSyncOK);
			}

			@Override
			public void failure(RetrofitError error) {

				errorReceived("Error saving the user", ConnectionStatus.kDataSyncERROR, error);

				// we try again after 5 s, only if we have connection
				if (Connectivity.isConnected(RenrivioMasterActivity.getContext())) {
					LogBZ.d("CreateUser - create user failure");
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							RenrivioAPI.this.createUser();
						}
					}, 5000);
				}

			}
		});
	}

	/**
	 * True whenever the key holds any non-null value; the stored value itself is not checked here.
	 */
	public boolean isSavedUser() {
		return RenrivioApplication.loadSharedPreferences().getString("RenrivioUserIdKey", null) != null;
	}

	public RenrivioUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * A null user triggers createUser rather than clearing the field, so the previous user stays
	 * current until the new one is saved. Otherwise the id is persisted under RenrivioUserIdKey,
	 * which isSavedUser and getUser read on the next start.
	 */
	public void setCurrentUser(RenrivioUser savedUser) {
		if (savedUser == null) {
			LogBZ.d("CreateUser - setCurrentUser");
			// the user is deleted or null, in every case we create a new one
			createUser();
		} else {
			RenrivioApplication.saveValue("RenrivioUserIdKey", savedUser.getImprifyuser_id());
			this.currentUser = savedUser;

			// set the users id to the current product being edited
			if (getCurrentProduct() != null)
				getCurrentProduct().setOwner(savedUser.getImprifyuser_id());
		}
	}

	/**
	 * Appends to the current product's photo list while it holds fewer than getMaximPhotos. The
	 * position is one-based: with 3 photos already present the new one gets position 4. When the
	 * list is full or no product is set, the photo is dropped without notice.
	 */
	public void addPhoto(RenrivioPhoto photoToAdd) {
		if (getCurrentProduct() != null && getCurrentProduct().getPhotos(false).size() < getCurrentProduct().getMaximPhotos()) {
			photoToAdd.setPosition(getCurrentProduct().getPhotos(false).size() + 1);
			getCurrentProduct().getPhotos(false).add(photoToAdd);
		}
	}

	/**
	 * Removes the photo only if the list contains it; the remaining photos keep their positions,
	 * so deleting position 2 of 4 leaves 1, 3 and 4.
	 */
	public void deletePhoto(RenrivioPhoto photoToDelete) {
		if (getCurrentProduct() != null && getCurrentProduct().getPhotos(false).contains(photoToDelete)) {
			getCurrentProduct().getPhotos(false).remove(photoToDelete);
		}
	}

	/**
	 * Builds a SAVED order for the product held by DataStore, or this class's current product when
	 * DataStore has none. It adds the coupon's campaign and partner when a coupon is given, and
	 * stamps the UUID, app version and device name. updateOrderInfo then fills and saves the
	 * order.
	 */
	public void createOrder(Map<String, String> info, RenrivioCoupons coupons, Long id, Activity cxt, final OrderProcessingCallback callback) {
		RenrivioOrder order = new RenrivioOrder();

		if (DataStore.getInstance().getMyRenrivioCurrentProduct() == null) {
			order.setProduct(getCurrentProduct());
		} else {
			order.setProduct(DataStore.getInstance().getMyRenrivioCurrentProduct());
		}

		if (coupons != null) {
			RenrivioPartners partner = new RenrivioPartners();
			// The partner object carries only the partner id read from the coupon's campaign.
			partner.setImprifypartenrsId(coupons.getCampaign().getPartner());
			order.setPartner(partner);
			order.setCampaign(coupons.getCampaign());
		}
		order.setUuid(RenrivioAPI.getInstance().getUUID());
		order.setOrder_status("SAVED");
		order.setApp_version(RenrivioApplication.getAppVersionName());
		order.setDevice_name(Build.MANUFACTURER + " " + Build.MODEL);
		updateOrderInfo(info, order, cxt, callback);
	}

	/**
	 * Copies checkout fields from the map onto the order by fixed keys, then saves it. On success
	 * the saved order goes to onOrderCreated; on failure onOrderFailed gets a fixed message. A
	 * current user is required, and a missing qty, orderShippingPrice or orderPrice key makes its
	 * parse call throw before anything is saved.
	 */
	public void updateOrderInfo(Map<String, String> info, RenrivioOrder order, Activity cxt, final OrderProcessingCallback callback) {
		order.setOrder_qty(Integer.parseInt(info.get("qty")));
		order.setShipping_phone(info.get("shippingPhone"));
		order.setShipping_address(info.get("shippingAddress"));
		order.setShipping_city(info.get("shippingCity"));
		order.setShipping_email(info.get("shippingEmail"));
		order.setShipping_postal_code(info.get("shippingPostalCode"));
		order.setShipping_country(info.get("shippingCountry"));
		order.setShipping_dni(info.get("orderShippingDNI"));
		order.setShipping_name(info.get("shippingName"));
		// the shipping price is stored without decimals
		order.setOrder_shipping_price((int) Double.parseDouble(info.get("orderShippingPrice")));
		order.setOrder_price(Double.parseDouble(info.get("orderPrice")));
		// parseBoolean yields true only for "true" in any letter case; a missing isGift key gives
		// false.
		order.setIs_gift(Boolean.parseBoolean(info.get("isGift")));
		order.setLanguage(info.get("language"));
		order.setUser(getCurrentUser().getImprifyuser_id());
		order.setGreeting_text(info.get("orderGreeting"));
		order.setOrder_pay_key(info.get("orderPayKey"));

		// Overwrites any UUID already on the order with this device's one, including when an
		// existing order is passed in.
		order.setUuid(RenrivioAPI.getInstance().getUUID());

		// The callback's order parameter shadows the method argument, so onOrderCreated receives
		// the copy returned by the save.
		order.save(new RestCallback<RenrivioOrder>() {
			@Override
			public void success(final RenrivioOrder order, retrofit.client.Response response) {
				callback.onOrderCreated(order);
			}

			@Override
			public void failure(RetrofitError error) {

				callback.onOrderFailed("Failed to save the order");
			}

		});
	}

	public void getOrderCount(RestCallback<Integer> callback) {
		callback.success(1000, null);
	}

	/**
	 * Looks coupons up by their code; the matching list goes straight to the callback.
	 */
	public void getCoupon(String code, RestCallback<List<RenrivioCoupons>> callback) {
		RenrivioCoupons.query(code, 1, callback);
	}

	/**
	 * helper method to read a raw resource into a byte array
	 * 
	 * @param id
	 * @param c
	 * @return array of bytes that corresponds to the resource
	 * @throws IOException
	 */
	public byte[] getResource(int id, Context c) throws IOException {
		Resources resources = c.getResources();
		InputStream is = resources.openRawResource(id);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Copies up to 4096 bytes per read until read returns -1; for example, a 10000-byte
		// resource can arrive as 4096, 4096 and 1808.
		byte[] readBuffer = new byte[4 * 1024];

		try {
			int read;
			do {
				read = is.read(readBuffer, 0, readBuffer.length);
				if (read == -1) {
					break;
				}
				bout.write(readBuffer, 0, read);
			} while (true);

			return bout.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * Sends the current user a confirmation mail built from a bundled HTML asset whose
	 * placeholders are swapped for localized strings, with the user id attached. Needs a current
	 * user, and the master context must be an Activity because it is cast to one.
	 */
	public void sendSavedMail(RenrivioOrder order) {
		// check if webviews have loaded, if not load them again
		eMMa.checkForWebview((Activity) RenrivioMasterActivity.getContext(), "SAVEALBUM");

		// get the actual user connected to send the email to him
		List<String> usernames = Arrays.asList(getCurrentUser().getEmail());

		String html = "";

		// load email template
		AssetManager am = RenrivioMasterActivity.getContext().getAssets();
		BufferedReader r;
		try {
			InputStream is = am.open("email-template-saved");
			r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			// readLine strips line breaks, so the template lines are joined with nothing between
			// them.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			html = total.toString();
			r.close();
		} catch (IOException e) {
			LogBZ.getInstance().printStackTrace(e);
		}
		// replaceAll reads the placeholder as a regular expression, and $ and backslash in the
		// localized replacement text carry special meaning.
		html = html.replaceAll("SAVED_ORDER_0", RenrivioMasterActivity.getContext().getString(R.string.SAVED_ORDER_0));
		html = html.replaceAll("SAVED_ORDER_FACEBOOK", RenrivioMasterActivity.getContext().getString(R.string.SAVED_ORDER_FACEBOOK));
		html = html.replaceAll("SAVED_ORDER_TWITTER", RenrivioMasterActivity.getContext().getString(R.string.SAVED_ORDER_TWITTER));

		// email body
		EmailRequestBody mail = new EmailRequestBody();
		mail.setEmails(usernames);
		mail.setSubject(RenrivioMasterActivity.getContext().getString(R.string.EmailSavedSubject));
		mail.setHtml(html);
		mail.setFrom(kRenrivioGeneralEmail);
		mail.setNotemplate("1");
		mail.setImprifyuser_id(getCurrentUser().getImprifyuser_id());
		RenrivioApplication.getService().sendSavedEmail(mail, new RestCallback<EmailResponse>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				LogBZ.getInstance().printStackTrace(error);
			}

			@Override
			public void success(final EmailResponse response, retrofit.client.Response httpResponse) {
				super.success(response, httpResponse);
				LogBZ.d("Saved confirmation email sent.");
			}
		});
	}

	/**
	 * Builds the purchase confirmation the same way from a different asset, inserting the order
	 * number and shipping address. Unlike sendSavedMail, it attaches no user id to the mail.
	 */
	public void sendOrderMail(RenrivioOrder order) {
		// get the actual user connected to send the email to him
		List<String> usernames = Arrays.asList(getCurrentUser().getEmail());

		String html = "";

		// load email template
		AssetManager am = RenrivioMasterActivity.getContext().getAssets();
		BufferedReader r;
		try {
			InputStream is = am.open("email-template-order.txt");
			r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			html = total.toString();
			r.close();
		} catch (IOException e) {
			LogBZ.getInstance().printStackTrace(e);
		}
		// XXXXX1 gets the order number with a leading space. XXXXX2 uses replace, which inserts
		// the address literally, and a null address makes replace throw.
		html = html.replaceAll("XXXXX1", " " + order.getOrder_id_autonum());
		html = html.replace("XXXXX2", order.getShipping_address());
		html = html.replaceAll("NEW_ORDER_0", RenrivioMasterActivity.getContext().getString(R.string.NEW_ORDER_0));
		html = html.replaceAll("NEW_ORDER_1", RenrivioMasterActivity.getContext().getString(R.string.NEW_ORDER_1));
		html = html.replaceAll("NEW_ORDER_2", RenrivioMasterActivity.getContext().getString(R.string.NEW_ORDER_2));
		html = html.replaceAll("NEW_ORDER_3", RenrivioMasterActivity.getContext().getString(R.string.NEW_ORDER_3));

		LogBZ.d("HTML " + html);
		// email body
		EmailRequestBody mail = new EmailRequestBody();
		mail.setEmails(usernames);
		mail.setSubject(RenrivioMasterActivity.getContext().getString(R.string.EmailWelcomeSubject));
		mail.setHtml(html);
		mail.setFrom(kRenrivioGeneralEmail);
		mail.setNotemplate("1");
		RenrivioApplication.getService().sendOrderEmail(mail, new RestCallback<EmailResponse>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				LogBZ.getInstance().printStackTrace(error);
			}

			@Override
			public void success(final EmailResponse response, retrofit.client.Response httpResponse) {
				super.success(response, httpResponse);
				LogBZ.d("Purchase confirmation email sent.");
			}
		});
	}

	/**
	 * Creates a random UUID on first call and persists it under RenrivioUUIDKey, so the same value
	 * is returned across launches while the preferences keep it.
	 */
	public String getUUID() {
		String uuid = RenrivioApplication.loadSharedPreferences().getString("RenrivioUUIDKey", null);
		if (uuid == null) {
			uuid = String.valueOf(UUID.randomUUID());
			RenrivioApplication.saveValue("RenrivioUUIDKey", uuid);
		}
		return uuid;
	}

	public Boolean getAppInitialized() {
		return appInitialized;
	}

	public void setAppInitialized(Boolean appInitialized) {
		this.appInitialized = appInitialized;
	}

	/**
	 * @return the currentCountry
	 */
	public RenrivioCountry getCurrentCountry() {
		return currentCountry;
	}

	/**
	 * @param currentCountry the currentCountry to set
	 */
	public void setCurrentCountry(RenrivioCountry currentCountry) {
		this.currentCountry = currentCountry;
	}

	// ********** Flow control ********** //

	public void changeConnectionStatus(ConnectionStatus newStatus) {

		// Log the received status //
		LogBZ.d("Changing the state of the connection from " + connectionStatus + " to " + newStatus);

		// Notify all the listeners that want to know about changes in the
		// connection status //
		if (connectionStatusListeners.size() > 0) {
			// Listeners receive the old and new status before the field is updated, so
			// getCurrentConnectionStatus called inside a listener still returns the old value.
			for (ConnectionStatusListener l : connectionStatusListeners) {
				l.onConnectionStatusChange(connectionStatus, newStatus);
			}
		}

		// Assign the new status to the private attribute //
		connectionStatus = newStatus;
	}

	/**
	 * Shows a progress dialog and clones the product remotely. It then makes the clone both the
	 * current product and the order's product. On the UI thread it moves a SAVED or UPLOADING
	 * order to EDITING, saves it, stores the returned order as currentOrderForEditing and opens
	 * ListaFotosActivity in editing mode. A failed clone or save dismisses the dialog, with a
	 * message shown only for the clone failure.
	 */
	public void cloneProductAndEdit(RenrivioProduct product, final RenrivioOrder order) {

		// Display a progress dialog while the product is being cloned //
		final RenrivioProgressDialog dialog = new RenrivioProgressDialog(((Activity) RenrivioMasterActivity.getContext()));
		dialog.show();

		// Start the product cloning process //
		product.cloneProduct(new RenrivioProduct.CloneProductListener() {

			@Override
			public void onAlbumCloned(RenrivioProduct clonedProduct) {
				// finish the clonning process with the right id
				order.setProduct(clonedProduct);
				// This runs before currentOrderForEditing is replaced, so whether the clone's id
				// reaches preferences depends on the order that was under edit before.
				RenrivioAPI.this.setCurrentProduct(clonedProduct);
				((Activity) RenrivioMasterActivity.getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Orders in any other status are saved unchanged, and setOpenSavedAlbums
						// below then receives false.
						if (order.getOrder_status().equals("SAVED") || order.getOrder_status().equals("UPLOADING")) {
							order.setOrder_status("EDITING");
						}
						order.save(new RestCallback<RenrivioOrder>() {
							@Override
							public void success(final RenrivioOrder newEditingOrder, retrofit.client.Response response) {

								RenrivioAPI.this.setCurrentOrderForEditing(newEditingOrder);
								dialog.dismiss();
								// Reads the status of the order that was sent to save, not of the
								// returned copy.
								DataStore.getInstance().setOpenSavedAlbums(order.getOrder_status().equals("EDITING"));
								Intent intent = new Intent(RenrivioMasterActivity.getContext(), ListaFotosActivity.class);
								intent.putExtra("editing", true);
								RenrivioMasterActivity.getContext().startActivity(intent);
								LogBZ.d("quiero ver el album!");

							}

							@Override
							public void failure(RetrofitError error) {
								dialog.dismiss();
							}
						});

					}
				});

			}

			@Override
			public void onCloneFailed(RetrofitError retrofitError) {
				// Display an error dialog //
				dialog.dismiss();
				BZUtils.showSimpleMessage((Activity) RenrivioMasterActivity.getContext(),
						RenrivioMasterActivity.getContext().getString(R.string.error_loading_album));
			}
		});
	}

	/*
	 * queries the current user's orders with status UPLOADING
	 */
	public void getUploadingOrder(final RestCallback<List<RenrivioOrder>> callback) {
		// Lists the current user's UPLOADING orders sorted on createddate; a current user must be
		// set.
		RenrivioOrder.query(getInstance().getCurrentUser().getImprifyuser_id(), Arrays.asList("UPLOADING"), "createddate", 2, callback);
	}

	/**
	 * Counts the same UPLOADING orders instead of listing them and passes the number to the
	 * callback.
	 */
	public void getUsersUploadingOrdersCount(final RestCallback<Integer> callback) {
		RenrivioOrder.count(getInstance().getCurrentUser().getImprifyuser_id(), Arrays.asList("UPLOADING"), callback);
	}

	public void addConnectionStatusListener(ConnectionStatusListener listener) {
		// Listeners stay registered until removeConnectionStatusListener or destroyInstance.
		connectionStatusListeners.add(listener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeConnectionStatusListener(ConnectionStatusListener listener) {
		connectionStatusListeners.remove(listener);
	}

	public ConnectionStatus getCurrentConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * Logs the message, then switches to the given status unless it is null, which notifies
	 * listeners before the exception's stack trace is printed.
	 */
	private void errorReceived(String msg, ConnectionStatus status, Exception exception) {
		LogBZ.e(msg);
		if (status != null)
			changeConnectionStatus(status);
		LogBZ.getInstance().printStackTrace(exception);
	}

}
