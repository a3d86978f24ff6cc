package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;
import java.util.List;

/**
 * Take several values from an existing document and
 * add them to the current flow item.
 * To retrieve the desired document, the filter uses
 * a key formed of values obtained from the flow item.
 * If the document cannot be loaded, an error is logged, if desired,
 * and the flow item is dropped from flow processing, if desired.
 */
public class LoadValuesFilter extends AbstractFilter {

    /** Datastore to access */
    private String datastore;

    /** Document type to access */
    private String documentType;

    /** Field names forming the document key */
    private String[] keyFields;

    /** Desired fields to load onto current document */
    private List loadFields;

    /** log all occurrences of load errors */
    private boolean logOnLoadFailed;

    /** drop current flow item on load error */
    private boolean dropOnLoadFailed;



    /**
     * Constructor
     *
     * @param target            The target to be executed when the filter is finished
     * @param datastore         The datastore to access
     * @param documentType      The document type to access
     * @param keyFields         Field(s) to be used as key
     * @param loadFields        Fields to be loaded from base document
     * @param logOnLoadFailed   if true, all occurrences of load preperties are logged
     * @param dropOnLoadFailed  if true, simply drop the flow item when
     *                          propreties could not be loaded
     */
    public LoadValuesFilter(
            Target target,
            String datastore,
            String documentType,
            String[] keyFields,
            List loadFields,
            boolean logOnLoadFailed,
            boolean dropOnLoadFailed) {
        super( target );
        this.datastore = datastore;
        this.documentType = documentType;
        this.keyFields = keyFields;
        this.loadFields = loadFields;
        this.logOnLoadFailed = logOnLoadFailed;
        this.dropOnLoadFailed = dropOnLoadFailed;
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {
        Application application = context.getApplication();
        // Key values are taken in the order of keyFields; a missing field goes in as whatever get
        // returns for it.
        Value[] keys = new Value[keyFields.length];
        for ( int i = 0; i < keyFields.length; ++i ) {
            keys[ i ] = source.get( keyFields[ i ]);
        }
        boolean drop = false;
        DocumentLink link = new DocumentLink( datastore, documentType, keys );
        // The document is loaded without access control.
        link.setAccessControl( false );
        // Any exception, whether loading the document or reading a field, lands here; fields set
        // before the failure stay set on the item.
        try {
            Document document = application.getDocument( link );
            Iterator i = loadFields.iterator();
            while ( i.hasNext()) {
                // loadFields is a raw list; a non-String element throws ClassCastException, which
                // this catch also handles.
                String fieldName = (String)i.next();
                source.set( fieldName, document.get( fieldName ));
            }

        } catch ( Exception ex ) {

            if ( logOnLoadFailed ) {
                context.getLog().log(
                        LogLevel.ERROR,
                        new LocalizedString(
                                "System",
                                "Cannot load document $0",
                                link.toString()),
                        ex );
            }

            if ( dropOnLoadFailed ) {
                drop = true;
            }
        }

        // Null drops the item; without dropOnLoadFailed the item passes on, possibly only partly
        // filled.
        if ( drop ) return null;

        return source;
    }

}
