package com.cyteto.v20.watch;

import java.awt.Color;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A colored range of a watch scale, given by its start value; the normalized start is in percent
 * of the scale.
 */
public class WatchRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal startValue;

    private String startCaption;

    private BigDecimal startNormalized;

    private Color color;


    public BigDecimal getStartValue() {
        return startValue;
    }

    public void setStartValue( BigDecimal startValue ) {
        this.startValue = startValue;
    }

    public String getStartCaption() {
        return startCaption;
    }

    public void setStartCaption( String startCaption ) {
        this.startCaption = startCaption;
    }

    public BigDecimal getStartNormalized() {
        return startNormalized;
    }

    public void setStartNormalized( BigDecimal startNormalized ) {
        this.startNormalized = startNormalized;
    }

    public Color getColor() {
        return color;
    }

    public void setColor( Color color ) {
        this.color = color;
    }


    /**
     * Rounds the start value and the normalized start half up to the given number of decimal places.
     */
    void roundByDigits( int digits ) {
        startValue = WatchResult.round( startValue, digits );
        startNormalized = WatchResult.round( startNormalized, digits );
    }

}
