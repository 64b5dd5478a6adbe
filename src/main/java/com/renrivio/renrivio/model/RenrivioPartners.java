/*
 * Holds one partner record as plain string fields that Gson reads from and writes to JSON. Java
 * serialization can also carry it, which matters because a RenrivioUser keeps one as its partner
 * field. Every field is kept as text, including the rate, duration and starting date, so any
 * parsing or validation falls to callers.
 */
package com.renrivio.renrivio.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Resalers data
 * 
 */
public class RenrivioPartners implements Serializable {

	/**
	 * Gson maps the JSON key imprifypartners_id onto this field even though the field and its
	 * accessors are spelled differently. Renaming the field keeps the mapping, while editing the
	 * annotation changes the key that is read and written.
	 */
	@SerializedName("imprifypartners_id")
	private String	imprifypartenrsId;
	/**
	 * The remaining fields have no annotation, so Gson uses each field name as its JSON key, and
	 * renaming any of them changes that key.
	 */
	private String	bankname;
	/**
	 * Kept as a String rather than a number, so no conversion or range check happens in this
	 * class.
	 */
	private String	comissionsrate;
	private String	companyname;
	private String	contactperson;
	private String	emailperson;
	private String	mobileappname;
	private String	paypal;
	private String	phoneperson;
	private String	resaleduration;
	private String	startingdate;
	private String	website;

	public String getImprifypartenrsId() {
		return this.imprifypartenrsId;
	}

	public void setImprifypartenrsId(String imprifypartenrsId) {
		this.imprifypartenrsId = imprifypartenrsId;
	}

	public String getBankname() {
		return this.bankname;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	public String getComissionsrate() {
		return this.comissionsrate;
	}

	public void setComissionsrate(String comissionsrate) {
		this.comissionsrate = comissionsrate;
	}

	public String getCompanyname() {
		return this.companyname;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getContactperson() {
		return this.contactperson;
	}

	public void setContactperson(String contactperson) {
		this.contactperson = contactperson;
	}

	public String getEmailperson() {
		return this.emailperson;
	}

	public void setEmailperson(String emailperson) {
		this.emailperson = emailperson;
	}

	public String getMobileappname() {
		return this.mobileappname;
	}

	public void setMobileappname(String mobileappname) {
		this.mobileappname = mobileappname;
	}

	public String getPaypal() {
		return this.paypal;
	}

	public void setPaypal(String paypal) {
		this.paypal = paypal;
	}

	public String getPhoneperson() {
		return this.phoneperson;
	}

	public void setPhoneperson(String phoneperson) {
		this.phoneperson = phoneperson;
	}

	public String getResaleduration() {
		return this.resaleduration;
	}

	public void setResaleduration(String resaleduration) {
		this.resaleduration = resaleduration;
	}

	public String getStartingdate() {
		return this.startingdate;
	}

	public void setStartingdate(String startingdate) {
		this.startingdate = startingdate;
	}

	public String getWebsite() {
		return this.website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

}
