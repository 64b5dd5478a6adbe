package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Reply of the Stripe charge scripts. A made charge is paid and has its charge id, which becomes
 * the order's pay key.
 */
public class ChargeCustomerResponse {

    private boolean paid;
    private String id;
    private String message;

    public boolean isPaid() {
        return paid;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
