package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Reply of customer.php: the Stripe customer created for a remembered card.
 */
public class SaveUserCardResponse {

    private String status;
    private String customer;

    public String getStatus() {
        return status;
    }

    public String getCustomer() {
        return customer;
    }
}
