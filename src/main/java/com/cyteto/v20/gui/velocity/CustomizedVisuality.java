/*
 * Exposes the colors of a VisualConfig as strings of the form "#" plus hex digits, for use as
 * color values in rendered markup. Every getter reads the config at call time, so nothing is
 * cached and later config changes show through.
 */
package com.cyteto.v20.gui.velocity;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;

import java.awt.Color;

public class CustomizedVisuality {
            
    /**
     * Source of every value returned below; set once by the constructor.
     */
    VisualConfig visualConfig;

    public CustomizedVisuality( VisualConfig visualConfig ) {
        this.visualConfig = visualConfig;
    }
    
    /**
     * Shared conversion for all color getters: Value.toHex supplies the digits and a leading "#"
     * is added.
     */
    private String color( Color c ){
        return "#" + Value.toHex( c );
    }
    
    public String getBackgroundColor(){
        return color( visualConfig.getBackgroundColor() );
    }

    public String getListHeaderColor() {
        return color( visualConfig.getListHeaderColor() );
    }

    public String getLinksColor() {
        return color( visualConfig.getLinksColor() );
    }

    public String getShaded1Color() {
        return color( visualConfig.getShaded1Color() );
    }

    public String getShaded2Color() {
        return color( visualConfig.getShaded2Color() );
    }

    public String getShaded3Color() {
        return color( visualConfig.getShaded3Color() );
    }

    public String getSeparatorLinesColor() {
        return color( visualConfig.getSeparatorLinesColor() );
    }

    public String getControlBorderColor() {
        return color( visualConfig.getControlBorderColor() );
    }

    public String getSelectedColor() {
        return color( visualConfig.getSelectedColor() );
    }
    
    public String getErrorColor(){
        return color( visualConfig.getErrorColor() );
    }
    
    public String getPageBackgroundColor(){
        return color( visualConfig.getPageBackgroundColor() );
    }
    
    public String getWindowsColor(){
        return color( visualConfig.getWindowsColor() );
    }

    public String getInactiveWindowsColor(){
        return color( visualConfig.getInactiveWindowsColor() );
    }
    
    /**
     * Unlike the other getters, this returns the config's string unchanged, with no "#" added.
     */
    public String getWindowTitleBackground(){
        return visualConfig.getWindowTitleBackground();
    }
    
    public String getTabsBackgroundColor(){
        return color( visualConfig.getTabsBackgroundColor() );
    }
          
}
