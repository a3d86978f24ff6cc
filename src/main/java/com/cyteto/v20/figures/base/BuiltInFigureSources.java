package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.FigureSource;

/**
 * The figure source that the server itself builds ids with (BasicIdManager.parse): "figure", the
 * source of script and Java figures. Any other name is invalid; an application built on the server
 * registers its own FigureSource instead.
 */
public class BuiltInFigureSources implements FigureSource, ServerComponent {

    private String name;

    public BuiltInFigureSources() {
    }

    private BuiltInFigureSources( String name ) {
        this.name = name;
    }

    @Override
    public FigureSource create( String name ) throws ClassNotFoundException {
        if ( "figure".equals( name ) ) {
            return new BuiltInFigureSources( name );
        }
        throw new ClassNotFoundException( "Unknown figure source '" + name + "'" );
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof BuiltInFigureSources && J.equal( name, ( (BuiltInFigureSources) o ).name );
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void reload() {
    }

}
