package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureSource;

/**
 * The figure source that the server itself builds ids with (BasicIdManager.parse): "figure", the
 * source of script and Java figures. Any other name is invalid; an application built on the server
 * registers its own FigureSource instead.
 */
public class BuiltInFigureSources extends BuiltInFigureName implements FigureSource {

    public BuiltInFigureSources() {
        super( null );
    }

    private BuiltInFigureSources( String name ) {
        super( name );
    }

    @Override
    public FigureSource create( String name ) throws ClassNotFoundException {
        if ( "figure".equals( name ) ) {
            return new BuiltInFigureSources( name );
        }
        throw new ClassNotFoundException( "Unknown figure source '" + name + "'" );
    }

}
