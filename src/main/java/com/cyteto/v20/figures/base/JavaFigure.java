/*
 * Plain Java figure code: run receives a FigureContext and must record a result there.
 */
package com.cyteto.v20.figures.base;

public interface JavaFigure {
   
    public void run( FigureContext context );
    
}
