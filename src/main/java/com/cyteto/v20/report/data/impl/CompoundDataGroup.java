/*
 * Builds one nesting level of report groups. Each group of rows at this level is a sub-group that
 * the factory creates lazily, and print calls go to whichever sub-group is current. Total cells
 * printed while no sub-group is open go into this level's own totals row. A finishGroup call whose
 * id is one more than this level's id closes the current sub-group, so the next print starts a new
 * one. Any other id is passed down to the open sub-group.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.GroupFactory;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.List;

public class CompoundDataGroup implements DataGroup {
    
    private DataRow totalsRow = new StandardRow();
    /**
     * Null between groups. printTotal and printTotalIndex check it to decide whether a total
     * belongs to this level or to the open sub-group.
     */
    private DataGroup currentGroup;
    private List<DataGroup> groups = new ArrayList<>();
    private int id;

    private GroupFactory factory;
    
    public CompoundDataGroup( int id, GroupFactory factory ) {
        
        this.id = id;
        this.factory = factory;
        
    }
    
    @Override
    public DataGroup getCurrentGroup() {
    
        if( currentGroup == null ) {
        
            // A print after finishGroup lands here and opens a fresh sub-group, which is appended
            // to the groups list in creation order.
            currentGroup = factory.createSubGroupFor( id );
            groups.add( currentGroup );
            
        }
        
        return currentGroup;
        
    }

    @Override
    public int size( ShowSums includeGrandTotals, ShowSums includeSubTotals ) {
        
        int size = 0;
        // Sub-groups are sized with the subtotal flag in both positions, so their totals rows
        // count as subtotals; this level adds one row of its own when grand totals are ABOVE or
        // BELOW. For example, two sub-groups of 3 rows with subtotals BELOW and grand totals ABOVE
        // give 4 + 4 + 1 = 9.
        for( DataGroup group : groups ) size += group.size( includeSubTotals, includeSubTotals );
        
        if( includeGrandTotals == ShowSums.ABOVE || includeGrandTotals == ShowSums.BELOW ) size++; 

        return size;
    }
    
    @Override
    public List<DataRow> getRows( ShowSums includeGrandTotals, ShowSums includeSubTotals ) {

        List<DataRow> rows = new ArrayList<>();
        for( DataGroup group : groups ) {
        
        	rows.addAll( group.getRows( includeSubTotals, includeSubTotals ) );
        
        }
        
        if( includeGrandTotals == ShowSums.ABOVE ) {

        	// This must stay in step with size(): the totals row goes first for ABOVE, last for
        	// BELOW, and is left out for any other setting.
        	rows.add( 0, totalsRow );
        
        } else if( includeGrandTotals == ShowSums.BELOW ) {

        	rows.add( totalsRow );
            
        }
            
        return rows;
    }

    @Override
    public void printIndex( byte type ) {
    
        getCurrentGroup().printIndex( type );
        
    }
    
    @Override
    public void printTotalIndex( byte type ) {
        
        // With no open sub-group, for example right after finishGroup closed it, the index belongs
        // to this level's grand-total row.
        if( currentGroup == null ) {
        
            totalsRow.add( new IndexCell( type ) );
            
        } else {
        
            getCurrentGroup().printTotalIndex( type );
            
        }
        
    }

    @Override
    public void printIndex( String text ) {
        
        getCurrentGroup().printIndex( text );
        
    }

    @Override
    public void printColumn( ReportCell cell, boolean formatAsSum ) {
        
        getCurrentGroup().printColumn( cell, formatAsSum );
        
    }

    @Override
    public void printTotal( ReportCell cell, boolean formatAsSum ) {
        
        if( currentGroup == null ) {
            
            totalsRow.add( new TotalCell( cell, formatAsSum ) );
            
        } else {
        
            getCurrentGroup().printTotal( cell, formatAsSum );
            
        }
        
    }

    @Override
    public void finishRow() {
        
        if( currentGroup != null ) {
            
            currentGroup.finishRow();
            
        }
        
    }

    @Override
    public void setChartIndexValue( Value indexValue ) {
        
    }

    @Override
    public void finishGroup( int id ) {
        
        if( this.id == id - 1 ) {

            finishRow();
            
            currentGroup = null;
            
        } else if( currentGroup != null ) {
            
            currentGroup.finishGroup( id );
            
        }
        
    }
    
    @Override
    public String toString() {
        
        return CollectionUtils.toString( groups, "\n" ) + "\nTOTAL " + totalsRow;
        
    }

    @Override
    public void addDiscriminator( Value value) {
        
        getCurrentGroup().addDiscriminator( value );
        
    }

    @Override
    public String debug( String indent ) {
        
        StringList result = new StringList( "\n" );
        result.add( indent + "COMPOUND GROUP" );
        for( DataGroup group : groups ) result.add( group.debug( indent + "  " ) );
        result.add( indent + "COMPOUND TOTAL: " + totalsRow.toString() );
        
        return result.toString();
        
    }

    @Override
    public void setTotalChartIndexValue( Value indexValue ) {
        
        totalsRow.setIndexValue( indexValue );
        
    }

    @Override
    public DataRow getCurrentRow() {
        
        return getCurrentGroup().getCurrentRow();
        
    }

}
