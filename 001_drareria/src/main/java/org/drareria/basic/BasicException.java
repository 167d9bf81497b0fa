package org.drareria.basic;

/**
 * Checked exception for failures of the TSE, the licence and the printer.
 */
public class BasicException extends Exception {

    public BasicException() {
        super();
    }

    public BasicException(String message) {
        super(message);
    }

    public BasicException(String message, Throwable cause) {
        super(message, cause);
    }
}
