/*
 * Lists the photos of a magnet or photo-print product through MagnetsAdapter or PhotoprintAdapter,
 * chosen by product type, and lets the user open EditPhotoActivity on a single photo. Edits are
 * started with request code 1, and on RESULT_OK the matching adapter is given the current product
 * again and refreshed. The product comes from DataStore first and from RenrivioAPI otherwise. The
 * back button clears the DataStore product before finishing, and the next button continues to
 * goToCompra.
 */
package com.renrivio.renrivio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bzutils.LogBZ;
import com.renrivio.renrivio.adapters.MagnetsAdapter;
import com.renrivio.renrivio.adapters.PhotoprintAdapter;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.application.RenrivioProductActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

public class MagnetPhotoprintActivity extends RenrivioProductActivity implements View.OnClickListener {

    /**
     * Intent extra key. When it is absent, fromMyOrders keeps its default of false.
     */
    public static final String FROM_MY_ORDERS = "FROM_MY_ORDERS";

    private ListView listView;
    private MagnetsAdapter magnetAdapter;
    private PhotoprintAdapter photoprintAdapter;
    /**
     * Passed unchanged to whichever adapter is created, before the adapter is attached to the
     * list.
     */
    private boolean fromMyOrders = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.magnet_detail_layout);

        if (getIntent().hasExtra(FROM_MY_ORDERS))
            fromMyOrders = getIntent().getBooleanExtra(FROM_MY_ORDERS, false);

        configActionBar();
        configMagnetsList();

    }

    private void configActionBar() {
        // Marks step 2 of the purchase flow in the action bar.
        configurePurchaseProcessActionBar(PurchaseSteps.STEP2);
        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
        leftButton.setImageResource(R.drawable.back);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        AvenirButton next = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
        next.setBackgroundResource(R.drawable.greenbutton);
        next.setTextColor(Color.WHITE);
        next.setVisibility(View.VISIBLE);
        next.setText(getString(R.string.Siguiente));
        // Both action bar buttons share this activity's onClick, which tells them apart by view
        // id.
        next.setOnClickListener(this);

        AvenirTextView titleText = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);
        titleText.setText("");

    }

    private void configMagnetsList() {
        listView = (ListView) findViewById(R.id.magnetList);

        // With no product in either store, earlier activities are closed and the list is left
        // without an adapter.
        if (getCurrentProduct() == null) {

            closeAllGarbageActivities();

        } else {
            // Only magnet and photo-print products get an adapter. For any other type both adapter
            // fields stay null and the list stays empty.
            switch (getCurrentProduct().getProductType()) {

                case RenrivioProductMagnet:
                    magnetAdapter = new MagnetsAdapter(this);
                    magnetAdapter.setMagnet(((RenrivioMagnet) getCurrentProduct()));
                    // Passing this as edit listener routes the adapter's image and edit taps to
                    // onClick, which reads the tapped RenrivioPhoto from the view tag.
                    magnetAdapter.setEditListener(this);
                    magnetAdapter.setFromMyOrders(fromMyOrders);
                    listView.setAdapter(magnetAdapter);
                    break;
                case RenrivioProductPhotoPrint:
                    photoprintAdapter = new PhotoprintAdapter(this);
                    photoprintAdapter.setPhotoPrint(((RenrivioPhotoPrint) getCurrentProduct()));
                    photoprintAdapter.setEditListener(this);
                    photoprintAdapter.setFromMyOrders(fromMyOrders);

                    listView.setAdapter(photoprintAdapter);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * The DataStore product takes precedence. RenrivioAPI's current product is used only when the
     * DataStore one is null.
     */
    private RenrivioProduct getCurrentProduct() {
        return (DataStore.getInstance().getMyRenrivioCurrentProduct() != null
                ? DataStore.getInstance().getMyRenrivioCurrentProduct() : RenrivioAPI.getInstance().getCurrentProduct());
    }

    @Override
    public void onClick(View v) {
        Intent editIntent;
        switch (v.getId()) {

            // The three image or edit ids share one path that also sets EXTRA_OPEN_CROP.
            // photoprintEdit below does the same without the crop flag.
            case R.id.magnetImg:
            case R.id.magnetEdit:
            case R.id.photoprintImg:
                LogBZ.d("Edit photoprint " + v.getTag());
                editIntent = new Intent(this, EditPhotoActivity.class);
                // indexOf gives -1 when the tagged photo is not in the current product's list.
                // When there is no tag at all, no index extra is added.
                if (v.getTag() != null) {
                    // The product the list shows: DataStore's first, then RenrivioAPI's.
                    editIntent.putExtra(
                            "EXTRA_PHOTO_INDEX",
                            getCurrentProduct().getPhotos()
                                    .indexOf((RenrivioPhoto) v.getTag()));
                }
                editIntent.putExtra("EXTRA_OPEN_CROP", true);
                // Request code 1 is the only one onActivityResult acts on.
                startActivityForResult(editIntent, 1);
                break;
            case R.id.photoprintEdit:
                LogBZ.d("Edit photoprint " + v.getTag());
                editIntent = new Intent(this, EditPhotoActivity.class);
                if (v.getTag() != null) {
                    editIntent.putExtra(
                            "EXTRA_PHOTO_INDEX",
                            getCurrentProduct().getPhotos()
                                    .indexOf((RenrivioPhoto) v.getTag()));
                }
                startActivityForResult(editIntent, 1);
                break;
            case R.id.leftbutton:

                // Clearing the DataStore product makes later getCurrentProduct calls fall back to
                // RenrivioAPI's product.
                if (DataStore.getInstance().getMyRenrivioCurrentProduct() != null) {

                    DataStore.getInstance().setMyRenrivioCurrentProduct(null);
                }

                finish();
                break;

            case R.id.rightButton:
                // goToCompra is inherited from RenrivioProductActivity.
                goToCompra();

                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits and other request codes leave the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Some changes happened, so let's reload list from the updated
            // album
            switch (getCurrentProduct().getProductType()) {

                case RenrivioProductMagnet:
                    // Relies on the product still being the type chosen in configMagnetsList,
                    // because only that type's adapter was created. The other adapter field is
                    // null.
                    magnetAdapter.setMagnet(((RenrivioMagnet) getCurrentProduct()));
                    magnetAdapter.notifyDataSetChanged();
                    break;
                case RenrivioProductPhotoPrint:
                    photoprintAdapter.setPhotoPrint(((RenrivioPhotoPrint) getCurrentProduct()));
                    photoprintAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    }
}
