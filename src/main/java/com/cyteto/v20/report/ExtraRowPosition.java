/*
 * The three places an ExtraRow can take: above the header, below the header or below the footer.
 */
package com.cyteto.v20.report;

public enum ExtraRowPosition {
    ABOVE_HEADER,
    BELOW_HEADER,
    BELOW_FOOTER
}
