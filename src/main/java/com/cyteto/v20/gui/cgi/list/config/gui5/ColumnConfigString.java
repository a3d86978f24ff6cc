/*
 * Builds the layout used when a field's values are listed as plain values rather than linked
 * documents. It always has a hidden _Value column and ends with a visible caption column. An
 * optional _Group column sits between them when the field defines SelectionGroupSeparator.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;
import com.cyteto.v20.locale.Loc;

public class ColumnConfigString extends ColumnConfig {


    public static ColumnConfig get(
            Application application, DocumentTemplate template, DocumentField field ) {

        return new ColumnConfigString(
            application,
            template,
            field,
            application.getComponentOfType( ValueFormatContainer.class ),
            application.getComponentOfType( UserBasedColumnConfigContainer.class ) );

    }


    private ColumnConfigString(
            Application application,
            DocumentTemplate template,
            DocumentField field,
            ValueFormatContainer valueFormatContainer,
            ColumnConfigContainer columnConfigContainer ) {
        super( application );

        // With width 0 and null caption override, sort order and editor, these settings come from
        // the template field's properties or from defaults; an explicit false keeps sums off.
        ListColumn column = ColumnConfigUtil.column(
            application,
            null,  // TODO get current document
            template,
            "_Value",
            valueFormatContainer,
            columnConfigContainer,
            0,
            Loc.name( "Value" ),
            null,
            null,
            false,
            null );
        // The raw value column stays in the list but starts hidden, and it is also marked as not
        // hideable.
        column.setVisible(false);
        column.setHideable(false);
        columns.add( column );

        // Presence of the property, checked with J.notNull, is the only condition for adding the
        // group column.
        if ( J.notNull( field.getProperty( "SelectionGroupSeparator" ) ) ) {
            columns.add( ColumnConfigUtil.column(
                application,
                null,  // TODO get current document
                template,
                "_Group",
                valueFormatContainer,
                columnConfigContainer,
                0,
                Loc.name( "Group" ),
                null,
                null,
                false,
                null ) );
        }

        // Passing true makes the caption column both visible and hideable.
        columns.add( ColumnConfigUtil.columnCaption( true ) );

    }


}
