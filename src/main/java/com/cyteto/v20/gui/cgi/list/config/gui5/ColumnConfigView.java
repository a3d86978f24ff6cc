/*
 * Derives the columns for listing a document field in a view, trying its sources in a fixed order
 * of precedence. If the field links to documents of a resolvable template, list columns defined on
 * the field component or on the field itself win, and a classic-style DOCUMENT_LINK field falls
 * back to the target's descriptive columns. Otherwise, collection documents of exactly one type
 * use that type's template, and collections holding documents of unknown type get the string
 * layout. Everything else goes to ColumnConfigField, and the second get builds columns from
 * explicit ListColumns.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.SortOrder;

import java.util.Set;

public class ColumnConfigView extends ColumnConfig {


    public static ColumnConfig get(
            Document document, FieldComponent fieldComponent, String field, LoadContext loadContext ) {

        Application application = document.getApplication();

        DocumentTemplate currentDocumentTemplate = document.getTemplate();

        // The field is taken from the document itself, so it can describe a field that the
        // document's template lacks.
        DocumentField documentField = document.getField( field );

        // A missing template, or one that does not know the field, is replaced by a template built
        // from the document, so the target lookup and the later fallbacks still have a template.
        if ( currentDocumentTemplate == null || ! currentDocumentTemplate.hasValue( field ) ) {
            currentDocumentTemplate = new DocumentBasedTemplate(document, document.getDatastoreName(), false  );
        }

        DocumentTemplate templateOfListedDocuments =
            DocumentUtils.findTargetTemplate( application, documentField, currentDocumentTemplate.getDatastore() );

        if ( templateOfListedDocuments != null ) {

            // Columns configured on the component come first; when they are absent or empty, the
            // field's own list columns are taken, passing Integer.MAX_VALUE.
            ListColumns listColumns = fieldComponent == null ? null : fieldComponent.getListColumns();
            if ( listColumns == null || listColumns.size() == 0 ) {
                listColumns = new DocumentFieldWrapper( documentField ).getListColumns(Integer.MAX_VALUE );
            }

            if ( listColumns != null && listColumns.size() > 0 ) {

                return get(
                    application,
                    document,
                    templateOfListedDocuments,
                    listColumns,
                    loadContext );

            } else if ( fieldComponent != null && fieldComponent.getListStyle() == ListStyle.Classic ) {

                // In the classic list style, DOCUMENT_LINK fields show the descriptive columns of the target template
                Value defaultType = documentField.getProperty( "DefaultType" );
                // Any other DefaultType, or a style other than Classic, continues to the
                // collection checks below.
                if ( J.equal( defaultType, new Value( "DOCUMENT_LINK" ) ) ) {
                    return ColumnConfigTemplate.get( application, templateOfListedDocuments, true );
                }

            }

        }

        if ( "Collection".equals( currentDocumentTemplate.getType() )
                && ! ( document instanceof CollectionDocument ) ) {
            // documents of a Collection template are wrapped as CollectionDocument
            document = new CollectionDocument( document );
        }

        // Example: a collection of documents of one type lists with that type's template columns.
        // A collection with two or more types, or with no documents and no types, reaches
        // ColumnConfigField.
        if ( document instanceof CollectionDocument ) {

            final Set<DocumentType> documentTypes =
                (( CollectionDocument ) document).getDocumentTypes();
            int documentCount =
                (( CollectionDocument ) document).getDocumentCount();

            if (documentTypes.size() == 1 ) {

                DocumentType documentType = documentTypes.iterator().next();
                // If application.getTemplate yields null, ColumnConfigTemplate.get returns the
                // default layout.
                return ColumnConfigTemplate.get(
                    application,
                    application.getTemplate(
                        documentType.getDatastore(),
                        documentType.getType() ) );

            } else if ( documentCount > 0 && documentTypes.size() == 0 ) {

                // There are documents but no information about their types.
                return ColumnConfigString.get( application, currentDocumentTemplate, documentField );

            }

        }

        // Null properties make ColumnConfigField read the field's ColumnConfig property from the
        // possibly replaced template.
        return ColumnConfigField.get(
            application,
            currentDocumentTemplate,
            field,
            null );

    }


    /**
     * Unlike the other layouts, this one fetches the ColumnConfigContainer component itself rather
     * than UserBasedColumnConfigContainer.
     */
    public static ColumnConfig get(
            Application application,
            Document document,
            DocumentTemplate templateOfListedDocuments,
            ListColumns listColumns,
            LoadContext loadContext ) {

        return new ColumnConfigView(
            application,
            document,
            templateOfListedDocuments,
            listColumns,
            loadContext,
            application.getComponentOfType( ValueFormatContainer.class ),
            application.getComponentOfType( ColumnConfigContainer.class ) );

    }


    private ColumnConfigView(
            Application application,
            Document document,
            DocumentTemplate templateOfListedDocuments,
            ListColumns viewListColumns,
            LoadContext loadContext,
            ValueFormatContainer valueFormatContainer,
            ColumnConfigContainer columnConfigContainer ) {
        super( application );

        for ( ListColumn column : viewListColumns ) {

            final String name = column.getName();

            // View columns naming fields the target template lacks are skipped, so the result can
            // have fewer columns than the view, or none.
            if ( ! templateOfListedDocuments.has( name ) ) {
                continue;
            }

            // A null width becomes 0, which lets the field's Width property decide.
            int width = column.getWidth() != null ? column.getWidth().intValue() : 0;

            // A disabled view column gets EditorType.None, while an enabled one passes null so the
            // editor follows the field. The view's sorting and sum setting are passed through, and
            // a null sum setting defers to the field.
            final com.cyteto.v20.gui.cgi.list.ListColumn listColumn = ColumnConfigUtil.column(
                application,
                document,
                templateOfListedDocuments,
                name,
                valueFormatContainer,
                columnConfigContainer,
                width,
                null,
                SortOrder.from( column.getSorting() ),
                column.isEnabled() ? null : EditorType.None,
                column.getShowSum(),
                loadContext );

            columns.add( listColumn );

        }

    }

}
