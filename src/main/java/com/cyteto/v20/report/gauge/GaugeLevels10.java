/*
 * Holds ten fixed level colors, each parsed from a hex string with Value.parseHex and cast to int
 * for the Color constructor. Gauge.create10Levels and the sample gauge pick colors by ordinal, so
 * the declared order decides which level gets which color.
 */
package com.cyteto.v20.report.gauge;

import com.cyteto.v20.document.Value;

import java.awt.Color;

public enum GaugeLevels10 {
    
    Level0( new Color( (int)Value.parseHex("#00b11e") ) ),
    Level1( new Color( (int)Value.parseHex("#0bdb00") ) ),
    Level2( new Color( (int)Value.parseHex("#0dff00") ) ),
    Level3( new Color( (int)Value.parseHex("#d6ff00") ) ),
    Level4( new Color( (int)Value.parseHex("#fff000") ) ),
    Level5( new Color( (int)Value.parseHex("#ffe400") ) ),
    Level6( new Color( (int)Value.parseHex("#ffda00") ) ),
    Level7( new Color( (int)Value.parseHex("#ffba00") ) ),
    Level8( new Color( (int)Value.parseHex("#ff7600") ) ),
    Level9( new Color( (int)Value.parseHex("#ff0000") ) );
    
    
    private Color color;
    
    
    private GaugeLevels10( Color color ){
        this.color = color;
    }
    
    
    public Color getColor(){
        return color;
    }
    
    
}
