/*
 * Home screen with four product tiles: photobook, magnets, wall art and photo prints. Each tile
 * gets its image and caption from its own view id. A click opens ProductDetailActivity with that
 * id as "EXTRA_PRODUCT" and records a matching product-selection event.
 */
package com.renrivio.renrivio.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrivio.renrivio.ProductDetailActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.utils.AvenirTextView;

public class InicioFragment extends Fragment implements android.view.View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		return inflater.inflate(
				R.layout.inicio_layout, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        configItemView(view.findViewById(R.id.inicioPhotobook));
        configItemView(view.findViewById(R.id.inicioMagnets));
        configItemView(view.findViewById(R.id.inicioWallArt));
        configItemView(view.findViewById(R.id.inicioPhotoPrints));
    }

    /**
     * The lookups search only inside the given tile, so all four tiles can reuse the inicioItemImg
     * and inicioItemText ids. A tile id outside the four cases keeps its layout defaults but still
     * gets the click listener.
     */
    private void configItemView(View view){
        ImageView img = (ImageView) view.findViewById(R.id.inicioItemImg);
        AvenirTextView text = (AvenirTextView) view.findViewById(R.id.inicioItemText);
        switch (view.getId()){
            case R.id.inicioPhotobook:
                img.setImageResource(R.drawable.photobook_product);
                text.setText(getString(R.string.startphotobook));
                break;
            case R.id.inicioMagnets:
                img.setImageResource(R.drawable.magnet_product);
                text.setText(getString(R.string.startmagnets));
                break;
            case R.id.inicioWallArt:
                img.setImageResource(R.drawable.largeprint_product);
                text.setText(getString(R.string.startlargeprint));
                break;
            case R.id.inicioPhotoPrints:
                img.setImageResource(R.drawable.photoprint_product);
                text.setText(getString(R.string.startphotoprint));
                break;
        }
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(getActivity(),ProductDetailActivity.class);
        // The extra is a generated resource id, so the receiver has to compare it against these
        // same R.id constants.
        intent.putExtra("EXTRA_PRODUCT", v.getId());
        startActivity(intent);

        // Only the four tiles register this listener, so one of the cases always sets the tag.
        String tag = "";
        switch(v.getId()){
            case R.id.inicioPhotobook:
                tag="ProductSelected - Photobook";
                break;
            case R.id.inicioMagnets:
                tag="ProductSelected - Magnet";
                break;
            case R.id.inicioWallArt:
                tag="ProductSelected - WallArt";
                break;
            case R.id.inicioPhotoPrints:
                tag="ProductSelected - PhotoPrint";
                break;
        }
        TrackingManager.getSharedIntance().trackEvent(tag, getActivity());
    }
}
