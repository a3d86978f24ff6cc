package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

/**
 * A section with a heading. Level 1 is a chapter; a section of the same or a higher level
 * closes the open one.
 *
 */
public class Section extends NestedToken {

    private static final long serialVersionUID = 1L;

    private int level;
    private String number;
    private String heading;

    public Section ( int level, String number, String heading ) {
        this.level = level;
        this.number = number;
        this.heading = heading;
    }


    public int getLevel () {
        return level;
    }


    public String getNumber () {
        return number;
    }


    public String getHeading () {
        return heading;
    }


    @Override
    public String toString () {
        return "Section (" + level + ", " + heading + ")";
    }

}
