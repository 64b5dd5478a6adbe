package com.renrivio.renrivio.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * Slides of the product detail pager, in the order they are added.
 */
public class ProductDetailFragmentAdapter extends CustomPagerAdapter {

    public ProductDetailFragmentAdapter(FragmentManager fm) {
        super(fm, new ArrayList<Fragment>());
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
