package com.cyteto.v20.gui;

/**
 * The action a view performs when return is pressed in one of its fields.
 */
public class OnReturnAction {

    private final String action;
    private final View view;


    public OnReturnAction( String action, View view ) {
        this.action = action;
        this.view = view;
    }


    public String getAction() {
        return action;
    }


    public View getView() {
        return view;
    }

}
