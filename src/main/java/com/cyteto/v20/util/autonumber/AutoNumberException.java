package com.cyteto.v20.util.autonumber;

/**
 * Thrown by AutoNumber if something is conflicting.
 */
public class AutoNumberException extends Exception {

    /**
     * The message describes the conflict.
     */
    public AutoNumberException(String msg) {
        super(msg);
    }
}
