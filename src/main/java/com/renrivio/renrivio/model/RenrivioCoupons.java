/*
 * Models a coupon with its name, id, usage count and the campaign it belongs to, filled from the
 * JSON keys named in the annotations. query sends a coupon name and an expand level to the shared
 * service's coupon check.
 */
package com.renrivio.renrivio.model;

import com.google.gson.annotations.SerializedName;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.httpconnection.RestCallback;

import java.io.Serializable;
import java.util.List;

/**
 * A coupon together with its campaign. timesused is a String here, unlike the Integer used in
 * RenrivioCampaign.
 */
public class RenrivioCoupons implements Serializable {
	@SerializedName("imprifycoupon_name")
	private String imprifycouponName;
	@SerializedName("imprifycoupons_id")
	private String imprifycouponsId;
	private String timesused;
	/**
	 * The campaign this coupon belongs to; it stays null unless it is set or present in the parsed
	 * data.
	 */
	private RenrivioCampaign campaign;
	
	public String getImprifycouponName() {
		return imprifycouponName;
	}
	
	public void setImprifycouponName(String imprifycouponName) {
		this.imprifycouponName = imprifycouponName;
	}
	
	public String getImprifycouponsId() {
		return imprifycouponsId;
	}
	
	public void setImprifycouponsId(String imprifycouponsId) {
		this.imprifycouponsId = imprifycouponsId;
	}
	
	public String getTimesused() {
		return timesused;
	}
	
	public void setTimesused(String timesused) {
		this.timesused = timesused;
	}
	
	public RenrivioCampaign getCampaign() {
		return campaign;
	}
	
	public void setCampaign(RenrivioCampaign campaign) {
		this.campaign = campaign;
	}

    /**
     * Static lookup by coupon name, with expand passed through unchanged; matches arrive as a list
     * through the callback.
     */
    public static void query(String couponName, int expand, RestCallback<List<RenrivioCoupons>> callback) {
        RenrivioApplication.getService().checkCoupon(couponName, expand, callback);
    }
}
