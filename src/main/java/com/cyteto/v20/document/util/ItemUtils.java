package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.IndexedItem;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Util methods for DataItems.
 *
 * @see DataItem
 */
public class ItemUtils {

    /** Returns a debug printout of the item */
    public static String debug( DataItem item ) {
        // Passing no template lists all fields.
        return debug( item, null );
    }

    /**
     * Returns a debug printout of the item.
     *
     * @param template only properties defined by this template are shown
     */
    public static String debug( DataItem item, DocumentTemplate template ) {

        StringList result = new StringList( "\n" );

        result.add( "Item " + item.getType() + " '" + item.getDescription() + "'" );

        final String SEP = ": ";
        final String INDENT = "  ";

        // The width is the longest field name plus separator and indent; for example, a longest
        // name "Amount" gives 6 + 2 + 2 = 10.
        int captionLength = 0;
        Iterator<String> i = item.getNames();
        while( i.hasNext() ) {
            captionLength =
                Math.max( captionLength, i.next().length() );
        }
        captionLength += SEP.length() + INDENT.length();

        Iterator<String> i1 = null;
        // Indexed items keep their own field order, and all other items are listed in alphabetical
        // order through a TreeSet.
        if( item instanceof IndexedItem ) {
            i1 = item.getNames();
        } else {
            SortedSet<String> sorted = new TreeSet<String>();
            CollectionUtils.add( sorted, item.getNames() );
            i1 = sorted.iterator();
        }

        while( i1.hasNext() ) {

            String field = i1.next();

            // With a template, fields the template does not define are left out.
            if( template == null || template.hasValue( field ) ) {

                // The caption is fitted to the shared width using CUT_END, the "..." marker and a
                // space fill, so the tab-separated values line up.
                String fieldCaption =
                    StringUtils.makeFit(
                        field + ": ",
                        captionLength,
                        StringUtils.CUT_END,
                        "...",
                        " " );

                result.add(
                    INDENT + fieldCaption
                        + "\t"
                        + item.get( field ) + ( item.isKey( field ) ? " *" : "" ) );

            }

        }

        return result.toString();

    }

    /**
     * Returns a document corresponding to this DataItem.
     */
    public static Document toDocument( DataItem item ) {
        // The document is built with a null application.
        return toDocument( null, item );
    }

    /**
     * Returns a document corresponding to this DataItem.
     */
    public static Document toDocument( Application application, DataItem item ) {

        Document document = new DocumentImpl( application );

        Iterator <String> i = item.getNames();
        while( i.hasNext() ) {

            String field = i.next();

            // The key flag is copied for each field, so key fields stay keys in the document.
            boolean isKey = item.isKey( field );
            Value value = item.get( field );

            document.addValue( field, value, isKey );

        }

        document.setType( item.getType() );

        return document;

    }

}
