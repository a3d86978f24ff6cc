/*
 * Holds five fixed level colors, parsed from hex strings in the same way. The sample gauge walks
 * values() in declared order, so level i takes the i-th color.
 */
package com.cyteto.v20.report.gauge;

import com.cyteto.v20.document.Value;

import java.awt.Color;

public enum GaugeLevels5 {
    
    Level0( new Color( (int)Value.parseHex("#00b11e") ) ),
    Level1( new Color( (int)Value.parseHex("#0dff00") ) ),
    Level2( new Color( (int)Value.parseHex("#fff000") ) ),
    Level3( new Color( (int)Value.parseHex("#ffba00") ) ),
    Level4( new Color( (int)Value.parseHex("#ff0000") ) );
    
    
    private Color color;
    
    
    private GaugeLevels5( Color color ){
        this.color = color;
    }
    
    
    public Color getColor(){
        return color;
    }
    
}
