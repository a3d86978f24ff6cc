/*
 * Builds a Valid BasicResult for a document's total. Its id pairs the figure id with a
 * BasicParamId over FigureRange.TOTAL, given three null arguments and false, and the value is
 * stamped with the construction time.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

// Valid total result for a document, as returned by FigureFactory.createInitialTotal().

public class InitialTotalResult extends BasicResult {
    
    public InitialTotalResult( FigureId figureId, DocumentId documentId, Value value ) {

        // A null value is accepted and is still marked Valid; JavaFigureFactory passes null when
        // the figure's result carried no value.
        super(
                
                new SimpleResultId(
                        
                        figureId, 
                        
                        new BasicParamId(
                                documentId, 
                                FigureRange.TOTAL, 
                                null,
                                null,
                                null,
                                false )                                
                ),
                
                new SimpleDatedValue(
                        value, 
                        new Date() ),
                
                ResultType.Valid
        );
        
    }
    

}
