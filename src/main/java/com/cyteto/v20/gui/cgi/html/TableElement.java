/*
 * Holds one entry of the list that Table.flatten builds. An entry is either a cell, with table and
 * parentCellId left null, or a nested table, with cell null and parentCellId naming the cell that
 * contains it. In both kinds, tableId is the id of the enclosing table.
 */
package com.cyteto.v20.gui.cgi.html;

/**
 * An element within a table, either a table cell, or a table as the content of a cell.
 * 
 */
public class TableElement {

    private Table table;

    public String id;

    public Tablecell cell;

    public String tableId;

    private String parentCellId;

    public TableElement( String id, String tableId, Tablecell cell ) {
        this.id = id;
        this.tableId = tableId;
        this.cell = cell;
    }

    public TableElement( String id, String tableId, Table table, String parentCellId ) {
        this.id = id;
        this.tableId = tableId;
        this.table = table;
        this.parentCellId = parentCellId;
    }

    public String getId() {
        return id;
    }

    public Tablecell getCell() {
        return cell;
    }

    public String getTableId() {
        return tableId;
    }

    /**
     * This is the only test of which kind an element is, since cell elements have no table.
     */
    public boolean isTable() {
        return table != null;
    }

    public String getParentCellId() {
        return parentCellId;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public String toString() {
        if ( cell != null ) {
            return tableId + "." + id + " " + cell;
        } else {
            return tableId + "." + parentCellId + "." + id + "." + table;
        }
    }
}
