package com.cyteto.v20.background;

/**
 * An execution configures the execution mode for a task, i.e. at
 * the moment only the priority.
 */
public class Execution {

    /**
     * Defaults to STANDARD, the middle of the five levels.
     */
    public Priority priority = Priority.STANDARD;

}
