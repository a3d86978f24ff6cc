package com.cyteto.v20.report.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;

import java.util.List;

/**
 * Compileddata of a report, grouped by discriminator values,
 * and possibly SubTotals.
 * 
 *
 */
public interface DataGroup {

    /**
     * Returns the group that receives printed rows; a compound group may create it on first use.
     */
    public DataGroup getCurrentGroup();

    /**
     * Number of actually printed rows of this DataGroup. This calculation can be tricky when totals
     * are displayed multiple times on different levels (i.e. separated for each subtotal). For this 
     * reason the same flags used for the actual printing must be given.
     */
    public int size( ShowSums includeGrandTotals, ShowSums includeSubTotals );
    
    /**
     * Rows in print order; the totals row is placed first or last depending on the grand total
     * flag.
     */
    public List<DataRow> getRows( ShowSums includeGrandTotals, ShowSums includeSubTotals );
    
    /**
     * Index, column and total calls add cells to the current row until finishRow starts a new one.
     */
    public void printIndex( byte type );

    public void printTotalIndex( byte type );
    
    public void printIndex( String text );
    
    public void printColumn( ReportCell cell, boolean formatAsSum );

    public void printTotal( ReportCell cell, boolean formatAsSum );
    
    public void finishRow();

    public void setChartIndexValue( Value indexValue );
    public void setTotalChartIndexValue( Value indexValue );
    
    /**
     * Closes the current subgroup when groupId matches the next nesting level; deeper ids are
     * passed on down.
     */
    public void finishGroup( int groupId );

    public void addDiscriminator( Value value );
    
    public String debug( String heading );
    
    public DataRow getCurrentRow();

}
