/*
 * Adapts a template field to the Field interface that layouts use. It reads most answers live from
 * named properties on the template field, such as FieldSet, Visible, TextRows or FullWidth, and
 * turns them into strings, booleans, separators or dimensions. An absent property maps to null or
 * false. The required flag, list columns, list config and buttons are computed on first request
 * and kept, so the arguments of that first call decide every later answer. All other properties
 * are re-read on each call.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.Separator;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.Set;

/**
 * A Field deriving information from a template field
 */
public class DocumentFieldWrapper implements Field {

    private DocumentField field;

    /**
     * Holds the answer for the first document passed to getRequired; it stays null until then.
     */
    private Boolean required;

    /**
     * A null field means not yet computed. The adapter wrapper lets an empty result be cached as
     * well, so parsing happens only once.
     */
    private SimpleObjectAdapter<ListColumns> listColumns;

    private SimpleObjectAdapter<ListConfig> listConfig;

    /**
     * Built lazily, and only for link and collection fields.
     */
    private Buttons buttons;


    public DocumentFieldWrapper( DocumentField field ) {
        this.field = field;
    }


    @Override
    public String getName() {
        return this.field.getName();
    }


    @Override
    public LocalizedString getCaption() {
        return this.field.getCaption();
    }


    @Override
    public Set< SimpleAction > getActions() {
        return this.field.getActions();
    }


    @Override
    public String getFieldSet() {
        Value property = this.field.getProperty( "FieldSet" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public Separator getSeparatorAbove() {
        return parseSeparator( this.field.getProperty( "SeparatorAbove" ) );
    }


    @Override
    public Separator getSeparatorBelow() {
        return parseSeparator( this.field.getProperty( "SeparatorBelow" ) );
    }


    /**
     * A present property must name a Separator constant exactly. Otherwise valueOf throws, the
     * exception is passed to BSM.fatal, and execution falls through to return null. An absent
     * property gives null without logging.
     */
    private Separator parseSeparator( Value property ) {
        if ( J.notNull( property ) ) {
            try {
                return Separator.valueOf( property.stringValue() );
            }
            catch ( Exception ex ) {
                BSM.fatal( ex, "Illegal specifier SeparatorAbove=\""
                        + property + "\"" );
            }
        }

        return null;
    }


    @Override
    public boolean getRequired( Document document ) {
        // Only the first document is consulted. Later calls return that cached answer, whatever
        // document they pass.
        if ( this.required == null ) {
            this.required = document.isRequired( this.field.getName() );
        }
        return this.required;
    }


    @Override
    public boolean getAlwaysRequired() {
        return false;
    }


    @Override
    public boolean getReadOnly() {
        return false;
    }


    @Override
    public boolean getHidden() {
        Value property = this.field.getProperty( "Visible" );
        // The template stores visibility, so hidden is its negation. No Visible property means the
        // field is shown.
        return J.isNull( property ) ? false : !property.booleanValue();
    }


    @Override
    public boolean getSecret() {
        return false;
    }


    @Override
    public Dimension getDimension() {
        // A dimension is returned only when TextRows or TextColumns is present. In that case the
        // width defaults to 40 columns and the height to 1 row.
        Value textRows = this.field.getProperty( "TextRows" );
        Value textColumns = this.field.getProperty( "TextColumns" );

        // No dimension unless rows or columns are given in the template.
        if ( J.notNull( textRows ) || J.notNull( textColumns ) ) {
            
            // x
            int x = textColumns == null ? 40 : textColumns.intValue();

            // y
            int y = 1;
            // Without TextRows, the rows come from Size through Textarea.defaultTextRows, if Size
            // is given. For example, TextColumns 60 alone gives 60 by 1, and TextRows 5 alone
            // gives 40 by 5.
            if ( textRows == null ) { 

                // no textRows, so base value on Size if given
                Value size = this.field.getProperty( "Size" );
                if (size != null) {
                    y = Textarea.defaultTextRows( size.intValue() );
                }
            }
            else {
                
                // use textRows
                y = textRows.intValue();
            }

            return new Dimension( x, y );
        }

        return null;
    }


    @Override
    public ListStyle getListStyle() {
        return this.field.getListStyle();
    }


    @Override
    public ListColumns getListColumns( int columnsPerRow ) {
        // The list style picks the parser: Editable reads the List property, List reads the column
        // configuration, and any other style caches an empty adapter. The columnsPerRow of the
        // first call is fixed into the cached result.
        if ( this.listColumns == null ) {
            if ( this.field.getListStyle() == ListStyle.Editable ) {
                this.listColumns = new SimpleObjectAdapter<ListColumns>( 
                        ListColumns.parseProperty_List( this.field, 
                            columnsPerRow ) );
            }
            else if ( this.field.getListStyle() == ListStyle.List ) {
                this.listColumns = new SimpleObjectAdapter<ListColumns>( 
                        ListColumns.parseProperty_ColumnConfig( this.field, 
                                columnsPerRow ) );
            }
            else {
                this.listColumns = new SimpleObjectAdapter<ListColumns>();
            }
        }
        return this.listColumns.get();
    }


    @Override
    public ListConfig getListConfig() {
        // Uses the same style choice as getListColumns and is cached on the first call in the same
        // way.
        if ( this.listConfig == null ) {
            if ( this.field.getListStyle() == ListStyle.Editable ) {
                this.listConfig = new SimpleObjectAdapter<ListConfig>(
                        ListConfig.parseProperty_List( this.field ) );
            }
            else if ( this.field.getListStyle() == ListStyle.List ) {
                this.listConfig = new SimpleObjectAdapter<ListConfig>(
                        ListConfig.parseProperties_ColumnConfig( this.field ) );
            }
            else {
                this.listConfig = new SimpleObjectAdapter<ListConfig>();
            }
        }
        return this.listConfig.get();
    }


    @Override
    public boolean getFullWidth() {
        boolean result = false;

        // The field is full width if either ShowTable or FullWidth is true. Each property is
        // checked separately, so neither one can turn the other off.
        Value property = this.field.getProperty( "ShowTable" );
        if (J.notNull( property ) && property.booleanValue()) {
            result = true;
        }
        property = this.field.getProperty( "FullWidth" );
        if (J.notNull( property ) && property.booleanValue()) {
            result = true;
        }

        return result;
    }


    @Override
    public boolean getImportantList() {
        Value property = this.field.getProperty( "ImportantList" );
        return property == null ? false : property.booleanValue();
    }


    @Override
    public boolean getShowAsOverview() {
        Value property = this.field.getProperty( "ShowAsOverview" );
        return property == null ? false : property.booleanValue();
    }


    @Override
    public String getAboveCaption() {
        Value property = this.field.getProperty( "AboveCaption" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public String getCollectionName() {
        Value property = this.field.getProperty( "Collection" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public String getQuery() {
        Value property = this.field.getProperty( "Query" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public String getCaptionsCategory() {
        Value property = this.field.getProperty( "CaptionsCategory" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public Buttons getButtons() {
        
        // Only DOCUMENT_LINK and COLLECTION fields get buttons, derived from the template and
        // passed through noApp. Other field types get null on every call, and once buttons are
        // built the same object is returned each time.
        if ((this.buttons == null)
                && ((this.field.getType() == Value.DOCUMENT_LINK) 
                        || (this.field.getType() == Value.COLLECTION))) {

            this.buttons = (new TemplateBasedButtons(field)).noApp();
        }
        
        return this.buttons;
    }
    

    @Override
    public String getGroupItem() {
        Value property = this.field.getProperty( "GroupItem" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public String getWidth() {
        Value property = this.field.getProperty( "Width" );
        return J.isNull( property ) ? null : property.stringValue();
    }


    @Override
    public String toString() {
        return this.field.toString();
    }

}
