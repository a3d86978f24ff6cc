/*
 * Carries one layout field between a Field and its XStream form: a Field element with attributes
 * for caption, list style, paging and buttons, plus implicit column, value and translation
 * children. The Field constructor flattens a field for saving, and the getters give readers the
 * parsed values with defaults filled in. Paging numbers are boxed so that absent attributes fall
 * back to the defaults the constructor uses: 10 columns per row, 10 rows per page and 0 new rows.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@XStreamAlias( "Field" )
public class FieldXml {

    @XStreamAlias( "Name" )
    @XStreamAsAttribute
    protected String name;

    @XStreamAlias( "Caption" )
    @XStreamAsAttribute
    private String caption;

    @XStreamAlias( "ColumnOrder" )
    @XStreamAsAttribute
    private String columnOrder;

    @XStreamAlias( "Dimension" )
    @XStreamAsAttribute
    private String dimension;

    @XStreamAlias( "ListStyle" )
    @XStreamAsAttribute
    private String listStyle;

    @XStreamAlias( "RowsPerPage" )
    @XStreamAsAttribute
    private Integer rowsPerPage;

    @XStreamAlias( "ColumnsPerRow" )
    @XStreamAsAttribute
    private Integer columnsPerRow;

    @XStreamAlias( "NewRows" )
    @XStreamAsAttribute
    private Integer newRows;

    @XStreamAlias( "Collection" )
    @XStreamAsAttribute
    private String collection;

    @XStreamAlias( "Query" )
    @XStreamAsAttribute
    private String query;

    /**
     * Implicit collections put each ColumnXml, ValueXml and TranslationXml directly inside the
     * Field element, with no wrapping element.
     */
    @XStreamImplicit
    private List< ColumnXml > columns;

    @XStreamImplicit
    private List< ValueXml > valuesDetail;

    /**
     * Plain-text alternative to the ValueXml children: one value per line. getValues reads it only
     * when there are no detailed values.
     */
    @XStreamAlias( "Values" )
    private String values;

    @XStreamAlias( "CaptionsCategory" )
    @XStreamAsAttribute
    private String captionsCategory;

    @XStreamImplicit
    private List< TranslationXml > translations;

    @XStreamAlias( "Buttons" )
    @XStreamAsAttribute
    private String buttons;

    @XStreamAlias( "MultiLine" )
    @XStreamAsAttribute
    private String multiLine;


    public FieldXml( Field field ) {

        name = field.getName();

        // The caption is saved only when it differs from the field name, so a caption equal to the
        // name writes no Caption attribute and reads back as null.
        if ( J.notNull( field.getCaption() )
            && !J.equal( field.getCaption().getMessage(), name ) ) {

            setCaption( field.getCaption().getMessage() );
        }

        ListStyle listStyle = field.getListStyle();
        if ( listStyle != null )
            setListStyle( listStyle.name() );

        // Without a list config the defaults are 10, 10 and 0. columnsPerRow is computed for every
        // style because getListColumns below takes it.
        int columnsPerRow = field.getListConfig() == null ? 10 : field.getListConfig().getColumnsPerRow();
        int rowsPerPage = field.getListConfig() == null ? 10 : field.getListConfig().getRowsPerPage();
        int newRows = field.getListConfig() == null ? 0 : field.getListConfig().getNewRows();

        // Paging attributes are written only for Editable lists, so every other style reads back
        // the getter defaults.
        if ( listStyle == ListStyle.Editable ) {

            setColumnsPerRow( columnsPerRow );
            setRowsPerPage( rowsPerPage );
            setNewRows( newRows );
        }

        ListColumns columns = field.getListColumns( columnsPerRow );
        if ( J.notNull( columns ) ) {

            List< ColumnXml> columnsXml = new ArrayList<>();
            for ( ListColumn column : columns ) {

                // Each column receives the list style so that ColumnXml can decide whether to save
                // properties and geometry.
                columnsXml.add( new ColumnXml( column, listStyle ) );
            }
            setColumns( columnsXml );
        }

        if ( field.getButtons() != null ) {

            setButtons( field.getButtons().toString() );
        }

        if ( field.getDimension() != null ) {

            setDimension( field.getDimension().toString() );
        }
    }


    public int getNewRows() {

        // An absent attribute reads as 0, the same as the constructor's default for a field
        // without a list config.
        return newRows == null ? 0 : newRows;
    }


    public void setNewRows( int newRows ) {

        this.newRows = newRows;
    }


    public int getColumnsPerRow() {

        return columnsPerRow == null ? 10 : columnsPerRow;
    }


    public void setColumnsPerRow( int columnsPerRow ) {

        this.columnsPerRow = columnsPerRow;
    }


    public int getRowsPerPage() {

        return rowsPerPage == null ? 10 : rowsPerPage;
    }


    public void setRowsPerPage( int rowsPerPage ) {

        this.rowsPerPage = rowsPerPage;
    }


    public String getName() {

        return name;
    }


    public String getCaption() {

        return caption;
    }


    public void setCaption( String caption ) {

        this.caption = caption;
    }


    public String getDimension() {

        return dimension;
    }


    public void setDimension( String dimension ) {

        this.dimension = dimension;
    }


    public String getListStyle() {

        return listStyle;
    }


    public void setListStyle( String listStyle ) {

        this.listStyle = listStyle;
    }


    public String getColumnOrder() {

        return columnOrder;
    }


    public void setColumnOrder( String listColumns ) {

        this.columnOrder = listColumns;
    }


    public List< ColumnXml > getColumns() {

        return columns;
    }


    public void setColumns( List< ColumnXml > columns ) {

        this.columns = columns;
    }


    public boolean isAList() {

        // A field counts as a list once any one of list style, column order or column children is
        // present; a ColumnOrder attribute alone is enough.
        return J.notEmpty( getListStyle() )
            || J.notEmpty( getColumnOrder() )
            || J.notNull( getColumns() );
    }


    public String getCollection() {

        return collection;
    }


    public String getQuery() {

        return query;
    }


    public List< ValueXml > getValues() {

        // Detailed ValueXml children take precedence over the Values text whenever they exist.
        // With neither, the result is null rather than an empty list.
        if ( J.notNull( valuesDetail ) )
            return valuesDetail;

        if ( J.notEmpty( values ) ) {

            // StringTokenizer returns no empty tokens, so the text a, blank line, b yields two
            // values, a and b. Lines for which J.notEmpty fails are also skipped, and only a
            // newline splits lines.
            StringTokenizer lines = new StringTokenizer( values, "\n" );
            List< ValueXml > result = new ArrayList<>();
            while ( lines.hasMoreTokens() ) {

                String line = lines.nextToken();
                if ( J.notEmpty( line ) )
                    result.add( new ValueXml( line ) );
            }
            return result;
        }

        return null;
    }


    public String getCaptionsCategory() {

        return captionsCategory;
    }


    public List< TranslationXml > getTranslations() {

        return translations;
    }


    public String getButtons() {

        return buttons;
    }


    public void setButtons( String buttons ) {

        this.buttons = buttons;
    }


    public String getMultiLine() {

        // Never returns null: an absent MultiLine attribute reads as the empty string.
        return multiLine == null ? "" : multiLine;
    }


    public void setMultiLine( String multiLine ) {

        this.multiLine = multiLine;
    }
}
