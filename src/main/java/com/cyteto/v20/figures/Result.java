/*
 * Read-only view of a computed figure, exposing its id, type, dated value and age, plus an
 * outdated flag that callers may set.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.figures.base.ResultType;

public interface Result {


    ResultId getId();


    ResultType getType();
    

    DatedValue getValue();
    
    
    double getAge( long timeNow );
    
    
    boolean getOutdated();
    
    
    void setOutdated( boolean outdated );
    
    
}
