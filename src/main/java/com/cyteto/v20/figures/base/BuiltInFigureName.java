package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * A built-in figure type or source, known by its name alone: two are equal when they are of the
 * same class and name. The registered component has no name; it creates the named ones.
 */
abstract class BuiltInFigureName implements ServerComponent {

    private String name;

    BuiltInFigureName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals( Object o ) {
        return o != null && o.getClass() == getClass() && J.equal( name, ( (BuiltInFigureName) o ).name );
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
