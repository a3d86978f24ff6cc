/*
 * Holds the shared helpers for building list column configurations. The columnConfig methods
 * return a field component's own configuration when it has one and otherwise delegate to
 * ColumnConfigView. column turns one field of the listed documents' template into a ListColumn,
 * merging explicit arguments with the field's properties. columnCaption creates the synthetic
 * _Caption column, such as the one ColumnConfigString appends.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SortOrder;

public class ColumnConfigUtil {


    /**
     * When the view's document lacks the field and the view is a Gui5StandardView, its
     * non-persistent document is used instead.
     */
    public static ColumnConfig columnConfig( Gui5EnabledView view, String field, LoadContext loadContext ) {

        Document currentDocument = view.getDocument();

        if ( ! currentDocument.has( field ) && view instanceof Gui5StandardView ) {
            currentDocument = ((Gui5StandardView) view).getNonPersistentDocument();
        }

        // The view's component for the field must be a FieldComponent or null; any other type
        // fails the cast.
        return columnConfig( currentDocument, (FieldComponent) view.get( field ), field, loadContext );

    }


    /**
     * A configuration already attached to the component takes precedence; a null component always
     * goes to ColumnConfigView.
     */
    public static ColumnConfig columnConfig(
            Document document, FieldComponent fieldComponent, String field, LoadContext loadContext ) {

        ColumnConfig existingColumnConfig = fieldComponent == null ? null : fieldComponent.getColumnConfig();
        if ( existingColumnConfig != null ) {

            return existingColumnConfig;

        } else {

            return ColumnConfigView.get( document, fieldComponent, field, loadContext );

        }

    }


    /**
     * Each null or zero argument falls back to field data. caption falls back to the field
     * caption, sortOrder to UNSORTED and editorType to EditorType.forField. showSum falls back to
     * the ShowSum property and then to whether the field is numeric, and width to the Width
     * property.
     */
    public static ListColumn column(
            Application application,
            Document currentDocument,
            DocumentTemplate templateOfListedDocuments,
            final String name,
            ValueFormatContainer valueFormatContainer,
            ColumnConfigContainer columnConfigContainer,
            int width,
            LocalizeableObject caption,
            SortOrder sortOrder,
            EditorType editorType,
            Boolean showSum,
            LoadContext loadContext ) {

        boolean usesDummyField = false;
        final DocumentField field;
        final DocumentField _field = templateOfListedDocuments.getField( name );
        // A name missing from the template gets a bare SimpleDocumentField so that a column can
        // still be built; no visual format is requested for such a dummy field.
        if ( _field == null ) {
            SimpleDocumentField simpleDocumentField = new SimpleDocumentField();
            simpleDocumentField.setName( name );
            field = simpleDocumentField;
            usesDummyField = true;
        } else {
            field = _field;
        }

        byte dataType = field.getType();
        // types 1 and 2 are numeric, types 4 to 6 are dates and times
        boolean isNumber =  dataType == Value.FLOAT || dataType == Value.INTEGER;
        boolean isTimePoint = dataType == Value.DATE || dataType == Value.DATETIME || dataType == Value.TIME;
        // Example: an INTEGER field without ShowSum, with a null showSum argument, gets a sum; an
        // explicit Boolean.FALSE disables the sum whatever the property says.
        Value fieldShowSum = field.getProperty( "ShowSum" );

        ListColumn listColumn =
            new ListColumn(
                name,
                caption != null ? caption : field.getCaption(),
                sortOrder != null ? sortOrder : SortOrder.UNSORTED,
                new TemplateBasedValueFormat( templateOfListedDocuments, name ),
                usesDummyField ? null : valueFormatContainer.getVisualFormat( application, templateOfListedDocuments, name ),
                ColumnType.VALUE,
                field.getProperty( "LinkPrefix", new Value( Value.STRING ) ).stringValue(),
                showSum != null
                    ? showSum.booleanValue()
                    : J.notNull( fieldShowSum ) ? fieldShowSum.booleanValue() : isNumber,
                editorType != null ? editorType : EditorType.forField( field ),
                application.gui5() ? null : ListMaster.createLoader( application, field, loadContext ) );

        // Width 0 means unset, so the Width property applies, itself defaulting to 0. Only a
        // positive result is set on the column.
        if ( width == 0 ) {
            width = field.getProperty( "Width", new Value( 0 ) ).intValue();
        }

        if ( width > 0 ) {
            listColumn.setWidth( width );
        }

        // ForceLoadOnExpand is read only outside gui5, where the loader above is also created.
        if ( ! application.gui5() ) {
            listColumn.setForceLoadOnExpand(
                field.getProperty( "ForceLoadOnExpand", new Value( false ) ).booleanValue() );
        }

        // Numeric and date or time columns are right-aligned.
        if ( isNumber || isTimePoint ) {
            listColumn.setAlign( Align.Right );
        }

        // The field description is built from the field, which may be the dummy, and from
        // currentDocument, which may be null.
        FieldDescription fieldDescription = FieldUtils.createFieldDescription( application,
            currentDocument, new DocumentFieldWrapper( field ), templateOfListedDocuments, null, columnConfigContainer, null, null, field );
        listColumn.setFieldDescription( fieldDescription );

        return listColumn;

    }


    /**
     * A null argument gives a hidden but hideable column, true gives a visible and hideable one,
     * and false gives one that is hidden and not hideable.
     */
    public static ListColumn columnCaption( Boolean visible ) {
        ListColumn column = new ListColumn(
            "_Caption", Loc.name( "Description" ), null, null, null, ColumnType.VALUE, null, false, null, null );
        column.setVisible( visible != null && visible );
        column.setHideable( visible == null || visible );
        return column;
    }

}
