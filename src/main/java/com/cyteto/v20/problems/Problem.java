package com.cyteto.v20.problems;

/**
 * A problem found while loading configurations or scripts, registered under a dotted path and a
 * name that is unique within that path.
 */
public class Problem {

    private String path;

    private String name;

    private String message;

    private Throwable cause;


    public Problem( String path, String name, String message, Throwable cause ) {
        this.path = path;
        this.name = name;
        this.message = message;
        this.cause = cause;
    }


    public String getPath() {
        return path;
    }


    public String getName() {
        return name;
    }


    public String getMessage() {
        return message;
    }


    /**
     * The exception behind the problem, or null
     */
    public Throwable getCause() {
        return cause;
    }


    @Override
    public String toString() {
        return path + ": " + name + ": " + message;
    }

}
