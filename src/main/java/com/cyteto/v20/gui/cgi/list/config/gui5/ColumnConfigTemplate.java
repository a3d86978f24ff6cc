/*
 * Builds one column per field name that a document template nominates: either its descriptive
 * names or its show-in-search-result list. When no template is given, or the template yields no
 * list, the fixed default layout is used instead. Every column is created through
 * ColumnConfigUtil.column, with the optional settings left to the field definitions.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;

import java.util.List;

public class ColumnConfigTemplate extends ColumnConfig {


    /**
     * descriptionOnly is false here, so the template's show-in-search-result list is used.
     */
    public static ColumnConfig get(
            Application application, DocumentTemplate documentTemplate ) {
        return get( application, documentTemplate, false );
    }


    public static ColumnConfig get(
            Application application, DocumentTemplate documentTemplate, boolean descriptionOnly ) {

        // A null template leads to the default layout. An empty list is not treated like null: it
        // yields a configuration with no columns.
        List<String> descriptiveNames =
            documentTemplate == null
                ? null
                : descriptionOnly
                    ? documentTemplate.getDescriptiveNames( false )
                    : documentTemplate.getShowInSearchResult();

        if ( descriptiveNames == null ) {

            return ColumnConfigDefault.get( application );

        } else {

            return new ColumnConfigTemplate(
                application,
                documentTemplate,
                descriptiveNames,
                application.getComponentOfType( ValueFormatContainer.class ),
                application.getComponentOfType( UserBasedColumnConfigContainer.class ) );

        }

    }


    private ColumnConfigTemplate(
            Application application,
            DocumentTemplate documentTemplate,
            List<String> fields,
            ValueFormatContainer valueFormatContainer,
            ColumnConfigContainer columnConfigContainer ) {
        super( application );

        // Columns follow the list order. Width 0 and null caption, sort, editor and sum let each
        // field's Width, caption and ShowSum properties decide. No current document or load
        // context is supplied.
        for ( String name : fields ) {

            ListColumn listColumn =
                ColumnConfigUtil.column(
                    application,
                    null,
                    documentTemplate,
                    name,
                    valueFormatContainer,
                    columnConfigContainer,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null );

            columns.add( listColumn );

        }

    }


}
