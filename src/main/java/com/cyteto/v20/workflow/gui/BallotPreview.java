package com.cyteto.v20.workflow.gui;

/**
 * Id and short description of an open ballot, as listed in the dock.
 */
public class BallotPreview {

    String id;

    String description;


    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

}
