/*
 * Resolves figure names or their parts into a FigureId or a FigureRequest, throwing
 * InvalidIdException when resolution fails.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.figures.exceptions.InvalidIdException;

public interface FigureIdManager {


    /**
     * getId looks a figure up by one name or by type, source and document type, while parse works
     * from a single id string.
     */
    public FigureId getId( String name ) throws InvalidIdException;


    public FigureId getId(
        String figureType,
        String figureSource,
        String documentType
    ) throws InvalidIdException;


    public FigureId parse( String figureId ) throws InvalidIdException;


    /**
     * The request methods mirror the id methods but return a FigureRequest; one overload also
     * takes a document type.
     */
    public FigureRequest getRequest( String name ) throws InvalidIdException;


    public FigureRequest getRequest( String name, String documentType ) throws InvalidIdException;


    public FigureRequest parseRequest( String figureId ) throws InvalidIdException;


}
