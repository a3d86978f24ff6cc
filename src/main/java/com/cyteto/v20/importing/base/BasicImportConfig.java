/*
 * Holds one import setup: the target document type, an ordered list of column configs and an
 * optional listener. Callers look up a column by its data index, ask whether any column is an
 * identifying key, and render an HTML summary of the mapping. getColumnConfigs returns the
 * internal collection itself, so changes made through it affect this config.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportListener;
import com.cyteto.v20.importing.util.PreviewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BasicImportConfig
implements ImportConfig {


    private String documentType;
    /**
     * ArrayList keeps insertion order, which sets the preview numbering and the order callers
     * iterate in. Duplicates are allowed.
     */
    private Collection<ColumnConfig> columnConfigs = new ArrayList<>();

    /**
     * Stays null with the one-argument constructor; callers test getListener() for null.
     */
    private ImportListener listener;


    public BasicImportConfig( String documentType ) {

        this.documentType = documentType;

    }


    public BasicImportConfig( String documentType, ImportListener listener ) {

        this.documentType = documentType;
        this.listener = listener;

    }


    @Override
    public Collection<ColumnConfig> getColumnConfigs() {

        return this.columnConfigs;

    }


    public void addColumnConfig( ColumnConfig columnConfig ) {

        columnConfigs.add( columnConfig );

    }


    @Override
    public String getDocumentType() {

        return this.documentType;

    }


    /** {@inheritDoc} */
    @Override
    public void generateHtmlPreview(
        StringBuffer html,
        Application application,
        List<String> columnNames
    ) {

        // The template may be null; the caption lookup is then skipped, and the null template is
        // still handed to each column's preview.
        DocumentTemplate template = application.getTemplate( this.getDocumentType() );

        String localizedTemplateName =
            template == null?( "unknown template" )
            : application.getCaption( "Document", this.getDocumentType() );

        html.append( PreviewUtils.table() );

        html.append( "<tr>" );
        html.append( PreviewUtils.cell( "DocumentType" ) );
        html.append( PreviewUtils.cell(
            this.getDocumentType()
            + " ("
            + localizedTemplateName
            + ")"
        ) );
        html.append( "</tr>" );
        html.append( "</table>" );

        // Opens a second table for the column mappings, which is closed at the end.
        html.append( PreviewUtils.table() );

        // Numbering is one-based, so the second column config is shown as "2.".
        int index = 1;
        for ( Iterator<ColumnConfig> i = this.columnConfigs.iterator();
            i.hasNext(); ) {

            ColumnConfig columnConfig = i.next();

            html.append( "<tr>" );
            html.append( PreviewUtils.cell( index + "." ) );
            html.append( PreviewUtils.cell() );

            // The column config writes its own preview after the empty cell opened above, and the
            // "</td></tr>" that follows ends the row.
            columnConfig.generateHtmlPreview(
                html, application, template, columnNames
            );

            html.append( "</td></tr>" );

            index++;

        }

        html.append( "</table>" );

    }


    /** {@inheritDoc} */
    @Override
    public ImportListener getListener() {

        return listener;

    }


    /** {@inheritDoc} */
    @Override
    public void reload() {}


    @Override
    public ColumnConfig getColumnConfig( int dataIndex ) {

        // This is a linear search in which the first config with a matching index wins; it returns
        // null when none matches.
        for ( ColumnConfig columnConfig : this.columnConfigs ) {

            if ( columnConfig.getDataIndex() == dataIndex ) return columnConfig;

        }

        return null;

    }


    @Override
    public boolean hasImportKeys() {

        // Returns true at the first identifying key, and false for an empty list.
        for ( ColumnConfig columnConfig : getColumnConfigs() ) {

            if ( columnConfig.isIdentifyingKey() ) return true;

        }

        return false;

    }

    
    public void clear() {
        
        // Only the column configs are removed; the document type and the listener stay.
        columnConfigs.clear();
        
    }


}
