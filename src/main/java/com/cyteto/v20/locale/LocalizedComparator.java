/*
 * Orders keys by their translated captions within one caption category, so strings sort as the
 * user reads them. The comparison is String.compareTo, which orders by character code rather than
 * by locale.
 */
package com.cyteto.v20.locale;

import java.util.Comparator;

public class LocalizedComparator implements Comparator<String> {

    private Translator translator;
    private String captionsCategory;

    
    public LocalizedComparator( Translator translator, String captionsCategory ) {
        
        this.translator = translator;
        this.captionsCategory = captionsCategory;
        
    }
    
    
    @Override
    public int compare( String o1, String o2 ) {

        return translator.getCaption(captionsCategory, o1).compareTo(translator.getCaption(captionsCategory, o2));
        
    }

    
}
