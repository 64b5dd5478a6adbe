/*
 * Shows a one-time "did you know" style message box, either at start or while choosing photos, and
 * then again only once a full day has passed since the stored timestamp. checkSabiasQue is the
 * entry point: it asks mustShowalert whether the alert is due and, if so, picks the message text
 * and calls showAlert. mustShowalert keeps its state in the application's shared preferences, one
 * timestamp string per key, written and read with the same "MM/dd/yyyy HH:mm:ss" pattern.
 */
package com.renrivio.renrivio.utils;

import android.app.Activity;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.controllers.RenrivioAPI;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SabiasQueConfigurator {

	public enum Situation  {
		start,
		photos
	}
	
	static DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	private static void showAlert(Activity ctx, String texte){
		String title = ctx.getResources().getString(R.string.KnownAlertTitle);
		BZUtils.showSimpleMessage(ctx, texte, "Ok", title);
	}
	
	/**
	 * For photos, both the message and the preference key depend on the current product of the
	 * RenrivioAPI singleton, so a product must be selected before this is called. A ParseException
	 * can come from mustShowalert parsing a stored timestamp.
	 */
	public static void checkSabiasQue(Situation situation, Activity ctx) throws ParseException{
		
		if(situation == Situation.start){
			if(SabiasQueConfigurator.mustShowalert(situation)){
				String msg = ctx.getResources().getString(R.string.KnownAlertMsg2);
				SabiasQueConfigurator.showAlert(ctx, msg);
			}
		}else if(situation == Situation.photos){
			if(SabiasQueConfigurator.mustShowalert(situation)){
				String msg = ctx.getString(R.string.knownalertlargeprint);
				
				// Magnet and photo-print products share the magnets text; large print, photobook
				// and any other type get the large-print text.
				switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
				case RenrivioProductMagnet:
					msg = ctx.getString(R.string.knownalertmagnets);
					break;
					
				case RenrivioProductPhotoPrint:
					msg = ctx.getString(R.string.knownalertmagnets);
					break;
					
				case RenrivioProductLargePrint:
					msg = ctx.getString(R.string.knownalertlargeprint);
					break;

				case RenrivioProductPhotobook:
					msg = ctx.getString(R.string.knownalertlargeprint);
					break;
					
				default:
					msg = ctx.getString(R.string.knownalertlargeprint);
					break;
				}
				
				SabiasQueConfigurator.showAlert(ctx, msg);
			}
		}
		
	}
	
	
	/**
	 * Returns true the first time a key is seen, or when BZUtils reports at least 24 hours between
	 * the stored time and now. Otherwise it returns false.
	 */
	private static boolean mustShowalert(Situation situation) throws ParseException{
		
		if(situation == Situation.start){
			String storedStuDate = RenrivioApplication.loadSharedPreferences().getString("alert2", "");
			// An empty value means nothing is stored yet. The current time is saved before
			// returning true, so the next call takes the elapsed-time branch.
			if(storedStuDate.equalsIgnoreCase("")){
				
				RenrivioApplication.saveValue("alert2", BZUtils.dateToString(new Date(), "MM/dd/yyyy HH:mm:ss"));
				return true;
				
			}else{
				Date dateLastShow = BZUtils.stringToDate(RenrivioApplication.loadSharedPreferences().getString("alert2", ""), "MM/dd/yyyy HH:mm:ss");
				Date dateNow = new Date();
				
				// Example: if the alert was stored 23 hours ago, this is false and the method
				// falls through to false; at 24 hours or more it returns true.
				if(BZUtils.getTimeBetweenDates(dateLastShow, dateNow).getHours() >= 24){
					return true;
				}
			}
		}else if(situation == Situation.photos){
			String alert = "";
			// Each product type keeps its own timestamp, so seeing the magnet alert does not hold
			// back the large-print one.
			switch (RenrivioAPI.getInstance().getCurrentProduct().getProductType()) {
			case RenrivioProductMagnet:
				alert = "alert3_magnet";
				break;
				
			case RenrivioProductPhotoPrint:
				alert = "alert3_photoprint";
				break;
				
				
			case RenrivioProductLargePrint:
				alert = "alert3_largeprint";
				break;
				
			case RenrivioProductPhotobook:
				alert = "alert3";
				break;
				
			default:
				break;
			}
			
			String storedStuDate = RenrivioApplication.loadSharedPreferences().getString(alert, "");
			if(storedStuDate.equalsIgnoreCase("")){
				
				RenrivioApplication.saveValue(alert, BZUtils.dateToString(new Date(), "MM/dd/yyyy HH:mm:ss"));
				return true;
				
			}else{
				Date dateLastShow = BZUtils.stringToDate(RenrivioApplication.loadSharedPreferences().getString(alert, ""), "MM/dd/yyyy HH:mm:ss");
				Date dateNow = new Date();
				
				if(BZUtils.getTimeBetweenDates(dateLastShow, dateNow).getHours() >= 24){
					return true;
				}
			}
		}
		
		
		return false;
	}
	
	
}
