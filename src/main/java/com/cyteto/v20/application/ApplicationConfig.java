/*
 * Loads the classpath resource /application.properties into a Properties map, wraps it as named
 * data and serves settings from it by key. The data is built once in the constructor and again on
 * each reload(), which replaces it. A missing resource throws a RuntimeException out of
 * construction or reload. A read error or a rejected value type is only logged. The
 * AvailableDocumentTypesSearch and SearchAction settings fall back to fixed class names when their
 * key is absent.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Static application configuration
 */
public class ApplicationConfig extends AbstractEntityImpl implements ServerComponent {

    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "/application.properties";

    static final String DEFAULT_AvailableDocumentTypesSearch = "com.cyteto.v20.datastore.AvailableDocumentTypesSearch";
    static final String DEFAULT_SearchAction = "com.cyteto.v20.intro.base.StandardSearchAction";

    public ApplicationConfig() {
        super( null, null, createData(), "Name" );
    }

    private static NamedDataSupport createData() {
        try {
            return new SimpleNamedDataSupport( loadProperties() );
        } catch( UnsupportedValueTypeException ex ) {
            // When SimpleNamedDataSupport rejects a value type, the error is logged and empty data
            // is used, so every getter then finds no keys.
            BsmLogger.logger.fatal( "Error loading application.properties", ex );
            return new SimpleNamedDataSupport();
        }
    }

    private static Map loadProperties() {
        Properties properties = new Properties();
        try( InputStream in = ApplicationConfig.class.getResourceAsStream( FILE_NAME ) ) {
            if( in == null ) {
                // This exception is not an IOException, so the catch below does not take it, and
                // it reaches the constructor or reload() caller.
                throw new RuntimeException( "Cannot load application.properties" );
            }
            properties.load( in );
        } catch( IOException ex ) {
            // After a read error the Properties object is returned as it stands, and construction
            // goes on.
            BsmLogger.logger.fatal( "Error loading application.properties", ex );
        }
        return properties;
    }

    public String getName() {
        return data.stringValue( "Name" );
    }

    public String getBasePackage() {
        return data.stringValue( "BasePackage" );
    }

    public String getApplicationComponents() {
        return data.stringValue( "ApplicationComponents" );
    }

    public String getRootServerComponent() {
        return data.stringValue( "RootServerComponent" );
    }

    public String getRootComponent() {
        return data.stringValue( "RootComponent" );
    }

    public String getWorkflowPackage() {
        return data.stringValue( "WorkflowPackage" );
    }

    public String getAvailableDocumentTypesSearch() {
        if( data.has( "AvailableDocumentTypesSearch" ) ) {
            return data.stringValue( "AvailableDocumentTypesSearch" );
        } else {
            // When the key is absent, this returns the same class name as
            // DEFAULT_AvailableDocumentTypesSearch.
            return "com.cyteto.v20.datastore.AvailableDocumentTypesSearch";
        }
    }

    public String getSearchAction() {
        if( data.has( "SearchAction" ) ) {
            return data.stringValue( "SearchAction" );
        } else {
            // When the key is absent, this returns the same class name as DEFAULT_SearchAction.
            return "com.cyteto.v20.intro.base.StandardSearchAction";
        }
    }

    public String getId() {
        return getName();
    }

    /**
     * Does nothing, so the id always follows the Name property.
     */
    public void setId( String id ) {}

    public void reload() {
        // Replaces the whole data set, so keys removed from the resource disappear after reload.
        data = createData();
    }

}
