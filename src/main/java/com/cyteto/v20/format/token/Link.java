package com.cyteto.v20.format.token;

/**
 * A text that refers to an URL.
 *
 */
public class Link extends Text {

    private static final long serialVersionUID = 1L;

    private String reference;
    /**
     * The window or frame the reference opens in; null for the current one.
     */
    private String target;

    public Link ( String text, String reference ) {
        super( text );
        this.reference = reference;
    }

    public Link ( String text, String reference, String target ) {
        this( text, reference );
        this.target = target;
    }


    public String getReference () {
        return reference;
    }


    public String getTarget () {
        return target;
    }


    @Override
    public String toString () {
        return "Link (" + text + " -> " + reference + ")";
    }

}
