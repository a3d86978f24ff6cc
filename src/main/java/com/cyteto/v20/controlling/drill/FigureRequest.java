package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * Represents a figure to be calculated
 */
public class FigureRequest extends SimpleCompoundKey {


    /**
     * Key order matters: the type is key 0 and the source key 1, as read back by the getters.
     */
    public FigureRequest( FigureType figureType, FigureSource figureSource ) {
        super( figureType, figureSource );
    }


    /**
     * Takes the same two parts from an existing figure id, so both constructors yield equal keys.
     */
    public FigureRequest( FigureId figureId ) {
        super( figureId.getFigureType(),
               figureId.getFigureSource() );
    }


    /**
     * Obtain the figure type
     * @return The type
     */
    public FigureType getFigureType() {
        return (FigureType) getKey( 0 );
    }


    /**
     * Obtain the source
     * @return The source
     */
    public FigureSource getFigureSource() {
        return (FigureSource) getKey( 1 );
    }


    /**
     * Joins type and source names with an underscore, e.g. "Sales" and "Shop" give "Sales_Shop".
     */
    public String format() {
        return getFigureType().getName() + "_" + getFigureSource().getName();
    }

}
