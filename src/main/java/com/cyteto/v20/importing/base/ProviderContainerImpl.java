/*
 * Picks a row data source for an uploaded file. Only names ending in .xls or .xlsx, compared
 * without regard to case, get a spreadsheet provider. Any other file, or one the spreadsheet
 * reader rejects as malformed, yields null instead of an exception. The static lookup returns
 * whatever ProviderContainer the application has registered, which need not be this class.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.importing.xls.XlsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ProviderContainerImpl implements ProviderContainer, ApplicationComponent {


    private Application application;



    public ProviderContainerImpl( Application application ) {

        this.application = application;


    }



    @Override
    public RowDataProvider getProvider( File fileObject ) throws FileNotFoundException, IOException {

        // The lowercased name is checked, so "DATA.XLSX" is accepted; only the extension decides
        // here, and the content is not inspected.
        if( !(fileObject.getName().toLowerCase().endsWith( ".xls" ) ||
              fileObject.getName().toLowerCase().endsWith( ".xlsx" ) ) ) {

            return null;

        }


        RowDataProvider provider = null;

        try {

            provider = new XlsProvider( application, fileObject );

        } catch( InvalidFormatException e ) {

            // A format failure becomes null, so callers treat it like an unsupported type;
            // IOException still propagates.
            return null;

        }

        return provider;


    }



    public static ProviderContainer getInstance( Application application ) {

        return application.getComponentOfType( ProviderContainer.class );

    }



}
