/*
 * Keeps a localized string from being changed by chaining. Each prepend or append override first
 * copies the content into a plain LocalizedString, runs the operation on that copy and returns its
 * result, so this object is not the one extended.
 */
package com.cyteto.v20.locale;

public class FixedLocalizedString extends LocalizedString {

    
    public FixedLocalizedString( String captionCategory, String message ) {
        
        super( captionCategory, message );
        
    }

    
    /**
     * Takes category, message and a copy of the replacement array through the LocalizedString copy
     * constructor.
     */
    public FixedLocalizedString( LocalizedString original ) {
        
        super( original );
        
    }

    
    @Override
    public LocalizeableChain prepend( Object separator, Object appendix ) {

        return new LocalizedString( this ).prepend(separator, appendix);
        
    }

    
    @Override
    public LocalizeableChain append( Object separator, Object appendix ) {

        return new LocalizedString( this ).append(separator, appendix);
        
    }

    
    @Override
    public LocalizeableChain prepend( Object newPrefix ) {

        return new LocalizedString( this ).prepend(newPrefix);
        
    }

    
    @Override
    public LocalizeableChain append( Object newSuffix ) {

        return new LocalizedString( this ).append(newSuffix);
        
    }

    
}
