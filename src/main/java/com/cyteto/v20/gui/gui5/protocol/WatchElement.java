/*
 * Describes one grid cell that shows a list of watches, with an optional row and column span. The
 * watches are kept in the order they are added.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WatchElement implements CellElement {


    public String xtype = "watch";



    /**
     * Stays null until setRowspan is called, and likewise colspan, so an unset span can be told
     * apart from any set number.
     */
    public Integer rowspan;



    public Integer colspan;



    public List<Watch> watches = new ArrayList<Watch>();



    @Override
    public void setRowspan( int rowspan ){
        this.rowspan = rowspan;
    }



    @Override
    public void setColspan( int colspan ){
        this.colspan = colspan;
    }



    /**
     * Unlike Toolbar's adders, this does not skip null, so a null watch is stored.
     */
    public void addWatch( Watch watch ){
        watches.add( watch );
    }
    
    
    
    /**
     * Appends every element of the collection in its iteration order. A null collection throws
     * NullPointerException.
     */
    public void addWatches( Collection<Watch> watch ){
        watches.addAll( watch );
    }
    


}
