/*
 * Shows one drawable as a slide: newInstance stores the resource id in the fragment arguments and
 * onCreateView reads it back, so the image survives the fragment being recreated.
 */
package com.renrivio.renrivio.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrivio.renrivio.R;

/**
 * One slide of the product detail pager: a single image.
 */
public class ProductDetailSlideFragment extends Fragment {

    private static final String ARG_DRAWABLE = "drawable";

    /**
     * Use this factory, not the constructor, since onCreateView expects the argument to be set.
     */
    public static ProductDetailSlideFragment newInstance(int drawable) {
        ProductDetailSlideFragment fragment = new ProductDetailSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.product_detail_fragment_slide, container, false);
        ((ImageView) rootView.findViewById(R.id.productDetailSlideImage)).setImageResource(getArguments().getInt(ARG_DRAWABLE));
        return rootView;
    }
}
