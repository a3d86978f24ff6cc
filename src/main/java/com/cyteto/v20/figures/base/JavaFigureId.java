/*
 * Figure id that stores figure type, figure source and document type the same way SimpleFigureId
 * does, and also carries a JavaFigure. createFactory wraps that figure and this id in a
 * JavaFigureFactory, which reads its query parameters from the document type.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

public class JavaFigureId extends SimpleFigureId {

    private static final long serialVersionUID = 1L;
    private JavaFigure javaFigure;
    
    public JavaFigureId( JavaFigure javaFigure, FigureType figureType, FigureSource figureSource, String documentType ) {
        super( figureType, figureSource, documentType );
        this.javaFigure = javaFigure;
    }


    public FigureFactory createFactory() {
        return new JavaFigureFactory(javaFigure, this);
    }

}
