/*
 * Loads the default office connection settings from a stored configuration document and applies
 * them through the inherited setters. The constructor calls reload right away, so a new instance
 * is filled in when it is created, and reload can be called again later to re-read the document.
 */
package com.cyteto.v20.openoffice.config;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.openoffice.OOConnectionType;

public class DefaultOfficeConfig
        extends SimpleOfficeConfig
        implements ServerComponent {

    /**
     * Key of the configuration document that reload reads from the server's data store.
     */
    private static final DocumentLink LINK
            = new DocumentLink( "Config", "Office", new Value( "Default" ) );

    public DefaultOfficeConfig() {

        reload();

    }

    @Override
    public void reload() {

        try{

            Document configDocument = Server.getServer().load( LINK );

            String connectionTypeName = configDocument.stringValue( "ConnectionType" );

            // If the document has no ConnectionType, BOOTSTRAP is used; a name that matches no
            // enum constant makes valueOf throw IllegalArgumentException, which this method does
            // not catch.
            if ( connectionTypeName != null ) {

                setConnectionType( OOConnectionType.Type.valueOf( connectionTypeName ) );

            }

            else {

                setConnectionType( OOConnectionType.Type.BOOTSTRAP );

            }

            setHost( configDocument.stringValue( "Host" ) );
            setPort( configDocument.intValue( "Port" ) );
            setExtraArgs( configDocument.stringValue( "ExtraArgs" ) );
            setOfficeExecutable( configDocument.stringValue( "OfficeExecutable" ) );

        } catch( DataNotFoundException ex ) {

            // When the document is missing, the error is only logged and every setting keeps its
            // previous value, or its inherited default during construction.
            BsmLogger.logger.fatal( "Error while loading Office_Default.xml", ex );

        }

    }

}
