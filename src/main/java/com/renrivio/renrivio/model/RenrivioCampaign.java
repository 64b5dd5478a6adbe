/*
 * Models a campaign record: its name, end date, usage count, partner, description, coupon type and
 * value, an enabled flag, and an id read from the JSON key imprifycampaign_id. It holds data only,
 * through getters and setters that do no checking or conversion.
 */
package com.renrivio.renrivio.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RenrivioCampaign implements Serializable {
	private String campaignname;
	/**
	 * Kept as the raw string received; nothing here parses it as a date.
	 */
	private String enddate;
	private Integer timesused;
	private String partners;
	
	private String imprifycampaignDescription;
	private String imprifycoupon_type;
	/**
	 * The coupon value stays a string, and nothing here turns it into a number or checks it
	 * against the coupon type.
	 */
	private String imprifycoupon_value;
	/**
	 * Starts false unless it is set or parsed.
	 */
	private boolean enabled;
	
	@SerializedName("imprifycampaign_id")
	private String imprifycampaignId;
	
	
	
	public String getCampaignname() {
		return campaignname;
	}
	
	public void setCampaignname(String campaignname) {
		this.campaignname = campaignname;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getEnddate() {
		return enddate;
	}
	
	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}
	
	public String getImprifycampaignDescription() {
		return imprifycampaignDescription;
	}
	
	public void setImprifycampaignDescription(String imprifycampaignDescription) {
		this.imprifycampaignDescription = imprifycampaignDescription;
	}

	public String getImprifycampaignId() {
		return imprifycampaignId;
	}

	public void setImprifycampaignId(String imprifycampaignId) {
		this.imprifycampaignId = imprifycampaignId;
	}
	
	public String getImprifycouponType() {
		return imprifycoupon_type;
	}
	
	public void setImprifycouponType(String imprifycouponType) {
		this.imprifycoupon_type = imprifycouponType;
	}
	
	public String getImprifycouponValue() {
		return imprifycoupon_value;
	}
	
	public void setImprifycouponValue(String imprifycouponValue) {
		this.imprifycoupon_value = imprifycouponValue;
	}
	
	public Integer getTimesused() {
		return timesused;
	}
	
	public void setTimesused(Integer timesused) {
		this.timesused = timesused;
	}

    /**
     * These accessors use the singular name Partner but read and write the partners field.
     */
    public String getPartner() {
        return partners;
    }

    public void setPartner(String partner) {
        this.partners = partner;
    }
}
