/*
 * Models a reply carrying a nested status string and a numeric code.
 */
package com.renrivio.renrivio.httpconnection.responseModel;

public class EmailResponse {

    SuccessResponse response;

    class SuccessResponse {
        String status;
        Integer code;
    }
}
