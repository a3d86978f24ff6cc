package com.cyteto.v20.gui;

/**
 * Points in a view's life cycle that listeners can react to.
 */
public enum ViewEvent {
    
    BeforeViewCreation,
    AfterViewCreation,
    AfterToolbarAction,
    BeforeReload, // before the entered values are stored in values
    AfterReload, // after the entered values have been stored in values
    OnInit, // is invoked during onInit()
    OnExit, // called, when a view is closed
    AfterTabChange, 
    BeforeRequest,
    BeforeShow, // before the view is shown on application.show()
    AfterShow  // after the view is shown
    
    
}
