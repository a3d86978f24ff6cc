package com.cyteto.v20.watch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a watch: a value on a scale of colored ranges, with the value also normalized to
 * percent of the scale.
 */
public class WatchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String description;

    private BigDecimal value;

    private String valueCaption;

    private BigDecimal normalizedValue;

    private List<WatchRange> ranges = new ArrayList<>();


    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue( BigDecimal value ) {
        this.value = value;
    }

    public String getValueCaption() {
        return valueCaption;
    }

    public void setValueCaption( String valueCaption ) {
        this.valueCaption = valueCaption;
    }

    public BigDecimal getNormalizedValue() {
        return normalizedValue;
    }

    public void setNormalizedValue( BigDecimal normalizedValue ) {
        this.normalizedValue = normalizedValue;
    }

    /**
     * The live list of ranges, ordered by their start.
     */
    public List<WatchRange> getRanges() {
        return ranges;
    }


    /**
     * Rounds the value, the normalized value and the starts of all ranges half up to the given
     * number of decimal places.
     */
    public void roundByDigits( int digits ) {
        value = round( value, digits );
        normalizedValue = round( normalizedValue, digits );
        for( WatchRange range : ranges ) {
            range.roundByDigits( digits );
        }
    }


    static BigDecimal round( BigDecimal number, int digits ) {
        return number == null ? null : number.setScale( digits, RoundingMode.HALF_UP );
    }

}
