/*
 * Abstract callback pair: one method receives the created RenrivioOrder and the other receives an
 * error message.
 */
package com.renrivio.renrivio.listeners;

import com.renrivio.renrivio.model.RenrivioOrder;

public abstract class OrderProcessingCallback {

    public abstract void onOrderCreated(RenrivioOrder order);
    public abstract void onOrderFailed(String error);
}
