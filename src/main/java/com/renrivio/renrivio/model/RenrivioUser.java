/*
 * Holds a user's profile for Gson and Java serialization and wraps the user endpoints of the
 * application's service. Saves, deletes and lookups run asynchronously through RestCallback. The
 * no-argument save and destroy pass a callback that only runs the default handling. Lookups go by
 * user id or e-mail through QueryOptions and always deliver a list. The creation date is stored as
 * milliseconds and converted to a Date at the accessors.
 */
package com.renrivio.renrivio.model;

import com.bzutils.BZUtils;
import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * User Object with all data form user Object
 * 
 */
public class RenrivioUser implements Serializable {
	/**
	 * No annotation, so the JSON key is the field name itself; destroy uses this value as the id
	 * to delete.
	 */
	private String					imprifyuser_id;
	private String					uuid;
	/**
	 * Maps the JSON key username onto userName.
	 */
	@SerializedName("username")
	private String					userName;
	private String					email;
	private String					address;
	private String					city;
	private String					postalcode;
	private String					phone;
	private String					dni;
	private String					country;
	private String					currentalbum;
	private ArrayList<RenrivioAlbum>	albumsCompartidos;
	private RenrivioPartners			partner;
	/**
	 * Every new instance starts as "android"; a JSON body without this key leaves that default in
	 * place.
	 */
	private String					platform	= "android";
	private Boolean					haveBought;
	private String					app_version;
	private String					os_version;
	private String					stripe_customer_id;
	private String					albums_view_token;
	/**
	 * Milliseconds since the epoch, boxed, so it is null when never set.
	 */
	private Long					createddate;

	public String getDni() {
		return this.dni;
	}

	public void setDni(String dni) {
		this.dni = dni;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAlbumsViewToken() {
		return this.albums_view_token;
	}

	public void setAlbumsViewToken(String albumsViewToken) {
		this.albums_view_token = albumsViewToken;
	}

	/**
	 * Of the users holding an e-mail, the one whose own albums_view_token a mailed link carries;
	 * null when none has it (or the link has no token).
	 */
	public static RenrivioUser withAlbumsViewToken(List<RenrivioUser> users, String token) {
		// Returns the first match in list order. A null token matches nothing, and a user whose
		// own token is null never matches because equals on a non-null token returns false.
		for (RenrivioUser user : users) {
			if (token != null && token.equals(user.getAlbumsViewToken())) {
				return user;
			}
		}
		return null;
	}

	public String getCity() {
		return this.city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return this.country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCurrentalbum() {
		return this.currentalbum;
	}

	public void setCurrentalbum(String currentalbum) {
		this.currentalbum = currentalbum;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPostalCode() {
		return this.postalcode;
	}

	public void setPostalCode(String postalCode) {
		this.postalcode = postalCode;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public ArrayList<RenrivioAlbum> getAlbumsCompartidos() {
		return this.albumsCompartidos;
	}

	public void setAlbumsCompartidos(ArrayList<RenrivioAlbum> albumsCompartidos) {
		this.albumsCompartidos = albumsCompartidos;
	}

	public RenrivioPartners getPartner() {
		return this.partner;
	}

	public void setPartner(RenrivioPartners partner) {
		this.partner = partner;
	}

	public String getPlatform() {
		return this.platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Boolean getHaveBought() {
		return this.haveBought;
	}

	public void setHaveBought(Boolean haveBought) {
		this.haveBought = haveBought;
	}

	public String getApp_version() {
		return this.app_version;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public String getOs_version() {
		return this.os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public String getStripe_customer_id() {
		return this.stripe_customer_id;
	}

	public void setStripe_customer_id(String stripe_customer_id) {
		this.stripe_customer_id = stripe_customer_id;
	}

	public Date getCreateddate() {
		// Divides milliseconds by 1000, so BZUtils receives seconds; for example, 1500000000000
		// becomes 1500000000. The field must be non-null, since unboxing null throws.
		return BZUtils.getDateFromTimeStamp(this.createddate / 1000);
	}

	public void setCreateddate(Date createddate) {
		// Stores the date as milliseconds, the unit the getter divides back down; the argument
		// must be non-null.
		this.createddate = createddate.getTime();
	}

	/**
	 * Save API for Object
	 */
	public void save() {
		save(new RestCallback<RenrivioUser>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
			}

			@Override
			public void success(RenrivioUser t, Response r) {
				super.success(t, r);
			}
		});
	}

	/**
	 * Save API for Object
	 * 
	 * @param callback
	 */
	public void save(final RestCallback<RenrivioUser> callback) {
		// Sends the whole object, including the platform and version fields.
		RenrivioApplication.getService().saveUser(this, callback);
	}

	/**
	 * Destroy API for Object
	 */
	public void destroy() {
		destroy(new RestCallback<RenrivioUser>() {
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
			}

			@Override
			public void success(RenrivioUser t, Response r) {
				super.success(t, r);
			}
		});
	}

	/**
	 * Destroy API for Object
	 * 
	 * @param callback
	 */
	public void destroy(final RestCallback<RenrivioUser> callback) {
		// Deletes by the server id rather than the uuid; the id is null until it is set from a
		// response or through the setter.
		RenrivioApplication.getService().deleteUser(getImprifyuser_id(), callback);
	}

	/**
	 * Find API for Object
	 * 
	 * @param query
	 *            key to search the object by
	 * @param value
	 *            value for the object
	 * @param callback
	 */
	public static void query(QueryOptions query, String value, final RestCallback<List<RenrivioUser>> callback) {
		// Each of the two options calls its own service method, and the key strings held in
		// QueryOptions are not used here.
		switch (query) {
		case kUserId:
			RenrivioApplication.getService().fetchUserById(value, callback);
			break;
		case kEmail:
			RenrivioApplication.getService().fetchUserByEmail(value, callback);
			break;

		}
	}

	/**
	 * Query types with keys to search a user
	 * 
	 */
	public enum QueryOptions {
		/**
		 * The key strings match the JSON field names imprifyuser_id and email, and getKey exposes
		 * them to callers.
		 */
		kUserId("imprifyuser_id"),
		kEmail("email");

		private String	key;

		QueryOptions(String keyF) {
			this.key = keyF;
		}

		public String getKey() {
			return this.key;
		}
	}

	public String getImprifyuser_id() {
		return this.imprifyuser_id;
	}

	public void setImprifyuser_id(String imprifyuser_id) {
		this.imprifyuser_id = imprifyuser_id;
	}

}
