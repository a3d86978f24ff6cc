/*
 * Chooses and builds the columns for listing the values of one field of a document template. For
 * fields that hold document links, the static get resolves the template of the linked documents.
 * When a comma-separated column specification is available, it parses that specification into
 * columns; otherwise it falls back to the target template's own field selection, the default
 * layout, or a plain string layout. Each entry of the specification names a target field or one of
 * the pseudo-fields $localvalue, $type and $state, and ListColumnConfigParser reads its caption,
 * width, sort, sum and group settings.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.LocalValueListColumn;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.config.impl.ListColumnConfigParser;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

import java.text.ParseException;
import java.util.StringTokenizer;

public class ColumnConfigField extends ColumnConfig {


    public static ColumnConfig get(
            Application application, DocumentTemplate documentTemplate, String fieldName, Value properties ) {

        // fieldName must name a field of documentTemplate, because the result is dereferenced
        // without a check.
        DocumentField field = documentTemplate.getField( fieldName );
        byte type = field.getType();
        Value defaultType = field.getProperty( "DefaultType" );
        // a document link, or a collection of document links
        if ( type != Value.DOCUMENT_LINK &&
             ( type != Value.COLLECTION ||
               ( defaultType != null && ! J.equal( defaultType, new Value( "DOCUMENT_LINK" ) ) ) ) ) {
            // Reached for any non-link type, and for collections whose DefaultType is present but
            // not DOCUMENT_LINK; a collection without a DefaultType goes on as a list of links.
            return ColumnConfigString.get( application, documentTemplate, field );
        }

        DocumentTemplate targetTemplate =
            DocumentUtils.findTargetTemplate( application, field, documentTemplate.getDatastore() );

        // Without a resolvable target template the linked documents' fields are unknown, so the
        // fixed default columns are used.
        if ( targetTemplate == null ) {
            return ColumnConfigDefault.get( application );
        }

        // The system property gui5.options.improved, "0" when unset, switches the fallback layout.
        // When it reads as false, the target's descriptive names are used; when it reads as true,
        // the target's show-in-search-result fields are used.
        boolean useImprovedColumns = Value.toBoolean( System.getProperty( "gui5.options.improved", "0" ) );

        // A non-null properties argument takes precedence over the field's ColumnConfig property
        // as the column specification.
        Value columnConfig1 = J.notNull(properties) ? properties : field.getProperty( "ColumnConfig" );
        if ( J.isNull( columnConfig1 ) ) {

            return ColumnConfigTemplate.get( application, targetTemplate, ! useImprovedColumns );

        } else {

            try {

                return new ColumnConfigField(
                    application,
                    documentTemplate,
                    targetTemplate,
                    fieldName,
                    columnConfig1.stringValue(),
                    application.getComponentOfType( ValueFormatContainer.class ),
                    application.getComponentOfType( UserBasedColumnConfigContainer.class ) );

            } catch ( ParseException e ) {

                // A malformed specification does not break the list: it falls back to the same
                // template-derived columns used when no specification is configured.
                return ColumnConfigTemplate.get( application, targetTemplate, ! useImprovedColumns );

            }

        }

    }


    /**
     * Builds at most one column per specification entry, in specification order. An entry whose
     * field the target template lacks produces no column, and a ParseException from any entry
     * abandons the whole specification.
     */
    private ColumnConfigField(
            Application application,
            DocumentTemplate documentTemplate,
            DocumentTemplate targetTemplate,
            String fieldName,
            String columnConfig,
            ValueFormatContainer valueFormatContainer,
            ColumnConfigContainer columnConfigContainer ) throws ParseException {
        super( application );

        // StringTokenizer treats consecutive commas as one delimiter, so empty entries are
        // skipped; each remaining entry is trimmed before it is parsed.
        StringTokenizer stringTokenizer = new StringTokenizer( columnConfig, "," );
        while ( stringTokenizer.hasMoreTokens() ) {

            ListColumnConfigParser listColumnConfigParser =
                new ListColumnConfigParser( stringTokenizer.nextToken().trim() );

            String field = listColumnConfigParser.getField();
            // The field is looked up in the target template because the columns describe the
            // linked documents; the result may be null for pseudo-fields or unknown names.
            DocumentField documentField = targetTemplate.getField( field );
            SortOrder sortOrder = listColumnConfigParser.getSortOrder();
            boolean showSum = listColumnConfigParser.getShowSum();
            ListColumn column = null;

            // Pseudo-field names are matched case-insensitively, so $Type or $TYPE behaves like
            // $type.
            if ( field.toLowerCase().equals( "$localvalue" ) ) {

                // Shows the source field's own value, formatted through the source template and
                // fieldName rather than the target template; a loader is created only outside
                // gui5.
                column = new LocalValueListColumn(
                    fieldName,
                    Loc.name( "Description" ),
                    new TemplateBasedValueFormat( documentTemplate, fieldName ),
                    sortOrder,
                    showSum,
                    EditorType.forField( documentField ),
                    application.gui5() ? null : ListMaster.createLoader(application, documentField ) );

            } else if ( field.toLowerCase().equals( "$type" ) ) {
                // For $type and $state only the entry's sort order is used; its caption, width and
                // sum settings are ignored.
                column = new TypeListColumn(
                    listColumnConfigParser.getSortOrder(),
                    application.getComponentOfType( DocumentTypeValueFormat.class ),
                    application.getComponentOfType( NiceColorsForDocumentTypes.class ) );
            } else if ( field.toLowerCase().equals( "$state" ) ) {
                column = new StateListColumn(
                    listColumnConfigParser.getSortOrder(), valueFormatContainer );
            } else {

                if ( documentField != null ) {

                    // A non-empty caption in the entry overrides the target field's caption.
                    LocalizedString caption =
                        J.notEmpty( listColumnConfigParser.getCaption() )
                            ? Loc.name( listColumnConfigParser.getCaption() )
                            : documentField.getCaption();

                    column = ColumnConfigUtil.column(
                        application,
                        null,  // TODO make current document known here
                        targetTemplate,
                        field,
                        valueFormatContainer,
                        columnConfigContainer,
                        listColumnConfigParser.getWidth(),
                        caption,
                        sortOrder,
                        null,
                        showSum,
                        null );

                }

            }

            // Entries that matched nothing leave column null and are dropped; the entry's group is
            // set as the parent only on columns that were added.
            if ( column != null ) {
                columns.add( column );
                column.setParent( listColumnConfigParser.getGroup() );
            }

        }

    }

}
