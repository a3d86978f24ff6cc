/*
 * Builds the fallback column layout: three unsorted columns in a fixed order, document type,
 * description and state. The static get pulls the needed formatters from the application's
 * components, and the constructor wires them into the type and state columns.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.impl.DescriptionListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SortOrder;

public class ColumnConfigDefault extends ColumnConfig {


    /**
     * The application itself is passed where the constructor expects a translator.
     */
    public static ColumnConfig get( Application application ) {

        return new ColumnConfigDefault(
            application,
            application.getComponentOfType( ValueFormatContainer.class ),
            application.getComponentOfType( DocumentTypeValueFormat.class ),
            application.getComponentOfType( NiceColorsForDocumentTypes.class ) );

    }


    public ColumnConfigDefault(
            Translator translator,
            ValueFormatContainer valueFormatContainer,
            DocumentTypeValueFormat documentTypeValueFormatter,
            NiceColorsForDocumentTypes niceColorsForDocumentTypes ) {
        // Columns are appended in display order; the description column is the only one that needs
        // no formatter or colour helper.
        super( translator );
        columns.add( new TypeListColumn(
            SortOrder.UNSORTED, documentTypeValueFormatter, niceColorsForDocumentTypes ) );
        columns.add( new DescriptionListColumn( SortOrder.UNSORTED ) );
        columns.add( new StateListColumn( SortOrder.UNSORTED, valueFormatContainer ) );
    }

}
