package com.cyteto.v20.gui.cgi.list.util;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers for list views: default column setup, quick search, value filtering, creating new
 * entries and paste checks.
 */
public class ListUtils {

    /**
     * Builds a column config: optional type column, then optional state column, then one column
     * per descriptive field in template order. All columns sort ascending.
     */
    public static ColumnConfig createDefaultColumnConfig( DocumentTemplate template,
                                                          Application app,
                                                          boolean showType,
                                                          boolean showState,
                                                          boolean showDescriptives,
                                                          ValueFormatContainer valueFormatContainer ) {

        SimpleColumnConfig result = new SimpleColumnConfig( app );

        if( showType ) {
            result.add( new TypeListColumn( SortOrder.ASCENDING, null, null ) );
        }

        if( showState ) {
            result.add( new StateListColumn( SortOrder.ASCENDING, valueFormatContainer ) );
        }

        if( showDescriptives ) {

            // The editor type and loader are built for every field, even non-descriptive ones that
            // get no column.
            for( DocumentField field : template ) {

                // Sums are offered only for fields whose type code is 1 or 2.
                boolean showSum = field.getType() == Value.FLOAT || field.getType() == Value.INTEGER;

                EditorType editorType = EditorType.forField( field );

                ListLoader listLoader = ListMaster.createLoader( app, field );

                if( field.isDescriptive() ) {
                    ListColumn column = new ListColumn( field.getName(), field.getCaption(), SortOrder.ASCENDING, null, null, ColumnType.VALUE, null, showSum, editorType, listLoader );
                    result.add( column );
                }
            }
        }

        return result;
    }

    /**
     * Create a query object from a string freetext. If the string freetext is <code>null</code>, <code>null</code> will
     * be returned.
     */
    public static Query createQuickSearchQuery( Application application, String quicksearch ) {

        // An empty string yields null as well as a null one, so callers must handle a null query.
        if( StringUtils.isEmpty( quicksearch ) ) {
            return null;
        }

        Query query = new Query();
        query.setFreetext( quicksearch );
        // Adds the original-language forms of the typed text as further freetexts, so a search in
        // the user's language also finds stored untranslated values.
        Map<String, String> originalFreetexts = application.getCaptions().retranslate( application.getLanguage(), quicksearch );
        if( originalFreetexts != null ) {
            // Several languages can retranslate to the same text; the set keeps each freetext only
            // once.
            HashSet<String> noDuplicates = new HashSet<String>();
            noDuplicates.addAll( originalFreetexts.values() );
            for( String noDuplicate : noDuplicates ) {
                query.addFreetext( noDuplicate );
            }
        }
        return query;
    }

    /**
     * Filter the given liste and return only values that match the given query. The parameter translate specifies
     * wether the string for comparison must be translated to the language of the current user or not. If the value in
     * the collection is a document link, the corresponding document will be taken from the application and then the
     * query will be applied on this document.
     *
     * @param collection
     *         The list to be filtered
     * @param query
     *         A query specifying what to filter
     * @param translate
     *         If true, values in the collection are translated before making the comparison
     * @param category
     *         The tag that specifies the translation category
     */
    public static ValueList filter( Application application,
                                    ValueList collection,
                                    Query query,
                                    boolean translate,
                                    String category ) {

        // Null values are always dropped. Type 8 values are matched as documents via the query,
        // all others by their text against the query freetexts.
        ValueList result = new ValueList();

        for( Value value : collection ) {

            if( !value.isNull() ) {

                if( value.getType() == Value.DOCUMENT_LINK ) {

                    DocumentLink link = value.documentLinkValue();

                    //  take the document from the value list first
                    Document document = link.checkDocument();

                    //    second, try to take the document from the application
                    if( document == null ) {

                        try {
                            // A failed lookup is swallowed, so a link whose document cannot be
                            // loaded is dropped from the result.
                            document = application.getDocument( link );
                        }
                        catch( Exception ignored ) {
                            // ignored
                        }
                    }

                    // now we have a document, if possible. we can filter it with the query

                    if( document != null ) {

                        if( query.evaluateDocument( document ) ) {

                            //  document is accepted, we can add the original value to the result
                            result.add( value );
                        }
                    }

                } else {
                    String stringValue = value.stringValue();

                    if( translate ) {
                        // Compares against the caption for the user's language, but the
                        // untranslated value is what gets added.
                        stringValue = application.getCaption( category, stringValue );
                    }

                    // check if stringValue contains this freetext
                    for( Iterator i = query.getFreetext(); i.hasNext(); ) {
                        String freetext = (String) i.next();

                        boolean ignoreCase = true;

                        if( StringUtils.contains( stringValue, freetext, ignoreCase ) ) {
                            result.add( value );
                            // Stops after the first hit so a value is added at most once.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runs the configured view action if one is given, otherwise creates a new document for the
     * field at index. Returns a message to show, or null.
     */
    public static LocalizeableObject performCreateNewAction( final Application application, Document document, int index, String newAction ) {

        if( newAction != null ) {
            try {
                application.performViewAction( newAction );
            }
            catch( Exception ex ) {
                application.show( ex );
            }
        }

        else {

            // document is dereferenced here, so a null document gives nothing to create.
            if( document == null ) {
                return null;
            }
            Value defaultType = document.getProperty( index, "DefaultType" );

            // A DefaultType whose type is not 8 means the field holds no document links, so
            // nothing is created.
            if( J.notNull( defaultType ) && Value.type( defaultType.stringValue() ) != Value.DOCUMENT_LINK ) {
                return null;
            }

            // State 0 is taken as unsaved; a new linked document is refused until the owner is
            // saved.
            if( document.getState() == Document.NEW ) {
                return new LocalizedString( "Error", "Please save the document first" );
            }

            try {
                application.show( document.createNew( index ) );
            }
            catch( ApplicationException ex ) {
                application.show( ex );
            }

        }
        return null;
    }

    /**
     * Reload a list configuration for a column in a document. This only applies if there is container that stores such a
     * list.
     *
     * @param document
     *         The document to which the column belongs
     * @param fieldName
     *         The fieldname of the column for which to reload the configuration
     */
    public static void reloadListConfiguration( Document document, String fieldName ) {

        Application app = document.getApplication();

        // The result is used without a null check.
        ColumnConfigContainer columnConfigContainer = app.getComponentOfType( ColumnConfigContainer.class );

        columnConfigContainer.reloadColumnConfiguration( document, fieldName );
    }


    /**
     * Check if anything pastable from the list @#pasted can be added to @{#target} in a particular field of a
     * particular document.
     *
     * @return <code>true</code> iff any item from pasted can be added to target, <code>false</code> otherwise.
     */
    public static boolean anyPastable( Application application, ValueList target, Document targetDocument, int targetIndex, FieldProperties targetFieldProperties, ValueList pasted ) {

        // With gui4 the check is skipped and pasting is always offered.
        if( application.gui4() ) {
            return true;
        }

        // Stops at the first item that checkAdd accepts; an empty paste list gives false.
        for( int i = 0; i < pasted.size(); i++ ) {
            CollectionReturnCode returnCode = DocumentUtils.checkAdd( target, targetDocument, targetIndex, pasted.get( i ), true, targetFieldProperties );
            if( returnCode == CollectionReturnCode.OK ) {
                return true;
            }
        }

        return false;
    }
}
