/*
 * Collects a name and a confirmed email as the third purchase step, then either continues to
 * CompraActivity or creates a free saved or shared order for the current product. Each button runs
 * checkFields and then saveUser, which looks up accounts by the typed email, may switch the
 * current user and product owner, and saves the user through updateUserData before calling back.
 * For save and share, crearPedido records the action, createOrder derives an order id from the
 * order count, updateOrder marks the order SAVED, and goToMisPhotobooks clears the product and
 * returns to HomeActivity. Shared state lives in the RenrivioAPI and DataStore singletons.
 */
package com.renrivio.renrivio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bzutils.BZScreenHelper;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.ContactsShareListener;
import com.renrivio.renrivio.listeners.OrderProcessingCallback;
import com.renrivio.renrivio.listeners.UserUpdateCallback;
import com.renrivio.renrivio.model.RenrivioCoupons;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioUser;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirEditText;
import com.renrivio.renrivio.utils.AvenirTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationActivity extends RenrivioMasterActivity  implements ContactsShareListener{

	/**
	 * Contact emails delivered through onFinishContacts; each call replaces the whole map instead
	 * of merging into it.
	 */
	HashMap<String, String>mailsToSend = new HashMap<String, String>();
	
	private static final float BACKGOUND_HEIGHT = 600;
	private static final float BACKGROUND_WIDTH = 1242;
	
	private static final int SAVE_ACTION = 1;
	private static final int SHARE_ACTION = 2;
	
	/**
	 * Which button started the current order, SAVE_ACTION or SHARE_ACTION; set in crearPedido and
	 * read later in updateOrder's success callback.
	 */
	int action;

	/**
	 * Bound in configuraButtons and read by checkFields, crearPedido, saveUser and updateUserData,
	 * so configuraButtons must run before any of those.
	 */
	private AvenirEditText name,email, confirmEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout);

		configuraActionBar();
		configuraBackground();
		// Sin producto actual (p. ej. restaurada tras cerrarse el proceso) no hay nada que comprar:
		// configuraBackground ya ha cerrado las demás pantallas de compra y esta se cierra también.
		if (RenrivioAPI.getInstance().getCurrentProduct() == null) {
			finish();
			return;
		}
		configuraButtons();

		// Added only after the product check, so a screen that finishes at once is never put in
		// garbageCompraActivities.
		garbageCompraActivities.add(this);

		// Safe to dereference the product here because the null case already returned above.
		TrackingManager.getSharedIntance().trackPageViewForProductType("RegistrationPage", RenrivioAPI.getInstance().getCurrentProduct().getProductType(), this);
	}



	/**
	 * Binds the form, pre-fills it from the current user, labels the buy button by product type
	 * and wires the three buttons, each of which validates the form before doing anything else.
	 */
	private void configuraButtons(){
		name = (AvenirEditText)findViewById(R.id.registrationNameEdit);
		email = (AvenirEditText)findViewById(R.id.registrationEmailEdit);
		confirmEmail = (AvenirEditText)findViewById(R.id.registrationConfirmEmailEdit);

		// Any exception while pre-filling is swallowed, so the buttons and listeners below are
		// still set up.
		try {
			if (RenrivioAPI.getInstance().getCurrentUser().getUserName() != null)
			{
				name.setText(RenrivioAPI.getInstance().getCurrentUser().getUserName());
			}
			// A stored email locks both email fields in gray with the same value, so the match
			// test in checkFields passes; the name field gets the Done action because it is the
			// only field left to edit.
			if (RenrivioAPI.getInstance().getCurrentUser().getEmail() != null)
			{
				email.setText(RenrivioAPI.getInstance().getCurrentUser().getEmail());
				confirmEmail.setText(RenrivioAPI.getInstance().getCurrentUser().getEmail());
				email.setTextColor(Color.GRAY);
				email.setEnabled(false);
				confirmEmail.setTextColor(Color.GRAY);
				confirmEmail.setEnabled(false);	
				name.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}

		} catch (Exception e) {
		}
		
		AvenirButton buy = (AvenirButton)findViewById(R.id.registrationBuyButton);
		// Product types not listed here keep the button text from the layout.
		switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
			case RenrivioProductPhotobook:
				buy.setText(getString(R.string.comprarButton));
				break;
			case RenrivioProductMagnet:
				buy.setText(getString(R.string.printyourmagnets));
				break;
			case RenrivioProductLargePrint:
				buy.setText(getString(R.string.printyourlargeprint));
				break;
			case RenrivioProductPhotoPrint:
				buy.setText(getString(R.string.printyourphotoprints));
				break;        
		}
		
		AvenirButton save = (AvenirButton)findViewById(R.id.registrationtSaveButton);
		// German labels get a smaller save button text, 7dp converted to pixels.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
			save.setTextSize(BZScreenHelper.dpToPx(this, 7));
		} else if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")); 

		AvenirButton share = (AvenirButton)findViewById(R.id.registrationtShareButton);       

		// Buying saves the user and opens CompraActivity; saving and sharing create an order
		// instead.
		buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(checkFields(email, confirmEmail))
					goToCompra();
			}
		});

		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(checkFields(email, confirmEmail))				
					crearPedido(SAVE_ACTION);

			}
		});
		
		share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkFields(email, confirmEmail))
					crearPedido(SHARE_ACTION);

			}
		});
		
		// INVISIBLE rather than GONE, so the hidden save/share row still takes its space in the
		// layout.
		if (!RenrivioMasterActivity.showSaveShareButtons)
			findViewById(R.id.saveShareLayout).setVisibility(View.INVISIBLE);
		

	}
	
	private boolean checkFields(AvenirEditText email, AvenirEditText confirmEmail){
		boolean result = false;

		if(email.getText().toString().length()<6 || !BZUtils.checkEmail(email.getText().toString())){
			BZUtils.showSimpleMessage(this, this.getString(R.string.VerificarEmailKey));
			BZUtils.showKeyboard(this, email);
		}
		else{
			if(!email.getText().toString().equals(confirmEmail.getText().toString())){
				BZUtils.showSimpleMessage(this, this.getString(R.string.emailsNoCoinciden));
				BZUtils.showKeyboard(this, confirmEmail);
			}
			else{
				RenrivioAPI.getInstance().getCurrentUser().setEmail(email.getText().toString());
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Marks the created order SAVED and saves it; on success the stored action decides whether
	 * DataStore records the order as the shared album or flags the saved albums to open, then the
	 * flow leaves for HomeActivity.
	 */
	public void updateOrder(RenrivioOrder currentOrder){
		showProgressDialog();
		
		currentOrder.setOrder_status("SAVED");
		
		currentOrder.save(new RestCallback<RenrivioOrder>() {

			@Override
			public void success(RenrivioOrder order, Response response) {
				if (action ==SHARE_ACTION){
					DataStore.getInstance().setAlbumGuardadoCompartido(order);
				}
				else if (action==SAVE_ACTION){
					DataStore.getInstance().setOpenSavedAlbums(true);
				}
				
                goToMisPhotobooks(order);
				
			}

			@Override
			public void failure(RetrofitError e) {
				dismissProgressDialog();
				LogBZ.getInstance();
				LogBZ.printStackTrace(e);
			}

		});
	}
	



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Builds the order fields from the form and the current user, saves the user, then creates the
	 * order and hands it to updateOrder.
	 */
	private void crearPedido(final int action){
		
		// Stored in the field because updateOrder's callback reads this.action, not the parameter.
		this.action = action;
		
		Map<String,String> orderInfo = new HashMap<String, String>();
		// Save and share orders are a single copy with zero order and shipping price.
		orderInfo.put("qty", Integer.toString(1));
		orderInfo.put("shippingEmail", email.getText().toString());
		orderInfo.put("shippingName", name.getText().toString());
		orderInfo.put("shippingPhone", RenrivioAPI.getInstance().getCurrentUser().getPhone());
		orderInfo.put("shippingAddress", RenrivioAPI.getInstance().getCurrentUser().getAddress());
		orderInfo.put("shippingCity", RenrivioAPI.getInstance().getCurrentUser().getCity());
		orderInfo.put("shippingPostalCode", RenrivioAPI.getInstance().getCurrentUser().getPostalCode());
		orderInfo.put("shippingCountry", RenrivioAPI.getInstance().getCurrentUser().getCountry());
		orderInfo.put("orderPrice", "0.0");
		orderInfo.put("orderShippingPrice", "0.0");
		orderInfo.put("language", Locale.getDefault().getLanguage());
		
		String id = RenrivioAPI.getInstance().getCurrentProduct().getProductId();
		orderInfo.put("albumId", id);
		orderInfo.put("isGift", "false");
		// The numeric action, "1" for save or "2" for share, is sent as the status; updateOrder
		// later sets the order's status to SAVED.
		orderInfo.put("orderStatus", ""+action);

		LogBZ.d("Getting the order number");
		// The user is saved first so the order follows whichever user record saveUser ends with,
		// which may differ from the one on entry.
		saveUser(new UserUpdateCallback() {

			@Override
			public void onUserUpdated(RenrivioUser userUpdated) {
				try {
					RenrivioMasterActivity.showProgressDialog("Creating order", RegistrationActivity.this);
				} catch (Exception e) {
					LogBZ.getInstance();
					LogBZ.printStackTrace(e);
				}
				// No coupon is passed for save or share orders.
				RegistrationActivity.this.createOrder(orderInfo,new OrderProcessingCallback() {

					@Override
					public void onOrderFailed(String errorMessage) {
						dismissProgressDialog();
						BZUtils.showSimpleMessage(RegistrationActivity.this, "Error creating order: " + errorMessage);
					}

					@Override
					public void onOrderCreated(
							final RenrivioOrder createdOrder) {
						dismissProgressDialog();
						
						// Only saving is tracked as a registration event; both branches go on to
						// updateOrder.
						if(action == SAVE_ACTION){
							//TrackEvent
							TrackingManager.getSharedIntance().trackEventWithProductType("SaveFromRegistration", 
									RenrivioAPI.getInstance().getCurrentProduct().getProductType(), RegistrationActivity.this);
							
							//Registra al usuario con la herramienta de tracking.
							TrackingManager.getSharedIntance().trackRegisterUser(RegistrationActivity.this);
							
							RegistrationActivity.this.updateOrder(createdOrder);
							
						} else {
							
							RegistrationActivity.this.updateOrder(createdOrder);
						}
						
					}
				},
				null);
			}

			@Override
			public void failedToUpdateUser(String errorMessage) {
				BZUtils.showSimpleMessage(RegistrationActivity.this, errorMessage);
			}
		});
	}
	
	
	
	/**
	 * Asks the server how many orders exist and uses the next number as the new order id, e.g. a
	 * count of 41 gives order 42, then lets RenrivioAPI create the order and report through the
	 * callback.
	 */
	private void createOrder(final Map<String, String> orderInfo, final OrderProcessingCallback callback, final RenrivioCoupons cupon){
		
		RenrivioAPI.getInstance().getOrderCount(new RestCallback<Integer>() {

			public void success(Integer t, Response response) {

				long orderId = t.intValue() + 1; // new order
				LogBZ.d("Create new order " + orderId);
				RenrivioAPI.getInstance().createOrder(orderInfo, cupon, orderId, RegistrationActivity.this, callback);

			}

			public void failure(RetrofitError error) {
				// A failed count never reaches createOrder; the callback gets the error text
				// instead.
				callback.onOrderFailed("Failed to create order: " + error.getLocalizedMessage());
			}
		});
	}
	
	/**
	 * Looks up accounts by the typed email and decides which user owns the product before saving
	 * through updateUserData; every branch, including a failed lookup, ends in updateUserData.
	 */
	private void saveUser(final UserUpdateCallback callback)
	{
		try {
			showProgressDialog();
		} catch (Exception e) {
			LogBZ.e("error mostrando dialog " + e.getMessage());
		}

		if (email.getText().toString() != null)
		{
			RenrivioAPI.getInstance().fetchUser(email.getText().toString(), new RestCallback<List<RenrivioUser>>() {

				@Override
				public void success(final List<RenrivioUser> renrivioUsers, Response response) {

					Map<String, String> extras = new HashMap<String, String>();
					extras.put("language", Locale.getDefault().getLanguage());

					// De los usuarios con ese email se toma el de este dispositivo (mismo uuid). Sin él, el
					// usuario actual se queda el producto y toma el email escrito: esta pantalla no tiene otra
					// prueba de que la cuenta encontrada sea de quien escribe.
					RenrivioUser deviceUser = null;
					// The first account whose uuid equals this device's wins; accounts from other
					// devices are ignored.
					for (RenrivioUser found : renrivioUsers) {
						if (RenrivioAPI.getInstance().getUUID().equals(found.getUuid())) {
							deviceUser = found;
							break;
						}
					}
					if (deviceUser == null)
					{
						updateUserData(callback);
					}
					else{
						final RenrivioUser checkoutUser = deviceUser;

						// Se asigna al usuario encontrado el uuid de este dispositivo y se guarda.
						checkoutUser.setUuid(RenrivioAPI.getInstance().getUUID());

						// Saved without a callback, so the flow goes on without waiting for this
						// save or checking its result.
						checkoutUser.save();

						// Si el email pertenece a otro usuario distinto del actual,
						// se borra el usuario actual y se usa el encontrado como dueño del producto.
						if (checkoutUser.getImprifyuser_id().equals(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id()))
						{
							updateUserData(callback);

						}
						else {
							if (RenrivioAPI.getInstance().getCurrentUser().getEmail() == null || !RenrivioAPI.getInstance().getCurrentUser().getEmail().equals("")) {
								RenrivioAPI.getInstance().getCurrentUser().destroy();
							}
							// The product follows the switch: its owner becomes the found user's
							// id and the product is saved before the user record is updated.
							RenrivioAPI.getInstance().setCurrentUser(checkoutUser);
							RenrivioAPI.getInstance().getCurrentProduct().setOwner(checkoutUser.getImprifyuser_id());
							LogBZ.d("currentAlbum owner ->" + RenrivioAPI.getInstance().getCurrentProduct().getOwner());
							RenrivioAPI.getInstance().getCurrentProduct().save();
							
							updateUserData(callback);
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					// A failed lookup falls back to saving the current user with the typed email.
					updateUserData(callback);
				}
			});
		}
		else{
			updateUserData(callback);
			callback.onUserUpdated(RenrivioAPI.getInstance().getCurrentUser());
		}
	}
	
	/**
	 * Writes the typed email into the current user, saves it, and replaces the current user with
	 * the object the server returns before calling onUserUpdated, so callers see the saved
	 * version.
	 */
	private void updateUserData(final UserUpdateCallback callback)
	{
		RenrivioAPI.getInstance().getCurrentUser().setEmail(email.getText().toString());

		RenrivioAPI.getInstance().getCurrentUser().save(new RestCallback<RenrivioUser>() {

			@Override
			public void success(RenrivioUser t, Response response) {
				RenrivioAPI.getInstance().setCurrentUser(t);
				callback.onUserUpdated(RenrivioAPI.getInstance().getCurrentUser());
			}

			@Override
			public void failure(RetrofitError error) {
				// Cierra el diálogo que abrió saveUser; si no, la pantalla queda bloqueada tras el error.
				dismissProgressDialog();
				callback.failedToUpdateUser(error.getMessage());
			}
		});		
	}

	
	
	
	/**
	 * Tracks the print event, saves the user and opens CompraActivity; this screen is not
	 * finished, so going back from CompraActivity returns here.
	 */
	private void goToCompra(){
		showProgressDialog();
		
		//TrackEvent
		TrackingManager.getSharedIntance().trackEventWithProductType("PrintFromRegistration", 
				RenrivioAPI.getInstance().getCurrentProduct().getProductType(), this);
		
		//Registra al usuario con la herramienta de tracking.
		TrackingManager.getSharedIntance().trackRegisterUser(this);
		saveUser(new UserUpdateCallback() {

			@Override
			public void onUserUpdated(RenrivioUser userUpdated) {
				dismissProgressDialog();
				
				Intent intent = new Intent(RegistrationActivity.this, CompraActivity.class);

				startActivity(intent);
			}
			
			@Override
			public void failedToUpdateUser(String errorMessage) {
				dismissProgressDialog();
				BZUtils.showSimpleMessage(RegistrationActivity.this, errorMessage);
			}
		});
	}
	
	/**
	 * Closes the dialog, clears the current product, sets the DataStore flags that make
	 * HomeActivity open the saved albums section, and finishes this screen.
	 */
	private void goToMisPhotobooks(RenrivioOrder currentOrder){
		dismissProgressDialog();
		
		// With no current product, a later recreation of this screen finishes it through the check
		// in onCreate.
		RenrivioAPI.getInstance().setCurrentProduct(null);
		
		Intent intent = new Intent(this,HomeActivity.class);
		DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
		DataStore.getInstance().setCheckAlbumsFromEmail(true);
		DataStore.getInstance().setFromThankYouPage(true);
		
		startActivity(intent);
		
		// The saved mail goes out only when an order was given.
		if (currentOrder != null) {
			RenrivioAPI.getInstance().sendSavedMail(currentOrder);
		}
		
		finish();
	}

	/**
	 * Without a current product it closes the purchase screens; otherwise it shows the product's
	 * image at full screen width with height kept in the bitmap's proportions.
	 */
	private void configuraBackground() {
		
		if (RenrivioAPI.getInstance().getCurrentProduct() == null)
		{
			closeAllGarbageActivities();
		}
		
		else {
			ImageView background= (ImageView)findViewById(R.id.registrationBackgroud);
			
			// Photobook is the default for product types the switch does not list.
			int imgResource = R.drawable.photobook_image_1;
			
			switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
				case RenrivioProductPhotobook:
					imgResource = R.drawable.photobook_image_1;
					break;
				case RenrivioProductMagnet:
					imgResource = R.drawable.magnet_image_1;
					break;
				case RenrivioProductLargePrint:
					imgResource = R.drawable.largeprint_image_1;
					break;
				case RenrivioProductPhotoPrint:
					imgResource = R.drawable.photoprint_image_1;
					break;        
			}
			
			BitmapDrawable bitmap  = (BitmapDrawable)this.getResources().getDrawable(imgResource);
			
			int width = BZScreenHelper.getScreenWidth(this);
			
			// Integer division scales the height to the screen width, e.g. a 1242×600 bitmap on a
			// 1080-pixel screen gives 1080*600/1242 = 521.
			int height = (width * bitmap.getBitmap().getHeight()) / bitmap.getBitmap().getWidth();
			
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width,height);
			
			
			background.setLayoutParams(params);
			
			background.setImageResource(imgResource); 
			// CENTER_CROP fills the sized view; with matching proportions little or nothing is
			// cut.
			background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
	}

	/**
	 * Shows the purchase action bar at step 3; its left button simply finishes this screen.
	 */
	private void configuraActionBar() {
		configurePurchaseProcessActionBar(PurchaseSteps.STEP3);
		 ImageButton leftButton = (ImageButton)getActionBar().getCustomView().findViewById(R.id.leftbutton);
		 leftButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});

		 AvenirTextView titleText = (AvenirTextView)getActionBar().getCustomView().findViewById(R.id.myTitle);
		 titleText.setText(this.getString(R.string.registrationTitle));
	}

	private void goBack() {
		finish();
	}



	/**
	 * Called with the contacts chosen for sharing; the type argument is not used here.
	 */
	@Override
	public void onFinishContacts(HashMap<String, String> mails, String type) {
		mailsToSend=mails;
	}

}
