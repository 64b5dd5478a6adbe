/*
 * TextView that applies a shared Avenir typeface, chosen by its tag, in every constructor.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;

public class AvenirTextView extends TextView {

	public AvenirTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configTypeface(context);
	}

	public AvenirTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configTypeface(context);
	}

	public AvenirTextView(Context context) {
		super(context);
		configTypeface(context);
	}

	/**
	 * A missing tag or the regular name gives the regular face, and the bold name gives
	 * avenirBlack. The next-medium and next-demibold names get their own faces, and all names are
	 * compared ignoring case. Other tags leave the default typeface.
	 */
	public void configTypeface(Context c) {

		if (getTag() == null) {
				setTypeface(RenrivioApplication.avenirRegular);
		} else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirregular))) {
				setTypeface(RenrivioApplication.avenirRegular);
		} else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirbold))) {			
					setTypeface(RenrivioApplication.avenirBlack);
		} else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirnextmedium))){

			setTypeface(RenrivioApplication.avenirNexProMedium);
		}else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirnextdemibold))){

			setTypeface(RenrivioApplication.avenirdemibold);
		}

	}

	

}
