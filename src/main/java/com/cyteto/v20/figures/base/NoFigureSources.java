package com.cyteto.v20.figures.base;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.FigureSource;

/**
 * The figure sources of the plain server: it knows none, so every figure name is invalid. An
 * application built on it registers its own FigureSource instead.
 */
public class NoFigureSources implements FigureSource, ServerComponent {

    @Override
    public FigureSource create( String name ) throws ClassNotFoundException {
        throw new ClassNotFoundException( "Unknown figure source '" + name + "'" );
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void reload() {
    }

}
