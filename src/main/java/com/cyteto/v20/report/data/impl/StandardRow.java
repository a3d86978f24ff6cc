/*
 * Holds one printed report row as an ordered list of cells, plus an optional chart index value,
 * discriminator values and a page break flag. Because the row is Serializable, the cells and
 * values it holds must also be serializable for the row to serialize.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.data.DataCell;
import com.cyteto.v20.report.data.DataRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StandardRow implements DataRow, Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataCell> cells = new ArrayList<>();
    private Value indexValue;
    /**
     * Stays null until the first addDiscriminator call, so getDisciminatorValues returns null, not
     * an empty list, for a row without discriminators.
     */
    private List<Value> discriminatorValues;
    
    @Override
    public void add( DataCell cell ) {
        
        cells.add( cell );
        
    }

    @Override
    public void setIndexValue( Value indexValue ) {

        this.indexValue = indexValue;
        
    }

    @Override
    public Value getIndexValue() {
        
        return indexValue;
        
    }

    @Override
    public List<DataCell> getCells() {
    
        // Returns the live list, so changes the caller makes to it alter this row.
        return cells;
        
    }

    @Override
    public String toString() {
        
        return indexValue + ": " + cells.toString();
        
    }

    @Override
    public void addDiscriminator( Value value ) {
        
        if( discriminatorValues == null ) discriminatorValues = new ArrayList<>();
        discriminatorValues.add( value );
        
    }

    @Override
    public List<Value> getDisciminatorValues() {
    
        return discriminatorValues;
        
    }

    private boolean pageBreak = false;
    
    @Override
    public boolean getPageBreak() {
        
        return pageBreak;
        
    }

    @Override
    public void setPageBreak( boolean pageBreak ) {
        
        this.pageBreak = pageBreak;
        
    }

}
