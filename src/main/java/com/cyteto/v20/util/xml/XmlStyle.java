package com.cyteto.v20.util.xml;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * How an XML tree is written: indent per level (0 or less for none), charset and whether the XML
 * declaration is printed.
 */
public class XmlStyle {

    private final int indent;

    private final Charset charset;

    private final boolean printHeader;


    private XmlStyle( int indent, Charset charset, boolean printHeader ) {
        this.indent = indent;
        this.charset = charset;
        this.printHeader = printHeader;
    }


    /**
     * Indent of 2, UTF-8, with declaration.
     */
    public static XmlStyle DEFAULT() {
        return new XmlStyle( 2, StandardCharsets.UTF_8, true );
    }


    public int getIndent() {
        return indent;
    }


    public Charset getCharset() {
        return charset;
    }


    public boolean getPrintHeader() {
        return printHeader;
    }

}
