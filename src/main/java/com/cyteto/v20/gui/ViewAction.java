/*
 * Action run against a view; call init with the view before perform.
 */
package com.cyteto.v20.gui;

public abstract class ViewAction {
    
    protected View view;
    
    
    public void init( View view ) {
        this.view = view;
    }
    
    
    public abstract void perform();
    
}
