package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Reply of customer.php: the Stripe customer created for a remembered card.
 */
public class SaveUserCardResponse {

    private String customer;

    public String getCustomer() {
        return customer;
    }
}
