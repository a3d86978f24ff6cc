/*
 * Sorts Values by their displayed captions. Document links use the application's link caption, and
 * all other values use the caption of their string form within one category. A caller-supplied map
 * can memoize captions: compare reads it before computing, and getCaption fills it afterwards. The
 * final comparison uses a Collator for the application's locale.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.text.Collator;
import java.util.Map;

/**
 * Sorts captions.
 * 
 */
public class LocalizedSorting extends Sorting {

    private static final long serialVersionUID = 1L;
    
    private String captionCategory;
    private Map<Value, String> cache;
    private boolean showType = false;
    private Collator collator;
    
    
    /**
     * Constructor
     * 
     * @param application
     * @param captionCategory
     */
    public LocalizedSorting( Application application, String captionCategory ) {

        this( application, captionCategory, false, null );
        
    }


    /**
     * Constructor
     * 
     * @param application   The Application
     * @param captionCategory   The caption category
     * @param showType      If true, for each Document link, the type caption will be displayed.
     * @param cache         Cache
     * 
     */
    public LocalizedSorting( Application application, String captionCategory, boolean showType, Map<Value, String> cache ) {

        super( application );
        
        this.captionCategory = captionCategory;
        this.showType = showType;
        this.cache = cache;
        
        // The collator is built once here, so it follows the application's locale at construction
        // time, not at compare time.
        this.collator = Collator.getInstance( application.getLocale() );
        
    }
    
    
    @Override
    public int compare( Application application, Value o1, Value o2 ) {

        // A cached null counts as missing, so a value whose caption is null is looked up again on
        // every comparison.
        String caption1 = cache!=null ? cache.get( o1 ) : null;
        if ( caption1==null ) caption1 = getCaption( application, o1 );
        String caption2 = cache!=null ? cache.get( o2 ) : null;
        if ( caption2==null ) caption2 = getCaption( application, o2 );

        return StringUtils.compare( caption1, caption2, true, true, false, true, collator );
        
    }

    
    private String getCaption( Application application, Value v ) {
        
        String caption = null;
        // type 8: document link
        if ( v.getType()==Value.DOCUMENT_LINK ) {
            caption = application.getCaption( v.documentLinkValue(), showType );
        }
        else {
            caption = application.getCaption( captionCategory, v.stringValue() );
        }
        
        // The key stored is a copy with unlink called on it, not the caller's Value object, so
        // later changes to that object do not alter the map's key.
        if ( cache!=null ) {
            v = new Value(v);
            v.unlink();
            cache.put( v, caption );
        }
        
        return caption;
        
    }

    
}
