/*
 * Models a shipping destination: name, shipping price, ISO code, id, a show_dni flag and a
 * priority, filled from the JSON keys named in the annotations. fetch loads the full list of
 * countries through the shared service and its callback. equals and hashCode both key on the name
 * ignoring case, so countries that share a name collapse into one entry in hash sets and maps.
 */
package com.renrivio.renrivio.model;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class RenrivioCountry implements Serializable {
	@SerializedName("country_name")
	private String countryName;
	@SerializedName("country_shipping_price")
	private Double countryShippingPrice;
	@SerializedName("country_iso_code")
	private String countryIsoCode;
    /**
     * Stored as an int; the accessors expose it as a boolean, so 1 reads as true, any other value
     * reads as false, and setting writes 1 or 0.
     */
    private int show_dni;
	@SerializedName("imprifycountry_id")
	private String imprifycountryId;
    @SerializedName("priority")
    private Integer priority=99;

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public Double getCountryShippingPrice() {
		return countryShippingPrice;
	}

	public void setCountryShippingPrice(Double countryShippingPrice) {
		this.countryShippingPrice = countryShippingPrice;
	}

	public String getImprifycountryId() {
		return imprifycountryId;
	}

	public void setImprifycountryId(String imprifycountryId) {
		this.imprifycountryId = imprifycountryId;
	}
	
	public String getCountryIsoCode() {
		return countryIsoCode;
	}
	
	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

    /**
     * Countries match by name ignoring case; the id, ISO code and price are not compared. Two
     * countries without a name are equal; anything that is not a country is not.
     */
    public boolean equals(Object o) {
        if (!(o instanceof RenrivioCountry)) return false;
        RenrivioCountry ic = (RenrivioCountry) o;
        return ic.getCountryName() == null ? this.getCountryName() == null : ic.getCountryName().equalsIgnoreCase(this.getCountryName());
    }

    public int hashCode() {
        // Lowercases with Locale.ROOT so that names equal apart from case hash alike, as "Spain"
        // and "SPAIN" do. A null name hashes to 0, which matches the null case in equals.
        return countryName == null ? 0 : countryName.toLowerCase(Locale.ROOT).hashCode();
    }

    public boolean getShow_dni() {
        return show_dni==1;
    }

    public void setShow_dni(boolean show_DNI) {
        this.show_dni = show_DNI ? 1 : 0;
    }

    // Http connection client response
    public static void fetch(final RestCallback<List<RenrivioCountry>> callback) {
        // Delegates to the service, and the country list arrives through the callback.
        RenrivioApplication.getService().fetchCountries(callback);
    }
}
