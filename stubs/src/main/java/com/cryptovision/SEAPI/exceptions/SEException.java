/*
 * Stand-in for the TSE vendor's library, which is not to be had here (see README): the error of a
 * refused TSE call.
 */
package com.cryptovision.SEAPI.exceptions;

public class SEException extends Exception {

    public SEException(String message) {
        super(message);
    }

    public SEException(String message, Throwable cause) {
        super(message, cause);
    }
}
