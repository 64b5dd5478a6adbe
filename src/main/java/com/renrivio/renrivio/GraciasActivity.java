/*
 * Shows the thank-you screen after a purchase, built from the order that DataStore holds as
 * bought. onCreate picks the layout by product type, hides both action bar buttons, tracks the
 * page view and the order, and posts a rate-the-app prompt 2.5 seconds later. The three button
 * handlers, volver, myOrders and share, each set a different group of DataStore flags, start
 * HomeActivity and finish this screen. onDestroy then clears the bought order, but only when the
 * screen is really finishing.
 */
package com.renrivio.renrivio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bzutils.AppRate;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

/**
 * Thank-you screen shown after a purchase. It reads the bought order from DataStore and clears
 * that order again in onDestroy once the screen is finished (a recreated screen reads it again).
 */
public class GraciasActivity extends RenrivioMasterActivity {

	ImageButton leftButton;
	RenrivioOrder albumBought;
	AvenirTextView titleText;
	AvenirButton rightButton;
	LinearLayout primerlayout;
	LinearLayout segundolayout;
	RenrivioProduct.RenrivioProductType productType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order must be non-null here, because every later step in onCreate calls
		// albumBought.getProduct() without a check.
		albumBought = DataStore.getInstance().getOrderBought();
		DataStore.getInstance().setOpenSavedAlbums(false);
		// Vemos el tipo del prducto que habia en la orden and have the proper
		// layout
		if (albumBought.getProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductPhotobook)
			setContentView(R.layout.gracias);
		else
			setContentView(R.layout.gracias_new_orders);

		// Layout setup
		if (albumBought.getProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductPhotobook) {
			// These two layouts are looked up only for photobooks and stay null for other
			// products, so configuraGracias uses them only under the same type check.
			primerlayout = (LinearLayout) findViewById(R.id.primerlayout);
			segundolayout = (LinearLayout) findViewById(R.id.segundolayout);
		}
		// Must run before configuraGracias and before any handler, because it assigns leftButton,
		// rightButton and titleText, which setTitleHeader and the hidden buttons depend on.
		configuraActionBar();

		configuraGracias();
		// we need to make sure the activities above are closed

		try {
			// Any exception from closing earlier activities is caught and ignored, so the
			// thank-you screen still opens.
			closeAllGarbageActivities();
		} catch (Exception e) {
		}

		productType = albumBought.getProduct().getProductType();
		// We track the pageview and the product type
		TrackingManager.getSharedIntance().trackPageViewForProductType("ThankYouPage", productType, this);
		// With the DataStore product cleared, MagnetPhotoprintActivity.getCurrentProduct falls
		// back to RenrivioAPI's current product.
		DataStore.getInstance().setMyRenrivioCurrentProduct(null);
		// The Handler is created on the main thread in onCreate, so the prompt check runs on the
		// UI thread after 2500 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				checkShowRateAlert();

			}
		}, 2500);
		TrackingManager.getSharedIntance().trackOrder(albumBought, this);
	}

	private void checkShowRateAlert() {
		// The preferences file is named after the package plus ".a2r_ALL". The has-rated key
		// defaults to false, so the prompt shows on every visit until something stores true under
		// that key.
		SharedPreferences settings = getSharedPreferences(getPackageName() + ".a2r_ALL", MODE_PRIVATE);
		boolean showRateValue = settings.getBoolean(getPackageName() + ".a2r_HAS_RATED", false);

		if (!showRateValue) {
			try {
				// Failures while building the rate dialog are only logged and never reach
				// onCreate.
				AppRate.createAlertNow(this, getString(R.string.rate_message), getString(R.string.rate_puntuar), getString(R.string.rate_ahorano), getString(R.string.rate_title), 0);
			} catch (Exception e) {
				LogBZ.printStackTrace(e);
			}
		}
	}

	/**
	 * For products other than photobooks nothing is changed, and the gracias_new_orders layout is
	 * shown as inflated.
	 */
	private void configuraGracias() {
		// Mandamos el texto a la pantalla
		if (albumBought.getProduct().getProductType() == RenrivioProduct.RenrivioProductType.RenrivioProductPhotobook) {
			AvenirTextView tv = (AvenirTextView) findViewById(R.id.message);
			tv.setGravity(Gravity.CENTER);
			tv.setText(this.getString(R.string.pedidoExito));
			primerlayout.setVisibility(View.VISIBLE);
			segundolayout.setVisibility(View.VISIBLE);
		}
	}

	private void configuraActionBar() {
		configurePurchaseProcessActionBar(PurchaseSteps.STEP4);
		leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
		leftButton.setVisibility(View.GONE);
		rightButton = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
		rightButton.setVisibility(View.GONE);
		titleText = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);
		// Besides the title, this attaches a finish listener to leftButton, even though the button
		// was just hidden.
		setTitleHeader(getResources().getString(R.string.PedidoCompletadoKey));
	}

	public void volver(View v) {
		// We send tracker stuff:
		TrackingManager.getSharedIntance().trackEvent("GoBackHome", this);
		Intent intent = new Intent(this, HomeActivity.class);

		// Sends HomeActivity back to the start fragment with the email album check off and the
		// shared saved album cleared. Of the three handlers, only this one marks a return from
		// purchase.
		DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_INICIO);
		DataStore.getInstance().setCheckAlbumsFromEmail(false);
		DataStore.getInstance().setAlbumsFromEmailShowAlbum(false);
		DataStore.getInstance().setAlbumGuardadoCompartido(null);
		DataStore.getInstance().setFromThankYouPage(true);
		DataStore.getInstance().setOpenMyOrders(false);
		DataStore.getInstance().setIsComeBackFromPurchase(true);
		// finish() after startActivity makes isFinishing() true in onDestroy, so the bought order
		// is cleared.
		startActivity(intent);
		finish();
	}

	public void myOrders(View v) {
		Intent intent = new Intent(this, HomeActivity.class);
		// Unlike volver, this opens the photobooks fragment with the email album check and
		// openMyOrders on, and it tracks no event.
		DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
		DataStore.getInstance().setCheckAlbumsFromEmail(true);
		DataStore.getInstance().setAlbumsFromEmailShowAlbum(false);
		DataStore.getInstance().setAlbumGuardadoCompartido(null);
		DataStore.getInstance().setFromThankYouPage(true);
		DataStore.getInstance().setOpenMyOrders(true);
		startActivity(intent);
		finish();
	}

	public void share(View v) {

		TrackingManager.getSharedIntance().trackEventWithProductType("ShareFromThank", productType, this);

		Intent intent = new Intent(this, HomeActivity.class);
		DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
		DataStore.getInstance().setCheckAlbumsFromEmail(true);
		DataStore.getInstance().setAlbumsFromEmailShowAlbum(false);
		// The bought order is handed over as the shared purchased album, and openMyOrders is left
		// as it was.
		DataStore.getInstance().setAlbumCompradoCompartido(albumBought);
		DataStore.getInstance().setFromThankYouPage(true);
		startActivity(intent);
		finish();
	}

	public void setTitleHeader(CharSequence title) {
		// Set the action bar title
		titleText.setText(title);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isFinishing() is false when the activity is only being recreated, for example on
		// rotation, so the order survives for the new instance's onCreate.
		if (isFinishing())
			DataStore.getInstance().setOrderBought(null);
	}

}
