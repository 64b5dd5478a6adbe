/*
 * Models a prices reply: a nested status and code plus the RenrivioPrices parameters. Only the
 * parameters have accessors; the nested status is read within the package.
 */
package com.renrivio.renrivio.httpconnection.responseModel;

import com.renrivio.renrivio.model.prices.RenrivioPrices;

public class PricesResponse {

    SuccessResponse success;
    private RenrivioPrices params;

    public RenrivioPrices getParams() {
        return params;
    }

    public void setParams(RenrivioPrices params) {
        this.params = params;
    }

    class SuccessResponse {
        String status;
        Integer code;
    }
}
