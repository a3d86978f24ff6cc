package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureType;

/**
 * The figure types that the server itself builds ids with (BasicIdManager.parse): "bsh" for script
 * figures and "java" for Java figures. Any other name is invalid; an application built on the
 * server registers its own FigureType instead.
 */
public class BuiltInFigureTypes extends BuiltInFigureName implements FigureType {

    public BuiltInFigureTypes() {
        super( null );
    }

    private BuiltInFigureTypes( String name ) {
        super( name );
    }

    @Override
    public FigureType create( String name ) throws ClassNotFoundException {
        if ( "bsh".equals( name ) || "java".equals( name ) ) {
            return new BuiltInFigureTypes( name );
        }
        throw new ClassNotFoundException( "Unknown figure type '" + name + "'" );
    }

}
