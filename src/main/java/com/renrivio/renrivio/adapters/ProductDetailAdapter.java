/*
 * Fills a list with product types, where each row shows a name, an optional size label and an
 * image, all taken from string and drawable resource ids held by ProductDetailType.
 */
package com.renrivio.renrivio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.model.ProductDetailType;
import com.renrivio.renrivio.utils.AvenirTextView;

import java.util.List;

public class ProductDetailAdapter extends BaseAdapter{

    private List<ProductDetailType> dataSource;

    private LayoutInflater layoutInflater;
    Activity context;

    public ProductDetailAdapter(List<ProductDetailType> data, Activity context) {
        dataSource = data;
        this.context = context;
    }


    @Override
    public int getCount() {
        // A null list yields 0 rows, and getItem then returns null instead of indexing.
        return dataSource!=null?dataSource.size(): 0;
    }

    @Override
    public Object getItem(int i) {
        return dataSource!=null?dataSource.get(i):null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so no state carries over between
        // rows and hiding the size label below needs no matching reset.
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.product_detail_cell, parent, false);

        AvenirTextView nameTextView = (AvenirTextView) rowView.findViewById(R.id.productDetailListTypeLabel);
        AvenirTextView sizeTextView = (AvenirTextView) rowView.findViewById(R.id.productDetailListSizeLabel);
        ImageView productImageView = (ImageView) rowView.findViewById(R.id.productDetailListImage);

        ProductDetailType typeObject = dataSource.get(position);

        nameTextView.setText(typeObject.getNameStringId());
        // A size id of 0 means the type has no size text, so the label is removed from the layout.
        if (typeObject.getSizesStringId() != 0) {
            sizeTextView.setText(typeObject.getSizesStringId());
        } else {
            sizeTextView.setVisibility(View.GONE);
            sizeTextView.setText("");
        }
        // Only 7 by 7 types get a 5-pixel padding around their image; every other size gets none.
        if(typeObject.getWidth() == 7 && typeObject.getHeight() == 7){
            productImageView.setPadding(5,5,5,5);
        }else{
            productImageView.setPadding(0,0,0,0);
        }
        productImageView.setImageResource(typeObject.getImageId());
        return rowView;
    }
}
