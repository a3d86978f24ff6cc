package com.cyteto.v20.report.data;

import com.cyteto.v20.document.Value;

import java.util.List;

/**
 * One printed row: its cells in order, an optional chart index value, discriminator values and a
 * page break flag.
 */
public interface DataRow {
    
    public void add( DataCell cell );
    
    /**
     * Sets one of the index values for this row. Only used for charts. 
     */
    public void setIndexValue( Value value );
    
    /**
     * Returns the index value (see setIndexValue).
     */
    public Value getIndexValue();
    
    public List<DataCell> getCells();

    public void addDiscriminator( Value value );
    
    public List<Value> getDisciminatorValues();

    public boolean getPageBreak();

    public void setPageBreak( boolean pageBreak );
    
}
