/*
 * Shows one order's status, passed in through the EXTRA_ORDER intent extra. It shows a status
 * label, three stage images that are dimmed unless the order is at that stage, the quantity and
 * product name, the shipping address and the email. The back button finishes the screen, and a
 * page view is tracked with the order's product type.
 */
package com.renrivio.renrivio;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.utils.AvenirButton;
import com.renrivio.renrivio.utils.AvenirTextView;

public class OrderStatusActivity extends RenrivioMasterActivity implements View.OnClickListener {

    public static final String EXTRA_ORDER = "EXTRA_ORDER";

    private RenrivioOrder currentOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.orders_status_layout);

        // The extras bundle must exist and hold a RenrivioOrder under EXTRA_ORDER. Otherwise this
        // line throws, either on the null bundle or on the cast.
        currentOrder = ((RenrivioOrder) getIntent().getExtras().get(EXTRA_ORDER));

        configActionBar();
        configView();

        //We track the pageview and the product type
        TrackingManager.getSharedIntance().trackPageViewForProductType("OrderDetailPage", currentOrder.getProduct().getProductType(), this);

    }

    private void configActionBar() {
        // Uses the step 4 action bar, but the step images are hidden further down, so only the
        // back button and title remain.
        configurePurchaseProcessActionBar(PurchaseSteps.STEP4);
        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.leftbutton);
        leftButton.setImageResource(R.drawable.back);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        AvenirButton rightButton = (AvenirButton) getActionBar().getCustomView().findViewById(R.id.rightButton);
        rightButton.setVisibility(View.GONE);

        AvenirTextView titleText = (AvenirTextView) getActionBar().getCustomView().findViewById(R.id.myTitle);
        titleText.setText(getString(R.string.orderdetailnavigationtitle));

        LinearLayout layout = (LinearLayout) getActionBar().getCustomView().findViewById(R.id.stepsImgLayout);
        layout.setVisibility(View.GONE);
    }

    private void configView() {
        AvenirTextView status = (AvenirTextView) findViewById(R.id.orderStatus);
        status.setText(currentOrder.getStatusString().toUpperCase());

        ImageView processing = (ImageView) findViewById(R.id.orderStatusProcessingImg);
        // Stages are lit at alpha 1.0 and dimmed at 0.2, and NEW, CHECKED and MODIFYING all count
        // as processing. For "SENT", only the sent image is at 1.0. A status matching none of the
        // five leaves all three images dimmed.
        processing.setAlpha(currentOrder.getOrder_status().equals("NEW") || currentOrder.getOrder_status().equals("CHECKED") || currentOrder.getOrder_status().equals("MODIFYING") ? 1.0f : 0.2f);

        ImageView sent = (ImageView) findViewById(R.id.orderStatusSentImg);
        sent.setAlpha(currentOrder.getOrder_status().equals("SENT") ? 1.0f : 0.2f);

        ImageView delivered = (ImageView) findViewById(R.id.orderStatusDeliveredImg);
        delivered.setAlpha(currentOrder.getOrder_status().equals("DELIVERED") ? 1.0f : 0.2f);

        AvenirTextView details = (AvenirTextView) findViewById(R.id.orderStatusDetails);
        // Joins quantity and name with a space, for example 2 and the product's name give "2 "
        // followed by the name.
        details.setText(currentOrder.getOrder_qty() + " " + currentOrder.getProduct().getProductName(this));

        AvenirTextView address = (AvenirTextView) findViewById(R.id.orderStatusAddress);
        // Three lines: name, street address, then city and postal code separated by a space.
        address.setText(currentOrder.getShipping_name() + "\n" + currentOrder.getShipping_address() + "\n" + currentOrder.getShipping_city() + " " + currentOrder.getShipping_postal_code());

        AvenirTextView mail = (AvenirTextView) findViewById(R.id.orderStatusMail);
        mail.setText(currentOrder.getShipping_email());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftbutton:
                finish();
                break;

            default:
                break;
        }
    }
}
