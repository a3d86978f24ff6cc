/*
 * Holds an optional maximum age and an optional age mode for figures. A constructor given only a
 * mode leaves maxAge at Double.MAX_VALUE, and one given only an age leaves ageMode null. toString
 * prints both, so new FigureAgeDefinition(24) gives "null 24.0".
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.figures.constants.FigureAgeMode;

public class FigureAgeDefinition {

    private double maxAge = Double.MAX_VALUE;
    private FigureAgeMode ageMode = null;


    public FigureAgeDefinition( double maxAge ) {

        this.maxAge = maxAge;
    }

    public FigureAgeDefinition( FigureAgeMode ageMode ) {

        this.ageMode = ageMode;
    }


    public FigureAgeDefinition( double maxAge, FigureAgeMode ageMode ) {

        this.maxAge = maxAge;
        this.ageMode = ageMode;
    }


    public double getMaxAge() {

        return maxAge;
    }


    public FigureAgeMode getAgeMode() {

        return ageMode;
    }


    public String toString() {

        return "" + ageMode + " " + maxAge;
    }

}
