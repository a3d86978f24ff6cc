package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.FigureType;

/**
 * The figure types that the server itself builds ids with (BasicIdManager.parse): "bsh" for script
 * figures and "java" for Java figures. Any other name is invalid; an application built on the
 * server registers its own FigureType instead.
 */
public class BuiltInFigureTypes implements FigureType, ServerComponent {

    private String name;

    public BuiltInFigureTypes() {
    }

    private BuiltInFigureTypes( String name ) {
        this.name = name;
    }

    @Override
    public FigureType create( String name ) throws ClassNotFoundException {
        if ( "bsh".equals( name ) || "java".equals( name ) ) {
            return new BuiltInFigureTypes( name );
        }
        throw new ClassNotFoundException( "Unknown figure type '" + name + "'" );
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof BuiltInFigureTypes && J.equal( name, ( (BuiltInFigureTypes) o ).name );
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
