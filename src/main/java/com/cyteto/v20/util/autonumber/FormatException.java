/*
 * Checked exception for invalid format types, attributes or element order.
 */
package com.cyteto.v20.util.autonumber;

public class FormatException extends Exception {
    public FormatException(String _msg)
    {
        super(_msg);
    }
}
