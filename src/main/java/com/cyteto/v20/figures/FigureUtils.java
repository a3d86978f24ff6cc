/*
 * Classifies figure names by their prefix. The tests are case-sensitive and throw on a null name.
 */
package com.cyteto.v20.figures;

public class FigureUtils {

    public static boolean isExpression( String figureName ) {

        // "expression:a+b" gives true here and false from isBsh and isJava; "Expression:a+b" gives
        // false.
        return figureName.startsWith( "expression:" );
    }

    public static boolean isBsh( String figureName ) {

        return figureName.startsWith( "bshclass:" );
    }

    public static boolean isJava( String figureName ) {

        return figureName.startsWith( "java:" );
    }

}
