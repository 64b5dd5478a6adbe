/*
 * Runs checkout. onCreate picks the product, and a saved order when DataStore holds one, fills the
 * form from the current user, asks the backend about a remembered card and loads countries. The
 * chosen country fixes shipping, currency and whether a DNI is needed. Any change of quantity,
 * country or coupon goes through updatePrices, which rebuilds the summary from getUnitPrice, the
 * extra photobook photos, shipping and getDiscount. Buying passes checkFields, which also stores
 * the form on the user, then takes one of three charge paths, and only a paid charge reaches
 * placeOrder. placeOrder saves the order UPLOADING, queues its photos and sets it NEW once before
 * the thank-you screen; save and share reuse createOrUpdateOrder with no pay key.
 */
package com.renrivio.renrivio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioProductActivity;
import com.renrivio.renrivio.comparator.CountryComparator;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.RenrivioPhotoUploadController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.responseModel.ChargeCustomerResponse;
import com.renrivio.renrivio.httpconnection.responseModel.SaveUserCardResponse;
import com.renrivio.renrivio.httpconnection.responseModel.UserCardResponse;
import com.renrivio.renrivio.listeners.OrderProcessingCallback;
import com.renrivio.renrivio.model.RenrivioCountry;
import com.renrivio.renrivio.model.RenrivioCoupons;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.model.RenrivioUser;
import com.renrivio.renrivio.model.prices.RenrivioPrices;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirEditText;
import com.renrivio.renrivio.utils.AvenirTextView;
import com.renrivio.renrivio.utils.RenrivioResponseDialog;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Checkout: the shipping form (kept on the user), the gift dedication, a discount coupon, the
 * quantity and the price summary, then the card payment through the backend's Stripe scripts. A
 * paid order is created with its pay key, its photos are uploaded, it is set NEW, the order mail
 * goes out and GraciasActivity follows. Opened by goToCompra (whose extra "showbuttonoption"
 * shows the save and share buttons), by RegistrationActivity and by "Buy" in My orders, which
 * hands over its saved order through DataStore.
 */
public class CompraActivity extends RenrivioProductActivity {

	/** Photos included in a photobook's price; each one more costs extra_photo_price. */
	private static final int PHOTOBOOK_PHOTOS = 22;

	/**
	 * Passed to guardar to choose where the created order goes: SHARE_ACTION hands it to DataStore
	 * for sharing, any other value flags the saved albums to open.
	 */
	private static final int SAVE_ACTION = 1;
	private static final int SHARE_ACTION = 2;

	/**
	 * Built in onCreate from the application key and used only to turn a newly typed card into a
	 * token; it stays null if the constructor throws.
	 */
	private Stripe stripe;
	private RenrivioProduct product;
	/**
	 * Non-null only when My orders handed a product over; createOrUpdateOrder then updates this
	 * order instead of creating a new one.
	 */
	private RenrivioOrder savedOrder;
	/**
	 * Null until validateCoupon accepts a code; while set, getDiscount lowers the total and the
	 * coupon or its campaign goes with the order.
	 */
	private RenrivioCoupons coupon;
	/**
	 * Null until a country is matched in loadCountries or picked in chooseCountry; shipping counts
	 * as 0 and checkFields refuses to go on while it is null.
	 */
	private RenrivioCountry selectedCountry;
	private List<RenrivioCountry> countries;
	/** Stripe customer whose remembered card getcard.php confirmed. */
	private String savedCardCustomer;
	/**
	 * Never below 1, since the minus button stops there. It multiplies the unit and extra-photo
	 * prices but not shipping.
	 */
	private int quantity = 1;
	/**
	 * Set by the first setOrderNew so a second call, from the upload callback or the direct path
	 * in uploadPhotos, does nothing; cleared again when the NEW save fails so a later attempt can
	 * proceed.
	 */
	private boolean orderPlaced = false;

	private AvenirEditText name, phone, address, city, cp, country, dni, dedication;
	private AvenirEditText[] visa;
	private View switchDedication, switchRemember, switchCreditCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compra);

		// A product handed over by My orders comes with the order it was saved in.
		if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {
			// DataStore's product wins over the API's current product; on the other branch
			// savedOrder stays null.
			product = DataStore.getInstance().getMyRenrivioCurrentProduct();
			savedOrder = DataStore.getInstance().getMyRenrivioCurrentOrder();
		} else {
			product = RenrivioAPI.getInstance().getCurrentProduct();
		}

		try {
			stripe = new Stripe(RenrivioApplication.STRIPE_KEY);
		} catch (Exception e) {
			// A failure is only logged; the screen still opens.
			LogBZ.printStackTrace(e);
		}

		configuraActionBar();
		configuraFormulario();
		configuraPago();
		configuraButtons();
		setCurrency();
		updatePrices();
		// Goes last because its callback calls setCountry, which writes into the country field
		// bound by configuraFormulario; until the list arrives, prices are shown with shipping 0.
		loadCountries();

		TrackingManager.getSharedIntance().trackPageViewForProductType("CheckoutPage", product.getProductType(), this);
	}

	private void configuraActionBar() {
		configurePurchaseProcessActionBar(PurchaseSteps.STEP3);
		ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingManager.getSharedIntance().trackEventWithProductType("BackFromCheckout", product.getProductType(), CompraActivity.this);
				// Back leaves checkout without storing the form on the user.
				finish();
			}
		});
		((AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle)).setText(getString(R.string.PaymentViewTitle));
	}

	/** Fills the shipping form from the user's last order. */
	private void configuraFormulario() {
		RenrivioUser user = RenrivioAPI.getInstance().getCurrentUser();
		name = (AvenirEditText) findViewById(R.id.nameedittext);
		phone = (AvenirEditText) findViewById(R.id.phoneedittext);
		address = (AvenirEditText) findViewById(R.id.addressedittext);
		city = (AvenirEditText) findViewById(R.id.cityedittext);
		cp = (AvenirEditText) findViewById(R.id.cpedittext);
		country = (AvenirEditText) findViewById(R.id.countryedittext);
		dni = (AvenirEditText) findViewById(R.id.dniedittext);
		dedication = (AvenirEditText) findViewById(R.id.regaloswith);

		name.setText(user.getUserName());
		phone.setText(user.getPhone());
		address.setText(user.getAddress());
		city.setText(user.getCity());
		// The postal code falls back to getCurrentPostCode only when the user has none stored.
		cp.setText(user.getPostalCode() != null ? user.getPostalCode() : getCurrentPostCode());
		dni.setText(user.getDni());
		((AvenirTextView) findViewById(R.id.mailshipping)).setText(user.getEmail());

		// The country is not typed; tapping the field opens the list from chooseCountry.
		country.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseCountry();
			}
		});

		switchDedication = findViewById(R.id.switchSpecialDedication);
		switchDedication.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch keeps its state in the view's selected flag; getOrderInfo reads that
				// flag for isGift and for whether the dedication text is sent.
				v.setSelected(!v.isSelected());
				findViewById(R.id.includeesunregalo).setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
			}
		});

		findViewById(R.id.menosbutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quantity stops at 1; each change reprices the whole summary.
				if (quantity > 1) {
					quantity--;
					updatePrices();
				}
			}
		});
		findViewById(R.id.masbutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quantity++;
				updatePrices();
			}
		});
		findViewById(R.id.layoutdescuento).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCouponDialog();
			}
		});
	}

	/** A remembered card is offered first; turning it off shows the fields for a new card. */
	private void configuraPago() {
		// Fixed order that readCard relies on: indexes 0 to 3 hold the number groups, 4 the
		// expiry, 5 the CVC.
		visa = new AvenirEditText[]{(AvenirEditText) findViewById(R.id.visa1), (AvenirEditText) findViewById(R.id.visa2),
				(AvenirEditText) findViewById(R.id.visa3), (AvenirEditText) findViewById(R.id.visa4),
				(AvenirEditText) findViewById(R.id.visa5), (AvenirEditText) findViewById(R.id.visa6)};
		switchRemember = findViewById(R.id.switchRemember);
		switchCreditCard = findViewById(R.id.switchCreditCard);
		// Both switches share this listener, but the card fields' visibility follows only
		// switchCreditCard: while it is selected the remembered card is used and the new-card form
		// is hidden.
		OnClickListener toggle = new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
				findViewById(R.id.creditCardLayout).setVisibility(switchCreditCard.isSelected() ? View.GONE : View.VISIBLE);
			}
		};
		switchRemember.setOnClickListener(toggle);
		switchCreditCard.setOnClickListener(toggle);

		// Without a stored Stripe customer id no card is looked up and savedCardCustomer stays
		// null.
		final String customer = RenrivioAPI.getInstance().getCurrentUser().getStripe_customer_id();
		if (customer != null) {
			RenrivioApplication.getBackendService().getUserCard(customer, new RestCallback<UserCardResponse>() {
				@Override
				public void success(UserCardResponse response, Response r) {
					// Only a status of ok, in any case, with a card present enables the remembered
					// card; any other answer leaves the new-card form showing. The title adds the
					// last four digits when the backend sends them.
					if ("ok".equalsIgnoreCase(response.getStatuts()) && response.getCard() != null) {
						savedCardCustomer = customer;
						((AvenirTextView) findViewById(R.id.creditcardtitle)).setText(getString(R.string.CreditCard)
								+ (response.getCard().getLast4() != null ? " **** " + response.getCard().getLast4() : ""));
						switchCreditCard.setVisibility(View.VISIBLE);
						switchCreditCard.setSelected(true);
						findViewById(R.id.creditCardLayout).setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private void configuraButtons() {
		((AvenirButton) findViewById(R.id.comprar_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkFields must pass first; besides validating, it copies the form onto the
				// user, which getOrderInfo later reads.
				if (checkFields()) {
					comprar();
				}
			}
		});
		findViewById(R.id.comprasavebutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkFields()) {
					guardar(SAVE_ACTION);
				}
			}
		});
		findViewById(R.id.comprasharebutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkFields()) {
					guardar(SHARE_ACTION);
				}
			}
		});
		// The save and share buttons show only when the launching intent sets showbuttonoption to
		// true.
		findViewById(R.id.layoutregistration).setVisibility(
				getIntent().getBooleanExtra("showbuttonoption", false) ? View.VISIBLE : View.GONE);
	}

	private void loadCountries() {
		showProgressDialog(getString(R.string.RecuperandoPaisesKey), this);
		RenrivioAPI.getInstance().fetchNewCountries(new RestCallback<List<RenrivioCountry>>() {
			@Override
			public void success(List<RenrivioCountry> list, Response response) {
				dismissProgressDialog();
				countries = list;
				// Sorted before matching so chooseCountry lists names in CountryComparator order
				// and a tapped index maps straight back into this list.
				Collections.sort(countries, new CountryComparator());
				for (RenrivioCountry c : countries) {
					// The user's stored country is matched by name ignoring case; no match leaves
					// selectedCountry null, and if several match, the last one wins.
					if (c.getCountryName().equalsIgnoreCase(RenrivioAPI.getInstance().getCurrentUser().getCountry())) {
						setCountry(c);
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				dismissProgressDialog();
			}
		});
	}

	private void chooseCountry() {
		// Until the list has arrived a tap only starts another load, with no dialog; the user taps
		// again once it is there.
		if (countries == null) {
			loadCountries();
			return;
		}
		String[] names = new String[countries.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = countries.get(i).getCountryName();
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.DEPais)).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position in names, built in the same order as countries.
				setCountry(countries.get(which));
			}
		}).show();
	}

	/** The country sets the shipping price, the currency and whether a DNI is asked for. */
	private void setCountry(RenrivioCountry c) {
		selectedCountry = c;
		// Also stored on the API as the current country before the currency and prices are
		// recomputed.
		RenrivioAPI.getInstance().setCurrentCountry(c);
		country.setText(c.getCountryName());
		// The DNI row shows only for countries that ask for it; checkFields and saveShippingData
		// read the same flag.
		findViewById(R.id.linearLayout7).setVisibility(c.getShow_dni() ? View.VISIBLE : View.GONE);
		setCurrency();
		updatePrices();
	}

	// ---- prices ----

	/** Price of one unit of the product, without extra photobook photos. */
	private double getUnitPrice() {
		RenrivioPrices prices = ProductController.getInstance().getPrices();
		// Magnets and photo prints cost a pack price times minim over jump; for example a minimum
		// of 18 with a jump of 9 gives two packs.
		switch (product.getProductType()) {
			case RenrivioProductMagnet:
				RenrivioMagnet magnet = (RenrivioMagnet) product;
				// Width 7 picks the small price, 9 the big one, any other width the special one.
				double pack = magnet.getWidth() == 7 ? prices.getMagnet().getSmallPrice()
						: magnet.getWidth() == 9 ? prices.getMagnet().getBigPrice() : prices.getMagnet().getSpecialPrice();
				return pack * (magnet.getMinimPhotos() / magnet.getJumpPhotos());
			case RenrivioProductPhotoPrint:
				RenrivioPhotoPrint print = (RenrivioPhotoPrint) product;
				// 10 by 10 picks the small price, otherwise a width of 15 the regular one,
				// otherwise the classic one.
				double prints = print.getWidth() == 10 && print.getHeight() == 10 ? prices.getPhotoprint().getSmallPrice()
						: print.getWidth() == 15 ? prices.getPhotoprint().getRegularPrice() : prices.getPhotoprint().getClassicPrice();
				return prints * (print.getMinimPhotos() / print.getJumpPhotos());
			case RenrivioProductLargePrint:
				// Indexed by the large-print type's ordinal, so the enum's first four constants
				// map in order to types 0 to 3.
				double[] types = {prices.getLargeprint().getType_0_price(), prices.getLargeprint().getType_1_price(),
						prices.getLargeprint().getType_2_price(), prices.getLargeprint().getType_3_price()};
				return types[((RenrivioLargePrint) product).getType().ordinal()];
			default:
				// Photobooks and any type not listed above use the photobook unit price.
				return prices.getPhotobook().getUnit_price();
		}
	}

	private int getExtraPhotos() {
		if (product.getProductType() != RenrivioProduct.RenrivioProductType.RenrivioProductPhotobook) {
			return 0;
		}
		// Only photobooks pay for photos beyond PHOTOBOOK_PHOTOS: 25 photos give 3 extra, 20 give
		// 0.
		return Math.max(0, product.getPhotos(false).size() - PHOTOBOOK_PHOTOS);
	}

	private double getExtraPhotosPrice() {
		return getExtraPhotos() * ProductController.getInstance().getPrices().getPhotobook().getExtra_photo_price();
	}

	private double getShippingPrice() {
		// Zero until a country is chosen, or when it has no shipping price.
		return selectedCountry == null || selectedCountry.getCountryShippingPrice() == null ? 0 : selectedCountry.getCountryShippingPrice();
	}

	private double getDiscount() {
		if (coupon == null) {
			return 0;
		}
		// The discount is taken on the whole amount, shipping included.
		double amount = (getUnitPrice() + getExtraPhotosPrice()) * quantity + getShippingPrice();
		// The value is parsed from the campaign's text. A percent coupon takes that share rounded
		// to cents: 10 on 45.50 gives 4.55. Any other type is a fixed amount capped at the amount,
		// so 20 on 15 gives 15 and the total ends at 0.
		double value = Double.parseDouble(coupon.getCampaign().getImprifycouponValue());
		if ("percent".equals(coupon.getCampaign().getImprifycouponType())) {
			return round(amount * value / 100);
		}
		return Math.min(value, amount);
	}

	private double getTotal() {
		// Shipping is added once whatever the quantity: unit 20, quantity 2, shipping 5 and no
		// coupon give 45.0.
		return round((getUnitPrice() + getExtraPhotosPrice()) * quantity + getShippingPrice() - getDiscount());
	}

	private static double round(double value) {
		// Rounds to cents, halves upward: 3.14159 becomes 3.14.
		return Math.round(value * 100) / 100.0;
	}

	private String price(double value) {
		// Two decimals with a comma as separator, then the currency string.
		return BZUtils.decimalFunction(value, ',', 2) + getCurrencyString();
	}

	/**
	 * Recomputes every row from scratch rather than keeping running sums, so any order of changes
	 * to quantity, country or coupon gives the same summary.
	 */
	private void updatePrices() {
		((AvenirButton) findViewById(R.id.cantidadbutton)).setText(String.valueOf(quantity));
		((AvenirTextView) findViewById(R.id.resumentext1)).setText(quantity + " x " + product.getSimpleProductName(this));
		((AvenirTextView) findViewById(R.id.resumentext2)).setText(price(getUnitPrice() * quantity));
		findViewById(R.id.compra_resumen_additional_photos_layout).setVisibility(getExtraPhotos() > 0 ? View.VISIBLE : View.GONE);
		((AvenirTextView) findViewById(R.id.compra_resumen_additional_photos_text)).setText(getExtraPhotos() + " " + getString(R.string.additionalPhotos));
		((AvenirTextView) findViewById(R.id.compra_resumen_additional_photos_price)).setText(price(getExtraPhotosPrice() * quantity));
		((AvenirTextView) findViewById(R.id.resumentext4)).setText(price(getShippingPrice()));
		// The discount row appears only while a coupon is applied.
		findViewById(R.id.descuentolayout).setVisibility(coupon != null ? View.VISIBLE : View.GONE);
		if (coupon != null) {
			((AvenirTextView) findViewById(R.id.descuentotitle)).setText(getString(R.string.discountCode) + " " + coupon.getImprifycouponName());
			((AvenirTextView) findViewById(R.id.descuentovalue)).setText("-" + price(getDiscount()));
		}
		((AvenirTextView) findViewById(R.id.resumentext6)).setText(price(getTotal()));
		((AvenirTextView) findViewById(R.id.headerTotalPrice)).setText(price(getTotal()));
	}

	// ---- coupon ----

	/** The promo code a push tag left in the preferences is offered in the field. */
	private void showCouponDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alertdescuento);
		final AvenirEditText code = (AvenirEditText) dialog.findViewById(R.id.edittextcupon);
		// Prefilled with the stored pushtagdiscount code, or empty when none is stored.
		code.setText(RenrivioApplication.loadSharedPreferences().getString("pushtagdiscount", ""));
		dialog.findViewById(R.id.botoncancelar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.botonaceptar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes before validation, and the code is sent even when empty.
				validateCoupon(code.getText().toString().trim());
			}
		});
		dialog.show();
	}

	private void validateCoupon(String code) {
		showProgressDialog(getString(R.string.ValidandoCuponKey), this);
		RenrivioAPI.getInstance().getCoupon(code, new RestCallback<List<RenrivioCoupons>>() {
			@Override
			public void success(List<RenrivioCoupons> coupons, Response response) {
				dismissProgressDialog();
				// Only the first coupon returned is judged, and checks run in order with only the
				// first failing one reported; a times-used value other than null or 0 means
				// already used.
				if (coupons.isEmpty()) {
					BZUtils.showSimpleMessage(CompraActivity.this, getString(R.string.CuponNoExisteKey));
				} else if (coupons.get(0).getTimesused() != null && !"0".equals(coupons.get(0).getTimesused())) {
					BZUtils.showSimpleMessage(CompraActivity.this, getString(R.string.CuponUsadoKey));
				} else if (!isActive(coupons.get(0))) {
					BZUtils.showSimpleMessage(CompraActivity.this, getString(R.string.CampaignNoActivaKey));
				} else {
					// Accepting replaces any coupon applied earlier.
					coupon = coupons.get(0);
					updatePrices();
					TrackingManager.getSharedIntance().trackEvent("Promocode applied", CompraActivity.this);
					new RenrivioResponseDialog(CompraActivity.this, R.drawable.success, getString(R.string.DescuentoValidadoKey)).show();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				dismissProgressDialog();
				BZUtils.showSimpleMessage(CompraActivity.this, getString(R.string.ErrorValidarCuponKey));
			}
		});
	}

	/** An enabled campaign whose end date (yyyy-MM-dd) has not passed. */
	private boolean isActive(RenrivioCoupons c) {
		// A missing or disabled campaign is never active.
		if (c.getCampaign() == null || !c.getCampaign().isEnabled()) {
			return false;
		}
		try {
			// No end date means no expiry; otherwise the campaign stays valid until 23:59:59 of
			// its end date. An unparsable date counts as inactive.
			return c.getCampaign().getEnddate() == null
					|| !BZUtils.stringToDate(c.getCampaign().getEnddate() + " 23:59:59", "yyyy-MM-dd HH:mm:ss").before(new Date());
		} catch (ParseException e) {
			LogBZ.printStackTrace(e);
			return false;
		}
	}

	// ---- form ----

	private boolean checkFields() {
		// Fields and messages pair by index; the first empty field is reported and gets the
		// keyboard.
		AvenirEditText[] fields = {name, phone, address, city};
		int[] messages = {R.string.VerificarNombreApellidosKey, R.string.VerificarTelefonoKey,
				R.string.VerificarDireccionKey, R.string.VerificarCiudadKey};
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getText().toString().trim().length() == 0) {
				BZUtils.showSimpleMessage(this, getString(messages[i]));
				BZUtils.showKeyboard(this, fields[i]);
				return false;
			}
		}
		if (selectedCountry == null) {
			BZUtils.showSimpleMessage(this, getString(R.string.VerificarPaisKey));
			return false;
		}
		// The DNI is required only when the chosen country shows it.
		if (selectedCountry.getShow_dni() && dni.getText().toString().trim().length() == 0) {
			BZUtils.showSimpleMessage(this, getString(R.string.VerificarDNIKey));
			BZUtils.showKeyboard(this, dni);
			return false;
		}
		// Runs only after every check passes, so buy, save and share all store the form on the
		// user.
		saveShippingData();
		return true;
	}

	/** The form is kept on the user, so the next order and the registration start from it. */
	private void saveShippingData() {
		RenrivioUser user = RenrivioAPI.getInstance().getCurrentUser();
		user.setUserName(name.getText().toString());
		user.setPhone(phone.getText().toString());
		user.setAddress(address.getText().toString());
		user.setCity(city.getText().toString());
		user.setPostalCode(cp.getText().toString());
		user.setCountry(selectedCountry.getCountryName());
		// When the country does not ask for a DNI, the one stored earlier is left as it was.
		if (selectedCountry.getShow_dni()) {
			user.setDni(dni.getText().toString());
		}
		user.save();
	}

	private Map<String, String> getOrderInfo(String payKey) {
		// Read from the user rather than the form, so it relies on saveShippingData having run in
		// checkFields.
		RenrivioUser user = RenrivioAPI.getInstance().getCurrentUser();
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("qty", Integer.toString(quantity));
		orderInfo.put("shippingEmail", user.getEmail());
		orderInfo.put("shippingName", user.getUserName());
		orderInfo.put("shippingPhone", user.getPhone());
		orderInfo.put("shippingAddress", user.getAddress());
		orderInfo.put("shippingCity", user.getCity());
		orderInfo.put("shippingPostalCode", user.getPostalCode());
		orderInfo.put("shippingCountry", user.getCountry());
		// Sent as null when the country does not ask for a DNI.
		orderInfo.put("orderShippingDNI", selectedCountry.getShow_dni() ? user.getDni() : null);
		orderInfo.put("orderShippingPrice", Double.toString(getShippingPrice()));
		// The total as computed now, after discount and with shipping.
		orderInfo.put("orderPrice", Double.toString(getTotal()));
		orderInfo.put("isGift", Boolean.toString(switchDedication.isSelected()));
		orderInfo.put("orderGreeting", switchDedication.isSelected() ? dedication.getText().toString() : "");
		orderInfo.put("language", Locale.getDefault().getLanguage());
		// The charge id from chargeCallback, or null for a free order or for save and share.
		orderInfo.put("orderPayKey", payKey);
		return orderInfo;
	}

	// ---- payment ----

	private void comprar() {
		TrackingManager.getSharedIntance().trackEventWithProductType("PlaceOrder", product.getProductType(), this);
		final double total = getTotal();
		// An exact comparison holds because getTotal is rounded to cents and a fixed coupon is
		// capped at the amount.
		if (total == 0) {
			// A coupon covers everything: nothing to charge.
			showProgressDialog(getString(R.string.ProcesandoPedidoKey), this);
			placeOrder(null);
			return;
		}
		// The remembered card is charged only when the backend confirmed it and its switch is
		// still on; the token is null because the customer already holds the card.
		if (savedCardCustomer != null && switchCreditCard.isSelected()) {
			showProgressDialog(getString(R.string.ProcesandoPagoKey), this);
			RenrivioApplication.getBackendService().sendCustomerId(null, total, savedCardCustomer, getCurrencyCode(), chargeCallback());
			return;
		}
		Card card = readCard();
		if (card == null) {
			// readCard has already said why the card is invalid, so no progress dialog is opened.
			return;
		}
		showProgressDialog(getString(R.string.ProcesandoPagoKey), this);
		stripe.createToken(card, new TokenCallback() {
			@Override
			public void onSuccess(Token token) {
				// With remember on, the card first becomes a Stripe customer; otherwise the
				// one-off token is charged directly.
				if (switchRemember.isSelected()) {
					rememberCard(token.getId(), total);
				} else {
					RenrivioApplication.getBackendService().sendToken(token.getId(), total, null, getCurrencyCode(), chargeCallback());
				}
			}

			@Override
			public void onError(Exception error) {
				// Token errors end in the same payment message as failed charges.
				LogBZ.printStackTrace(error);
				paymentError();
			}
		});
	}

	/**
	 * The card number comes in four groups (visa1-4), the expiry date as MM/YY (visa5) and the
	 * CVC (visa6). Returns null, having said why, when the card cannot be valid.
	 */
	private Card readCard() {
		// MM/YY is split on the slash; without one the year is passed as null.
		String[] expiry = visa[4].getText().toString().split("/");
		// The four number groups are joined with no separator.
		Card card = new Card(visa[0].getText().toString() + visa[1].getText() + visa[2].getText() + visa[3].getText(),
				number(expiry[0]), expiry.length > 1 ? number(expiry[1]) : null, visa[5].getText().toString());
		// Checks run number, then expiry, then CVC; only the first failure is shown, each with its
		// own title.
		if (!card.validateNumber()) {
			BZUtils.showSimpleMessage(this, getString(R.string.InvalidCreditCardMessage), getString(R.string.Aceptar), getString(R.string.payment_InvalidCreditCardTitle));
		} else if (!card.validateExpiryDate()) {
			BZUtils.showSimpleMessage(this, getString(R.string.InvalidExpireDateMessage), getString(R.string.Aceptar), getString(R.string.payment_InvalidExpireDateTitle));
		} else if (!card.validateCVC()) {
			BZUtils.showSimpleMessage(this, getString(R.string.payment_InvalidCVCMessage), getString(R.string.Aceptar), getString(R.string.payment_InvalidCVCTitle));
		} else {
			return card;
		}
		return null;
	}

	private static Integer number(String text) {
		try {
			// Trims and parses; empty or non-numeric text gives null instead of throwing.
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Makes a Stripe customer of the card, keeps its id on the user and charges the customer. */
	private void rememberCard(final String token, final double total) {
		final RenrivioUser user = RenrivioAPI.getInstance().getCurrentUser();
		RenrivioApplication.getBackendService().sendUserCard(token, user.getEmail(), new RestCallback<SaveUserCardResponse>() {
			@Override
			public void success(SaveUserCardResponse response, Response r) {
				// A reply without a customer id counts as a payment error, and nothing is charged.
				if (response.getCustomer() == null) {
					paymentError();
					return;
				}
				// The id is stored before charging, so the card stays remembered for later
				// checkouts even if this charge fails.
				user.setStripe_customer_id(response.getCustomer());
				user.save();
				RenrivioApplication.getBackendService().sendCustomerId(token, total, response.getCustomer(), getCurrencyCode(), chargeCallback());
			}

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				paymentError();
			}
		});
	}

	private RestCallback<ChargeCustomerResponse> chargeCallback() {
		return new RestCallback<ChargeCustomerResponse>() {
			@Override
			public void success(ChargeCustomerResponse charge, Response response) {
				// Only a charge marked paid and carrying an id creates the order; that id becomes
				// the order's pay key.
				if (charge.isPaid() && charge.getId() != null) {
					placeOrder(charge.getId());
				} else {
					LogBZ.d("Payment not made: " + charge.getMessage());
					paymentError();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				paymentError();
			}
		};
	}

	private void paymentError() {
		// Every payment failure path ends here, closing the progress dialog first.
		dismissProgressDialog();
		BZUtils.showSimpleMessage(this, getString(R.string.ErrorPaymentMsg), getString(R.string.Aceptar), getString(R.string.ErrorPaymentTitle));
	}

	// ---- order ----

	private void createOrUpdateOrder(String payKey, OrderProcessingCallback callback) {
		// A saved order from My orders is updated in place, taking the coupon's campaign when one
		// is applied; otherwise a new order is created with the coupon.
		if (savedOrder != null) {
			if (coupon != null) {
				savedOrder.setCampaign(coupon.getCampaign());
			}
			RenrivioAPI.getInstance().updateOrderInfo(getOrderInfo(payKey), savedOrder, this, callback);
		} else {
			RenrivioAPI.getInstance().createOrder(getOrderInfo(payKey), coupon, null, this, callback);
		}
	}

	/**
	 * The order is saved UPLOADING before its photos go up, so HomeActivity resumes it if the app
	 * stops on the way.
	 */
	private void placeOrder(String payKey) {
		createOrUpdateOrder(payKey, new OrderProcessingCallback() {
			@Override
			public void onOrderCreated(final RenrivioOrder order) {
				// UPLOADING here, NEW later in setOrderNew; if this save fails, no photo is
				// queued.
				order.setOrder_status(RenrivioOrder.OrderStatus.UPLOADING);
				order.save(new RestCallback<RenrivioOrder>() {
					@Override
					public void success(RenrivioOrder s, Response response) {
						dismissProgressDialog();
						// The progress dialog is closed before the upload starts.
						uploadPhotos(order);
					}

					@Override
					public void failure(RetrofitError error) {
						super.failure(error);
						orderError();
					}
				});
			}

			@Override
			public void onOrderFailed(String error) {
				orderError();
			}
		});
	}

	private void uploadPhotos(final RenrivioOrder order) {
		RenrivioPhotoUploadController.getInstance(this).setProductToUpload(product);
		// Every photo of the product is queued.
		for (RenrivioPhoto photo : product.getPhotos(false)) {
			RenrivioPhotoUploadController.getInstance(this).addPhotoToUploadQueue(photo, product);
		}
		// When checkUploadingPhotos returns true the order is set NEW at once; otherwise the
		// callback does it once the photos are uploaded.
		if (checkUploadingPhotos(this, product, true, new UploadingPhotosCallback() {
			@Override
			public void onPhotosUploaded() {
				setOrderNew(order);
			}
		})) {
			setOrderNew(order);
		}
	}

	private void setOrderNew(RenrivioOrder order) {
		if (orderPlaced) {
			return;
		}
		orderPlaced = true;
		order.setOrder_status(RenrivioOrder.OrderStatus.NEW);
		order.save(new RestCallback<RenrivioOrder>() {
			@Override
			public void success(RenrivioOrder newOrder, Response response) {
				// The order mail goes out only after the NEW status is saved, then the thank-you
				// screen follows.
				RenrivioAPI.getInstance().sendOrderMail(newOrder);
				goToThankYouPage(newOrder);
			}

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				orderPlaced = false;
				orderError();
			}
		});
	}

	private void orderError() {
		dismissProgressDialog();
		BZUtils.showSimpleMessage(this, getString(R.string.ErrorPedidoKey));
	}

	/** As HomeActivity does after a resumed upload: a fresh album waits at home. */
	private void goToThankYouPage(RenrivioOrder order) {
		// The bought order is kept for the thank-you screen, and the product, the saved order and
		// the API's current product are cleared so a new checkout cannot reuse them.
		DataStore.getInstance().setOrderBought(order);
		DataStore.getInstance().setMyRenrivioCurrentProduct(null);
		DataStore.getInstance().setMyRenrivioCurrentOrder(null);
		RenrivioAPI.getInstance().setCurrentProduct(null);
		// A new empty album is created before leaving.
		ProductController.getInstance().createAlbum();
		startActivity(new Intent(this, GraciasActivity.class));
	}

	/** Save or share without buying, as RegistrationActivity does: the order stays SAVED. */
	private void guardar(final int action) {
		TrackingManager.getSharedIntance().trackEventWithProductType("SaveFromBilling", product.getProductType(), this);
		showProgressDialog(getString(R.string.ProcesandoPedidoKey), this);
		// Same creation path as buying, with a null pay key; the order is not set UPLOADING or NEW
		// and no photos are uploaded.
		createOrUpdateOrder(null, new OrderProcessingCallback() {
			@Override
			public void onOrderCreated(RenrivioOrder order) {
				dismissProgressDialog();
				// Share hands the order over through DataStore; save only flags the saved albums
				// to open.
				if (action == SHARE_ACTION) {
					DataStore.getInstance().setAlbumGuardadoCompartido(order);
				} else {
					DataStore.getInstance().setOpenSavedAlbums(true);
				}
				RenrivioAPI.getInstance().setCurrentProduct(null);
				// These flags, with KEY_MISPHOTOBOOKS, are left in DataStore for HomeActivity,
				// started just below.
				DataStore.getInstance().setAlbumsFromEmailOpenFragment(HomeActivity.KEY_MISPHOTOBOOKS);
				DataStore.getInstance().setCheckAlbumsFromEmail(true);
				DataStore.getInstance().setFromThankYouPage(true);
				startActivity(new Intent(CompraActivity.this, HomeActivity.class));
				// The saved-order mail is sent after HomeActivity is started, then the other
				// activities are closed.
				RenrivioAPI.getInstance().sendSavedMail(order);
				closeAllGarbageActivities();
			}

			@Override
			public void onOrderFailed(String error) {
				orderError();
			}
		});
	}
}
