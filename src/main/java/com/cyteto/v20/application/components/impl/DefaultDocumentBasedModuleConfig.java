/*
 * Module configuration backed by a datastore Document. loadFields copies the Name, InClient,
 * InServer, Classname and InitOnStart fields from the document into the inherited
 * SimpleModuleConfig properties, both at construction and again after each reload. save writes the
 * document back with datastore actions switched off. Reload and save failures are logged through
 * the document's application rather than thrown.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.DocumentBasedModuleConfig;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

public class DefaultDocumentBasedModuleConfig extends SimpleModuleConfig implements DocumentBasedModuleConfig, Reloadable {


    private static final long serialVersionUID = 1L;

    protected Document document;


    public DefaultDocumentBasedModuleConfig ( Document document ) {
        this.document = document;

        loadFields();
    }


    /**
     * Only fields that have a value overwrite the matching property. If a field is removed from
     * the document, reload keeps the previously loaded value instead of resetting it.
     */
    protected void loadFields () {
        String field;
        field = "Name";
        if ( this.document.hasValue( field ) ) {
            setName( this.document.stringValue( field ) );
        }
        field = "InClient";
        if ( this.document.hasValue( field ) ) {
            setInClient( this.document.booleanValue( field ) );
        }
        field = "InServer";
        if ( this.document.hasValue( field ) ) {
            setInServer( this.document.booleanValue( field ) );
        }
        field = "Classname";
        if ( this.document.hasValue( field ) ) {
            setClassname( this.document.stringValue( field ) );
        }
        field = "InitOnStart";
        if ( this.document.hasValue( field ) ) {
            setInitOnStart( this.document.booleanValue( field ) );
        }
    }


    @Override
    public Document getDocument () {
        return document;
    }


    @Override
    public void reload () {
        try {
            // The document is re-read before its fields are copied. If reloading throws,
            // loadFields is skipped and the old values remain.
            this.document.reload();
            loadFields();
        } catch ( DatastoreException ex ) {
            this.document.getApplication().log( ex, "Cannot reload module configuration: " + this.document );
        }
    }


    @Override
    public void save () {
        try {
            // Records whether datastore actions were active, turns them off for this save, and
            // restores the recorded state in the finally block, even if the save throws.
            boolean activated = this.document.getDatastore().actionsActivated();
            this.document.getDatastore().activateActions( false );
            try {
                this.document.save( true );
            } finally {
                this.document.getDatastore().activateActions( activated );
            }
        } catch ( DatastoreException ex ) {
            this.document.getApplication().log( ex, "Cannot save module configuration: " + this.document );
        } catch ( ApplicationException ex ) {
            this.document.getApplication().log( ex, "Cannot save module configuration: " + this.document );
        }
    }

}
