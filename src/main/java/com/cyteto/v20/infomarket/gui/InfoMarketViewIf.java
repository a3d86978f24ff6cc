package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Interface to externally access functionality of InfoMarketView.
 */
public interface InfoMarketViewIf {
    
    /**
     * Lets other code send this view back to its start state.
     */
    public void goHome(ActionEvent actionEvent, View view) throws Exception;
    
}
