package com.cyteto.v20.flow;

/**
 * A named flow: its trigger opens the tap, whose items run through the linked filters to the
 * outlet.
 */
public class Flow {

    private String name;
    private Trigger trigger;


    public Flow( String name, Trigger trigger ) {
        this.name = name;
        this.trigger = trigger;
    }


    public String getName() {
        return name;
    }


    public Trigger getTrigger() {
        return trigger;
    }

}
