/*
 * EditText that, in every constructor, picks a shared Avenir typeface from its tag and then
 * replaces most input types with a single visible-password type.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;

public class AvenirEditText extends EditText {

	public AvenirEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		configTypeface(context);
		configInputType();
	}

	public AvenirEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		configTypeface(context);
		configInputType();
		
		
	}

	public AvenirEditText(Context context) {
		super(context);
		configTypeface(context);
		configInputType();
	}


	/**
	 * Uses the same tag matching as AvenirButton, plus the next-medium and next-demibold names.
	 * Unknown tags keep the default typeface.
	 */
	public void configTypeface(Context c) {
		
		
		if (getTag() == null) {
				
				setTypeface(RenrivioApplication.avenirRegular);
			
		} else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirregular))) {
		
			
					setTypeface(RenrivioApplication.avenirRegular);
			
		} else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirbold))) {
			
			
					setTypeface(RenrivioApplication.avenirBlack);
			
		}else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirnextmedium))){
			
			setTypeface(RenrivioApplication.avenirNexProMedium);
		}else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirnextdemibold))){
			
			setTypeface(RenrivioApplication.avenirdemibold);
		}

	}

	/**
	 * Runs after the layout attributes are applied, so it overrides an XML inputType. The checks
	 * compare the whole value, so a number type carrying extra flags is still replaced. The field
	 * with id edittextultimapagina keeps whatever type it was given.
	 */
	public void configInputType() {
		// Single-line text without suggestions, except for numeric, phone and the last-page field
		if (getInputType() != InputType.TYPE_CLASS_NUMBER &&
				getInputType() != InputType.TYPE_CLASS_PHONE &&
				getId() != R.id.edittextultimapagina) {

			setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

}
