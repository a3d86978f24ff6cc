package com.cyteto.v20.util.xml;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.io.Writer;

/**
 * Pretty printing writer of {@link ExtendedXppDriver13}, replacing names with the driver's
 * replacer.
 */
public class ExtendedPrettyPrintWriter13 extends PrettyPrintWriter {

    public ExtendedPrettyPrintWriter13( Writer writer, XmlFriendlyReplacer replacer ) {
        super( writer, replacer );
    }

}
