/*
 * Checked exception that logs its own stack trace through LogBZ when constructed.
 */
package com.renrivio.renrivio.exception;

import com.bzutils.LogBZ;

public class NetworkException extends Exception {

    public NetworkException() {
        LogBZ.getInstance().printStackTrace(this);
    }
}
