// Stand-in for the bzutils location exception: thrown when no location is available.
package com.bzutils.exception;

public class BZLocationException extends Exception {

    public BZLocationException(String message) {
        super(message);
    }
}
