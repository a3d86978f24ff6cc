package com.cyteto.v20.gui.gui5.protocol;

import java.util.List;

/**
 * One gauge of a watch element: a scale of coloured ranges, each starting at a normalized position
 * with a mark, and a needle at the current position.
 */
public class Watch {


    public String title;

    public String text;

    public Float currentPosition;

    public String currentMark;

    public List<String> colors;

    public List<String> marks;

    public List<Float> positions;



    public void setTitle( String title ) {
        this.title = title;
    }



    public void setText( String text ) {
        this.text = text;
    }



    public void setCurrentPosition( float currentPosition ) {
        this.currentPosition = currentPosition;
    }



    public void setCurrentMark( String currentMark ) {
        this.currentMark = currentMark;
    }



    public void setColors( List<String> colors ) {
        this.colors = colors;
    }



    public void setMarks( List<String> marks ) {
        this.marks = marks;
    }



    public void setPositions( List<Float> positions ) {
        this.positions = positions;
    }

}
