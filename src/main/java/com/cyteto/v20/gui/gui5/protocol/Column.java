/*
 * Describes a grid column for the client. setConfig copies a ListColumn into the public fields and
 * sets most flags only when they differ from the usual setting, leaving them null otherwise.
 * Static maps turn editor types into legacy value types and special column types into pseudo-field
 * names. Those names are resolved the same way as the grid rows' "_type", "_state", "_description"
 * and "_localvalue" columns. Child columns nest through addChildColumn.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.document.legacy.LegacyValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Column {    
    
    public String xtype;
    public String name;	// the field name
    public String caption;	
    public String align;	//left, center, right
    public String emptyCellText;	//""
    public String tooltip;	//"..."
    public String menuText;	//"..."

    public Boolean sealed;	//	true

    public Boolean draggable;	//	false
    public Boolean resizeable;	//	true
    public Boolean menuDisabled;	//	true
    public Boolean groupable;	//	false
    public Boolean sortable;	//	false
    public Boolean hideable;	//	false
    public Boolean hidden;	//	false
    @FieldName("readonly")
    private Boolean readonly; 

    public Integer width;	//300 (px.)
    public Integer dropDownWidth;	//300 (px.)

    public Boolean isCaption;	//	false
    public Boolean isValue;	//	false

    public String summaryType;	//	'sum', 'count', 'average', 'min', 'max'
    public String multiSummary;	//'function(value,records){}'
    public Field editor;    

    @FieldName("columns")
    private List<Column> childColumns;

    public Column() {
    }
    
    public Column( String name, String caption ) {
        this.name = name;
        this.caption = caption;
    }

    /**
     * Editor types that are not listed, such as None, map to null, which leaves xtype null.
     */
    private static Map<EditorType,Byte> editorTypeToValueType = new HashMap<>();

    private static Map<ColumnType,String> columnTypeToName = new HashMap<>();

    static {
        editorTypeToValueType.put( EditorType.Text, LegacyValueType.STRING );
        editorTypeToValueType.put( EditorType.Selectfield, LegacyValueType.STRING );
        editorTypeToValueType.put( EditorType.Date, LegacyValueType.DATE );
        editorTypeToValueType.put( EditorType.Time, LegacyValueType.TIME );
        editorTypeToValueType.put( EditorType.DateTime, LegacyValueType.DATETIME );
        editorTypeToValueType.put( EditorType.Number, LegacyValueType.FLOAT );
        editorTypeToValueType.put( EditorType.Checkbox, LegacyValueType.BOOLEAN );
        editorTypeToValueType.put( EditorType.DocumentLink, LegacyValueType.DOCUMENT_LINK );
        
        columnTypeToName.put( ColumnType.TYPE, "_type" );
        columnTypeToName.put( ColumnType.STATE, "_state" );
        columnTypeToName.put( ColumnType.DESCRIPTION, "_description" );
        columnTypeToName.put( ColumnType.LOCALVALUE, "_localvalue" );
    }
    
    public void setConfig( Application application, ListColumn config ) {
        
        ColumnType columnType = config.getType();
        String fieldName = config.getField();
        Align textAlign = config.getAlign();
        int columnWidth = config.getWidth();
        int columnDropDownWidth = config.getDropDownWidth();

        FieldDescription field = config.getFieldDescription();
        // The field description's value type wins over the editor-type mapping.
        if( field != null ) {
            setType( field.getValueType().toLegacy() );
        } else {
            setType( editorTypeToValueType.get( config.getEditorType() ) );    
        }
        
        // A special column type's pseudo-name wins. Otherwise the configured field name is used.
        this.name = J.onNull( columnTypeToName.get( columnType ), fieldName );
        this.caption = config.getCaption( application );
        this.align = textAlign != null? textAlign.forJavascript() : null;
        // Each flag is set only when it deviates: menuDisabled only to true, sortable only to
        // false, hidden only to true. For example, a visible column leaves hidden null.
        this.menuDisabled = config.getEnableColumnMenu()? null : Boolean.valueOf(true);
        this.sortable = config.getSortable()? null : Boolean.valueOf(false);
        this.hidden = config.getVisible()? null : Boolean.valueOf(true);
        // A width of 0 or less means no width is sent.
        this.width = columnWidth > 0? Integer.valueOf(columnWidth) : null;
        this.dropDownWidth = columnDropDownWidth > 0? Integer.valueOf(columnDropDownWidth) : null;
        this.hideable = config.getHideable();
        this.summaryType = config.hasSum()? "sum" : null;
        this.multiSummary = config.getMultiSummaryField();
        // readonly is only ever set to true here. An enabled column keeps whatever value it
        // already had.
        if( ! config.getEnabled() || config.getEditorType() == EditorType.None ) {
            this.readonly = true;
        }
        // A number column without a field description gets an editor whose number format is
        // "#,###.##".
        if( config.getFieldDescription() == null && config.getEditorType() == EditorType.Number ) {
            this.editor = new Field();
            editor.format = "#,###.##";
        }
    }
    
    public void setType( Byte fieldType ) {
        // Maps the legacy byte to its ValueType name in upper case. A null type gives a null
        // xtype.
        this.xtype = fieldType != null 
                ? ValueType.forLegacy( fieldType.byteValue() ).name().toUpperCase() 
                : null;
    }
    
    public void addChildColumn( Column column ) {
        // The list is created on first use, so getChildColumns returns null for a column without
        // children.
        if( childColumns == null ) {
            childColumns = new ArrayList<>();
        }
        this.childColumns.add( column );
    }

    public List<Column> getChildColumns() {
        return childColumns;
    }

    public Boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean _readonly) {
        this.readonly = _readonly;
        // false is stored as null, so only true is ever sent. The argument must not be null,
        // because it is unboxed here.
        if( ! this.readonly ) {
            this.readonly = null;
        }
    }

}
