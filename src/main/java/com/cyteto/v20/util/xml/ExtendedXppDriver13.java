/*
 * Replaces the writer that XppDriver would create with an ExtendedPrettyPrintWriter13, passing
 * along the driver's own XML-friendly name replacer.
 */
package com.cyteto.v20.util.xml;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Writer;

public class ExtendedXppDriver13 extends XppDriver {
    
    
    public HierarchicalStreamWriter createWriter( Writer out ) {
        return new ExtendedPrettyPrintWriter13(
                out, xmlFriendlyReplacer() );
    }

    
}
