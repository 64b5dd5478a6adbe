package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Reply of the Stripe charge scripts. A made charge is paid and has its charge id, which becomes
 * the order's pay key.
 */
public class ChargeCustomerResponse {

    private String status;
    private boolean paid;
    private String id;
    private String customer;
    private String message;

    public String getStatus() {
        return status;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getId() {
        return id;
    }

    public String getCustomer() {
        return customer;
    }

    public String getMessage() {
        return message;
    }
}
