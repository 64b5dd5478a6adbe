/*
 * Builds the contact screen: each listed row in the inflated layout gets this fragment as its
 * click listener, and onClick dispatches by view id, either composing a mail to customer service
 * or opening a page whose address is kept in a string resource.
 */
package com.renrivio.renrivio.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bzutils.BZUtils;
import com.renrivio.renrivio.R;

/**
 * Contact screen: the first two rows write a mail to customer service, the others open the
 * Renrivio pages on the social networks and the web.
 */
public class ContactoFragment extends Fragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.contactolayout, container, false);
		// Each id here needs a matching case in onClick, or its tap does nothing.
		int[] rows = {R.id.primerlayout, R.id.segonlayout, R.id.tercerlayout, R.id.cuartlayout, R.id.viewgoogle_plus,
				R.id.viewpinterest, R.id.viewyoutube, R.id.viewinstagram, R.id.viewweb};
		for (int row : rows) {
			rootView.findViewById(row).setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.primerlayout:
				// Both mail rows use the same recipient and differ only in the string resource
				// passed.
				BZUtils.shareViaMail(getActivity(), "", getString(R.string.contacto_sugerencias), "info@shop.example");
				break;
			case R.id.segonlayout:
				BZUtils.shareViaMail(getActivity(), "", getString(R.string.contacto_dudas), "info@shop.example");
				break;
			case R.id.tercerlayout:
				openUrl(R.string.twitterurl);
				break;
			case R.id.cuartlayout:
				openUrl(R.string.fburl);
				break;
			case R.id.viewgoogle_plus:
				openUrl(R.string.googleplusprofilelink);
				break;
			case R.id.viewpinterest:
				openUrl(R.string.pinterestprofilelink);
				break;
			case R.id.viewyoutube:
				openUrl(R.string.youtubeprofilelink);
				break;
			case R.id.viewinstagram:
				openUrl(R.string.instagramurl);
				break;
			case R.id.viewweb:
				openUrl(R.string.websiteurl);
				break;
		}
	}

	private void openUrl(int url) {
		// The resource text is parsed as a URI and viewed by whatever app handles it; with no such
		// app startActivity throws ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
	}
}
