/*
 * Holds one language and translated-text pair, both as XML attributes; LayoutXml uses it for field
 * caption translations and ValueXml for captions of collection values.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "Translation" )
public class TranslationXml {
    
    
    @XStreamAlias( "Language" )
    @XStreamAsAttribute
    private String language;
    
    
    @XStreamAlias( "Translation" )
    @XStreamAsAttribute
    private String translation;


    public String getLanguage() {
        return language;
    }


    public String getTranslation() {
        return translation;
    }
    
    
}
