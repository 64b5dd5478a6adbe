/*
 * Inflates a fixed layout with no listeners or state; everything on this screen comes from that
 * layout resource.
 */
package com.renrivio.renrivio.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrivio.renrivio.R;

/**
 * Static "un paso más" information screen.
 */
public class UnPasoMasFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.un_paso_mas_fragment_layout, container, false);
	}
}
