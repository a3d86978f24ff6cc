package com.cyteto.v20.figures.base;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.FigureType;

/**
 * The figure types of the plain server: it knows none, so every figure name is invalid. An
 * application built on it registers its own FigureType instead.
 */
public class NoFigureTypes implements FigureType, ServerComponent {

    @Override
    public FigureType create( String name ) throws ClassNotFoundException {
        throw new ClassNotFoundException( "Unknown figure type '" + name + "'" );
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void reload() {
    }

}
