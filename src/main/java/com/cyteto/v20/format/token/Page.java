/*
 * Holds page settings as a nested token: orientation, paper size, optional header and footer token
 * streams, and whether page numbers are shown with an optional prefix. The setters store values as
 * given, with no checks.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

/**
 * Defines page attributes.
 *
 *
 */
public class Page extends NestedToken {


    /**
     * Portrait by default; paperSize starts at 0, and header, footer and prefix stay null until
     * set.
     */
    private boolean landscape = false;
    private TokenStream header;
    private TokenStream footer;
    private byte paperSize;
    /**
     * Page numbers are on unless turned off.
     */
    private boolean showPageNumber = true;
    private String pageNumberPrefix;

    public boolean getLandscape () {
        return landscape;
    }


    public void setLandscape ( boolean landscape ) {
        this.landscape = landscape;
    }


    public TokenStream getHeader () {
        return header;
    }


    public void setHeader ( TokenStream header ) {
        this.header = header;
    }


    public TokenStream getFooter () {
        return footer;
    }


    public void setFooter ( TokenStream footer ) {
        this.footer = footer;
    }


    public byte getPaperSize () {
        return paperSize;
    }


    public void setPaperSize ( byte paperSize ) {
        this.paperSize = paperSize;
    }


    public boolean getShowPageNumber () {
        return showPageNumber;
    }


    public void setShowPageNumber ( boolean showPageNumber ) {
        this.showPageNumber = showPageNumber;
    }


    public String getPageNumberPrefix () {
        return pageNumberPrefix;
    }


    public void setPageNumberPrefix ( String pageNumberPrefix ) {
        this.pageNumberPrefix = pageNumberPrefix;
    }

}
