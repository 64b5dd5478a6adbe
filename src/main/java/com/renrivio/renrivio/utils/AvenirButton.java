/*
 * Button that, in each constructor, applies one of the application's shared Avenir typefaces
 * chosen by the view's tag.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;

public class AvenirButton extends Button {

	public AvenirButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		configTypeface(context);
	}

	public AvenirButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		configTypeface(context);

	}

	public AvenirButton(Context context) {
		super(context);
		configTypeface(context);
	}

	/**
	 * No tag, or a tag matching the regular name ignoring case, gives the regular face. A tag
	 * matching the bold name gives avenirBlack, and any other tag keeps the default typeface.
	 */
	public void configTypeface(Context c) {

		if (getTag() == null) {
			
			setTypeface(RenrivioApplication.avenirRegular);

		} else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirregular))) {
				
			
				setTypeface(RenrivioApplication.avenirRegular);

		}else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirbold))){

			setTypeface(RenrivioApplication.avenirBlack);
		}

	}



}
