package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Card saved for a Stripe customer, as returned by getcard.php.
 */
public class UserCard {

    private String last4;

    public String getLast4() {
        return last4;
    }
}
