/*
 * Identifies a result by pairing a figure id with a figure parameter id.
 */
package com.cyteto.v20.figures;

public interface ResultId {
    
    
    FigureId getFigureId();
        
        
    FigureParamId getParamId();
    
    
}
