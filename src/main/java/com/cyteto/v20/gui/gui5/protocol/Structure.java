/*
 * Describes a view's layout as an insertion-ordered map in which tab names map to Tab objects and
 * the key "cols" holds the column list. Row, group and grid actions, the group field, state id,
 * header hiding and selectability sit in annotated fields. The action lists stay null until their
 * first add. getColumnsFlat walks nested column groups depth first and returns only the leaf
 * columns.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the structure of a view (tabs, columns and actions). Instances are
 * attached to a Reply through {@link Structures}.
 */
public class Structure
    extends LinkedHashMap<String, Object>
{

    private static final long serialVersionUID = 1L;


    @FieldName("rowActions")
    private List<ActionString> rowActions;

    @FieldName("groupActions")
    private List<ActionString> groupActions;

    @FieldName("gridActions")
    private List<ActionString> gridActions;

    @FieldName("groupField")
    private String groupField;

    @FieldName("stateId")
    private String stateId;
    
    @FieldName("hideHeaders")
    private Boolean hideHeaders;

    /**
     * Public and set directly, unlike the other settings, which go through setters.
     */
    @FieldName("selectable")
    public Boolean selectable;



    public Tab addTab( String name, String caption ) {
        Tab tab = new Tab( caption );
        addTab( name, tab );
        return tab;
    }


    public void addTab( String name, Tab tab ) {
        put( name, tab );
    }


    public String toString() {
        return Pojos.createJson( this ).toString();
    }


    public List<Column> getColumns() {
        // The list is stored in the map under "cols" on first access, so later calls return that
        // same list.
        List<Column> columns = (List<Column>)get( "cols" );
        if ( columns == null ) {
            columns = new ArrayList<Column>();
            put( "cols", columns );
        }
        return columns;
    }


    public List<ActionString> getRowActions() {
        // Null until addRowAction is first called; the same holds for group and grid actions.
        return rowActions;
    }


    public void addRowAction( ActionString actionString ) {
        if ( rowActions == null ) rowActions = new ArrayList<ActionString>();
        rowActions.add( actionString );
    }


    public List<ActionString> getGroupActions() {
        return groupActions;
    }


    public void addGroupAction( ActionString actionString ) {
        if ( groupActions == null ) groupActions = new ArrayList<ActionString>();
        groupActions.add( actionString );
    }


    public List<ActionString> getGridActions() {
        return gridActions;
    }


    public void addGridAction( ActionString actionString ) {
        if ( gridActions == null ) {
            gridActions = new ArrayList<ActionString>();
        }
        gridActions.add( actionString );
    }


    public void setGroupField( String groupField ) {
        this.groupField = groupField;
    }


    public String getStateId() {
        return stateId;
    }


    public void setStateId( String stateId ) {
        this.stateId = stateId;
    }


    public Boolean getHideHeaders() {
        return hideHeaders;
    }


    /**
     * Sets whether headers are hidden.
     *
     * @param hideHeaders hide headers if true
     */
    public void setHideHeaders( Boolean hideHeaders ) {
        this.hideHeaders = hideHeaders;
    }


    /**
     * Returns all columns, recursively expanding all nested
     * (grouped) columns from left to right.
     */
    public List<Column> getColumnsFlat() {
        
        // Collects into a new list, so changing the result leaves the stored columns untouched.
        List<Column> realColumns = new ArrayList<Column>();
        getColumnsFlat( getColumns(), realColumns );
        return realColumns;
        
    }
    
    
    private static void getColumnsFlat( List<Column> columns, List<Column> realColumns ) {
        for ( Column column : columns ) {
            List<Column> childColumns = column.getChildColumns();
            // A column without children is a leaf and is kept; a column with children is replaced
            // by its flattened children, so [A, B(C, D), E] becomes [A, C, D, E].
            if ( J.isEmpty( childColumns ) ) {
                realColumns.add( column );
            }
            else {
                getColumnsFlat( childColumns, realColumns );
            }
        }
    }


}
