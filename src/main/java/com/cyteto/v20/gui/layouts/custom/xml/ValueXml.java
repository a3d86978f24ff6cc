/*
 * Represents one entry of a field's inline value list, together with translations of its caption.
 * LayoutXml adds each value to an automatic collection and calls registerCaptions, which stores
 * every translation under the given category with the value itself as the caption key.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Captions;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "Value" )
public class ValueXml {
    
    
    @XStreamAlias( "Value" )
    @XStreamAsAttribute
    private String value;
    
    
    /**
     * An implicit list, so Translation elements appear directly inside the Value element without a
     * wrapping element.
     */
    @XStreamAlias( "Captions" )
    @XStreamImplicit
    private List<TranslationXml> captions = new ArrayList<>();
    
    
    public ValueXml() {}
    
    
    public ValueXml( String value ) {
        this.value = value;
    }

    
    public String getValue() {
        return value;
    }


    public List<TranslationXml> getCaptions() {
        return captions;
    }
    
    
    /**
     * Registers each translation's language and text, keyed by this entry's value within the given
     * captions category.
     */
    public void registerCaptions( Captions captionsManager, String category ) {
        for ( TranslationXml caption : J.each( captions ) ) {
            captionsManager.set( caption.getLanguage(), category, value, caption.getTranslation() );
        }
    }
    
    
}
