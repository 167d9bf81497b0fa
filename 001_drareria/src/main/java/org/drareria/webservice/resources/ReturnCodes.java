/*
 * Pairs each result status with a numeric code and a description; handlers pass these to the JSON
 * reply helper, and toString renders code, colon and message, e.g. "2: Command not found".
 */
package org.drareria.webservice.resources;

public enum ReturnCodes {

    OK(0, "No error"),
    tse_notinstantiated(1, "TSE not instantiated"),
    command_not_found(2, "Command not found"),
    exception_thrown(3, "Exception thrown. See Log Message");

    private final int code;
    private final String message;

    ReturnCodes(int code, String description) {
        this.code = code;
        this.message = description;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
