package com.cyteto.v20.report.gauge;

import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;

/**
 * One level of a gauge: whether it is lit, and its color as an HTML color string.
 */
public class GaugeLevel {
    
    
    private boolean on;
    private String color;
    
    
    public GaugeLevel( boolean on, Color color ){
        this.on = on;
        this.color = HtmlUtils.format( color );
    }
    
    
    public boolean getOn(){
        return on;
    }
    
    
    public String getColor(){
        return color;
    }
    
}
