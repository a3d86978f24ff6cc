/*
 * Names a figure type and creates another type from a name, throwing ClassNotFoundException when
 * the name is unknown.
 */
package com.cyteto.v20.figures;

public interface FigureType {

    public FigureType create( String name ) throws ClassNotFoundException;

    public String getName();

}
