package com.selbero.azimov.exceptions;

/**
 * Thrown when the user account cannot be read or updated.
 */
public class AccountException extends Exception {

    public AccountException(String message) {
        super(message);
    }

    public AccountException(String message, Throwable cause) {
        super(message, cause);
    }
}
