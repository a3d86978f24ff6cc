/*
 * Checked exception raised when no new, unused number can be generated.
 */
package com.cyteto.v20.util.autonumber;

public class NumberExceededException extends Exception {
    public NumberExceededException(String _msg)
    {
        super(_msg);
    }
}
