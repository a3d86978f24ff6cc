/*
 * A nested paragraph token that adds only the fixed toString text "Paragraph".
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

/**
 * A paragraph.
 *
 */
public class Paragraph extends NestedToken {

    @Override
    public String toString () {
        return "Paragraph";
    }

}
