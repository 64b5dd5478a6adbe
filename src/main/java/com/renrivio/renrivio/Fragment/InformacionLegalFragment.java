/*
 * Shows the fixed legal-information layout and records a "LegalPage" page view.
 */
package com.renrivio.renrivio.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.utils.AvenirTextView;

public class InformacionLegalFragment extends Fragment
{


	LinearLayout sugerenciasLayout, dudasLayout; 
	AvenirTextView twitterlink, facebooklink;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		 View rootView = inflater.inflate(
				R.layout.informacionlegal, container, false);
		
		 // Tracking runs in onCreateView, so a page view is recorded each time the view is
		 // recreated, not once per fragment instance.
		 TrackingManager.getSharedIntance().trackPageView("LegalPage", getActivity());
		 
		 return rootView;
	}
	
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
