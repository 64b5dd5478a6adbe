package com.renrivio.renrivio.httpconnection.responseModel;

/**
 * Card saved for a Stripe customer, as returned by getcard.php.
 */
public class UserCard {

    private String last4;
    private String brand;
    private int exp_month;
    private int exp_year;

    public String getLast4() {
        return last4;
    }

    public String getBrand() {
        return brand;
    }

    public int getExp_month() {
        return exp_month;
    }

    public int getExp_year() {
        return exp_year;
    }
}
