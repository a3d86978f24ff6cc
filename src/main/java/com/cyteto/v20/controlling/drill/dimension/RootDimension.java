/*
 * Single shared instance behind a private constructor, printed as "ROOT".
 */
package com.cyteto.v20.controlling.drill.dimension;

public class RootDimension {

    public static final RootDimension ROOT_DIMENSION = new RootDimension();

    private RootDimension() {
    }


    public String toString() {
        return "ROOT";
    }

}
