/*
 * Configures the SQL datastore that holds mail. It is named with MailerTemplates.DATASTORE_NAME,
 * so it shares that name with the mail template factory. It runs on the "Default" JDBC connection
 * and sets mail-specific table, column, system and multi-client prefixes, with caching and
 * structure checking switched on.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class MailerDatastoreConfiguration extends
    SnapshotDatastoreConfiguration {
    
    private static final long serialVersionUID = 1L;


    public MailerDatastoreConfiguration() {
        
        super();
        
        this.setType( DatastoreType.SQL );
        this.setName( MailerTemplates.DATASTORE_NAME );
        this.setJDBC("Default");
        this.setTablePrefix( "mail" );
        this.setTablePrefix2( "MAIL2" );
        this.setColumnPrefix( "mail" );
        this.setSystemPrefix( "mail" );
        this.setMultiClientTablePrefix( "ml" );
        this.setMultiClientSystemPrefix( "mlxref" );
        this.setFullFeatured( true );
        this.setUseCache( true );
        this.setDocumentActions( "com.cyteto.v20.mail" );
        this.setSupportCheckStructure( true );
        this.setInitClient( false );

    }

}
