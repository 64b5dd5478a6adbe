/*
 * Holds app-wide session state in one lazily created instance: the user, the product and order in
 * progress, shared albums, navigation flags read by screens after an order is saved or an email or
 * push intent arrives, and prices. Values stay in memory until a setter replaces them, so a reader
 * sees whatever the last writer stored. Most getters return the field as is and may return null
 * before a set. getUser and getRenrivioPrices instead build a default on a read that finds the
 * field null.
 */
package com.renrivio.renrivio.config;

import com.google.gson.Gson;
import com.renrivio.renrivio.httpconnection.responseModel.PricesResponse;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.model.User;
import com.renrivio.renrivio.model.prices.RenrivioPrices;

import java.util.ArrayList;

public class DataStore {

	/**
	 * Created lazily by getInstance and never cleared here, so state outlives any single screen.
	 */
	private static DataStore instance;
	private User user;
	private ArrayList<RenrivioAlbum> albumsCompartidos;
	/**
	 * When this is null, RenrivioProductActivity falls back to the API's current product. If an
	 * order is also being edited, it saves that order and returns home instead of going to
	 * checkout.
	 */
	private RenrivioProduct myRenrivioCurrentProduct;
	private ArrayList<String> dropboxLoadedPhotos;
	private String albumsFromEmailErrorMsg = null;
	private boolean albumsFromEmailShowAlbum = false;
	/**
	 * Set true, along with checkAlbumsFromEmail and the open-fragment index, when an edited order
	 * is saved just before returning home.
	 */
	private boolean fromThankYouPage = false;
	/**
	 * 2 is the same index RenrivioProductActivity sets after saving an order.
	 */
	private int albumsFromEmailOpenFragment = 2;
	private boolean checkAlbumsFromEmail = false;
	private RenrivioOrder albumGuardadoCompartido = null;
	private RenrivioOrder albumCompradoCompartido = null;
	private RenrivioOrder orderBought = null;
	private boolean openSavedAlbums = false;
	private boolean openMyOrders = false;
	private boolean isComeBackFromPurchase = false;
	/**
	 * Null until set, or until getRenrivioPrices first fills it with the built-in defaults.
	 */
	private RenrivioPrices renrivioPrices;
	private RenrivioOrder myRenrivioCurrentOrder;

	/**
	 * Only the first call creates the object; every later call returns that same instance, so all
	 * screens share the fields above.
	 */
	public static DataStore getInstance() {
		if (instance == null) {
			instance = new DataStore();
		}
		return instance;
	}

	/**
	 * Creates an empty User on a read that finds none, so callers never get null. After
	 * setUser(null), the next read creates a fresh one.
	 */
	public User getUser() {
		if (user == null) {
			user = new User();
		}
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Hands out the stored list itself, so changes a caller makes are seen by every other reader;
	 * null until set.
	 */
	public ArrayList<RenrivioAlbum> getAlbumsCompartidos() {
		return albumsCompartidos;
	}

	public void setAlbumsCompartidos(ArrayList<RenrivioAlbum> albumsCompartidos) {
		this.albumsCompartidos = albumsCompartidos;
	}

	public RenrivioProduct getMyRenrivioCurrentProduct() {
		return myRenrivioCurrentProduct;
	}

	public void setMyRenrivioCurrentProduct(
			RenrivioProduct myRenrivioCurrentProduct) {
		this.myRenrivioCurrentProduct = myRenrivioCurrentProduct;
	}

	public ArrayList<String> getDropboxLoadedPhotos() {
		return dropboxLoadedPhotos;
	}

	public void setDropboxLoadedPhotos(ArrayList<String> dropboxLoadedPhotos) {
		this.dropboxLoadedPhotos = dropboxLoadedPhotos;
	}

	public boolean isComeBackFromPurchase() {
		return isComeBackFromPurchase;
	}

	public void setIsComeBackFromPurchase(boolean isComeBackFromPurchase) {
		this.isComeBackFromPurchase = isComeBackFromPurchase;
	}

	public boolean isOpenMyOrders() {
		return openMyOrders;
	}

	public void setOpenMyOrders(boolean openMyOrders) {
		this.openMyOrders = openMyOrders;
	}

	/**
	 * @return the albumsFromEmailErrorMsg
	 */
	public String getAlbumsFromEmailErrorMsg() {
		return albumsFromEmailErrorMsg;
	}

	/**
	 * @param albumsFromEmailErrorMsg
	 *            the albumsFromEmailErrorMsg to set
	 */
	public void setAlbumsFromEmailErrorMsg(String albumsFromEmailErrorMsg) {
		this.albumsFromEmailErrorMsg = albumsFromEmailErrorMsg;
	}

	public boolean isAlbumsFromEmailShowAlbum() {
		return albumsFromEmailShowAlbum;
	}

	public void setAlbumsFromEmailShowAlbum(boolean albumsFromEmailShowAlbum) {
		this.albumsFromEmailShowAlbum = albumsFromEmailShowAlbum;
	}

	public boolean isFromThankYouPage() {
		return fromThankYouPage;
	}

	public void setFromThankYouPage(boolean fromThankYouPage) {
		this.fromThankYouPage = fromThankYouPage;
	}

	/**
	 * Starts at 2 and keeps the last value set; reading does not reset it, so an old index stays
	 * in effect until the next set.
	 */
	public int getAlbumsFromEmailOpenFragment() {
		return albumsFromEmailOpenFragment;
	}

	/**
	 * Set the value to choose the fragment when the class receive a push
	 * notification or intent
	 * 
	 * @param albumsFromEmailOpenFragment
	 *            the albumsFromEmailOpenFragment to set
	 */
	public void setAlbumsFromEmailOpenFragment(int albumsFromEmailOpenFragment) {
		this.albumsFromEmailOpenFragment = albumsFromEmailOpenFragment;
	}

	public boolean isCheckAlbumsFromEmail() {
		return checkAlbumsFromEmail;
	}

	/**
	 * Flag used to set if the class receive a push notification or intent
	 * 
	 * @param checkAlbumsFromEmail
	 */
	public void setCheckAlbumsFromEmail(boolean checkAlbumsFromEmail) {
		this.checkAlbumsFromEmail = checkAlbumsFromEmail;
	}

	public RenrivioOrder getAlbumGuardadoCompartido() {
		return albumGuardadoCompartido;
	}

	public void setAlbumGuardadoCompartido(
			RenrivioOrder albumGuardadoCompartido) {
		this.albumGuardadoCompartido = albumGuardadoCompartido;
	}

	public RenrivioOrder getAlbumCompradoCompartido() {
		return albumCompradoCompartido;
	}

	public void setAlbumCompradoCompartido(
			RenrivioOrder albumCompradoCompartido) {
		this.albumCompradoCompartido = albumCompradoCompartido;
	}

	public RenrivioOrder getOrderBought() {
		return orderBought;
	}

	public void setOrderBought(RenrivioOrder orderBought) {
		this.orderBought = orderBought;
	}

	public boolean isOpenSavedAlbums() {
		return openSavedAlbums;
	}

	public void setOpenSavedAlbums(boolean openSavedAlbums) {
		this.openSavedAlbums = openSavedAlbums;
	}

	public RenrivioOrder getMyRenrivioCurrentOrder() {
		return myRenrivioCurrentOrder;
	}

	public void setMyRenrivioCurrentOrder(RenrivioOrder myRenrivioCurrentOrder) {
		this.myRenrivioCurrentOrder = myRenrivioCurrentOrder;
	}

	/**
	 * If no prices have been set, a built-in JSON default is parsed and its params are stored. For
	 * example, photobook has unit_price 19.9 and extra_photo_price 0.29 there. Later calls return
	 * the same object until setRenrivioPrices replaces it.
	 */
	public RenrivioPrices getRenrivioPrices() {
		// Only a null field triggers the fallback. Passing null to setRenrivioPrices therefore
		// brings the default back on the next read.
		if (renrivioPrices == null) {
			// A new Gson parses the string into a PricesResponse, and only its params part is
			// kept; the success block with code 200 is dropped.
			setRenrivioPrices(new Gson()
					.fromJson(
							"{\n    \"success\": {\n    \"code\": 200,\n    \"status\": \"OK\"\n    },\n    \"params\": {\n    \"photobook\": {\n    \"unit_price\": 19.9,\n    \"extra_photo_price\": 0.29\n    },\n    \"gift\": {\n    \"unit_price\": 3\n    },\n    \"magnet\": {\n    \"7x7_price\": 14.9,\n    \"9x9_price\": 19.9,\n    \"10x10_price\": 19.9\n    },\n    \"photoprint\": {\n    \"10x10_price\": 4.9,\n    \"15x10_price\": 4.9,\n    \"8x10_price\": 4.9\n    },\n    \"largeprint\": {\n    \"type_0_price\": 24.9,\n    \"type_1_price\": 24.9,\n    \"type_2_price\": 24.9,\n    \"type_3_price\": 24.9\n    }\n    }\n    }",
							PricesResponse.class).getParams());
		}
		return renrivioPrices;
	}

	public void setRenrivioPrices(RenrivioPrices renrivioPrices) {
		this.renrivioPrices = renrivioPrices;
	}

}
