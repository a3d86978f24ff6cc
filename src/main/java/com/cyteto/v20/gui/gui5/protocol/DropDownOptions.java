/*
 * Builds the option list for one drop-down field of a view and answers display and caption lookups
 * for it. The constructor copies the view's options for the field into a ValueList. When showEmpty
 * allows it, an empty string value goes in first, and size counts that entry too. getDisplayValue
 * renders rows, and getCaption turns single values into captions through the application.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

abstract public class DropDownOptions {


    protected final Application application;

    protected List<Column> cols;

    private ValueList options;
    private int size;
    private String captionsCategory;


    public DropDownOptions( com.cyteto.v20.gui.View view, String fieldName ) {

        // Kept for getCaption, which looks up each value that is not a document link within this
        // category.
        captionsCategory = view.getCaptionsCategory( fieldName );
        application = view.getApplication();

        options = new ValueList( view.getOptions( fieldName ) );

        if ( options != null ) {
            if ( showEmpty( view, fieldName ) ) {
                // The empty entry goes in at index 0, so it is the first choice offered.
                options.add( 0, new Value( Value.STRING ) );
            }
            size = options.size();
        }

    }


    public List<Column> getAdditionalColumns() {
        // Created on first access, so subclasses reading cols directly may still find it null
        // before that.
        if ( cols == null ) cols = new ArrayList<Column>();
        return cols;
    }

    final public int size() {
        return size;
    }

    public ValueList getOptions() {
        return options;
    }


    // ===========================================================================
    //   Display values
    // ===========================================================================

    private final static Pattern crlf = Pattern.compile( "[\\r\\n]" );

    public LocalizeableObject getDisplayValue( Document row, String column ) {

        // The pseudo column "_Caption" shows the row's own caption on one line, with each carriage
        // return or line feed replaced by a space.
        if ( "_Caption".equals( column ) ) {

            return Loc.untranslated( crlf.matcher( row.getCaption( false ) ).replaceAll( " " ) );

        }
        else {
            int index = row.getIndex( column );
            if ( index != -1 ) {

                // A non-null "Figure" property on the column selects the figure form of its
                // display value.
                boolean figure = row.getProperty( index, "Figure" ) != null;

                return row.getDisplayValue( index, figure );

            }
        }

        // Reached when the row has no column with the given name.
        return null;

    }


    // ===========================================================================
    //   Value access
    // ===========================================================================


    public String getCaption( Value value ) {

        if ( value.getType() == Value.DOCUMENT_LINK ) {
            return application.getCaption( value.documentLinkValue(), false );
        }

        return application.getCaption( captionsCategory, value.toString() );

    }


    protected boolean showEmpty( Gui5EnabledView view, String name ) {

        // No empty option for fields of type 7

        DocumentField field = view.getDocumentField( name );
        // Collection fields never get an empty option; any other field gets one only when it is
        // not required.
        if ( field.getType() != Value.COLLECTION ) {
            return !field.isRequired();
        }

        return false;

    }


}
