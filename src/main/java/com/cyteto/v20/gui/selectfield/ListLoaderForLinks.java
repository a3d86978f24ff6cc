/*
 * Loads document links into a select list and acts as its own ValueFormat, turning links into
 * captions and captions back into links. format stores each caption it produces in a
 * memory-sensitive cache. parse looks the text up there first. On a miss, it formats each value
 * from the collection source until a caption matches.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Cache;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.document.CollectionSource;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

import java.util.Iterator;

public class ListLoaderForLinks extends SimpleListLoader implements
        ValueFormat {

    protected Cache< String, Value > cache = new MemorySensitiveCache<>();

    private boolean showDocumentType = false;

    public ListLoaderForLinks(
            Application application,
            boolean showDocumentType,
            CollectionSource collectionSource,
            LoadContext context,
            boolean forceReload ) {
        super( application, collectionSource, context, null, forceReload );
        // This object is assigned to the inherited valueFormat field, so its format and parse
        // below serve the loader.
        valueFormat = this;
        this.showDocumentType = showDocumentType;
    }

    @Override
    public String format( Translator translator, Value value ) {
        if ( J.isNull( value ) ) {
            return "";
        }
        String translation = translator.getCaption( value.documentLinkValue(),
                showDocumentType );
        // Two links with the same caption share one cache key, so the one formatted last wins.
        cache.put( translation, value );
        return translation;
    }

    @Override
    public Value parse( Translator translator, String userInput, int gridRow ) {

        if ( J.isEmpty( userInput ) ) {
            // leerer Dokument-Link (Typ 8)
            return new Value( Value.DOCUMENT_LINK );
        }

        Value value = cache.get( userInput );
        // On a cache miss, the context document for gridRow is passed to the source when a context
        // exists; without one, null is passed. Each format call in the loop also fills the cache.
        if ( value == null ) {
            // not in the cache, so loop through the complete list

            Iterator iterator = collectionSource.getValues( application, context == null ? null : context.getContextDocument( gridRow ), false ).iterator();
            while ( iterator.hasNext() ) {
                Value v = (Value) iterator.next();
                String translation = format( translator, v );
                // The match is also cached under the user's text; if no caption matches, null is
                // returned.
                if ( J.equal( translation, userInput ) ) {
                    value = v;
                    cache.put( userInput, value );
                    break;
                }
            }
        }

        return value;
    }

}
