/*
 * Names a figure source and creates another source from a name, throwing ClassNotFoundException
 * when the name is unknown.
 */
package com.cyteto.v20.figures;

public interface FigureSource {

    public FigureSource create( String name ) throws ClassNotFoundException;

    public String getName();
}
