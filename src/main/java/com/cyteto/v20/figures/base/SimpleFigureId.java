/*
 * Figure id kept as a three-part SimpleCompoundKey in a fixed order: type at 0, source at 1 and
 * document type at 2. Each getter reads its part back by position and casts it, so the constructor
 * order and these indexes must stay in step. doCache returns true.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.util.SimpleCompoundKey;

public class SimpleFigureId extends SimpleCompoundKey implements FigureId {


    private static final long serialVersionUID = -5400438101203848931L;

    
    public SimpleFigureId( FigureType figureType, FigureSource figureSource, String documentType ) {
        super( figureType, figureSource, documentType );
    }

    

    @Override
    public FigureType getFigureType() {
        return (FigureType)get( 0 );
    }


    @Override
    public FigureSource getFigureSource() {
        return (FigureSource)get( 1 );
    }
    
    
    @Override
    public String getDocumentType() {
        return (String)get( 2 );
    }
    

    @Override
    public boolean doCache() {
        return true;
    }

}
