package com.cyteto.v20.flyer2;

/**
 * Something went wrong reading or writing to the backend.
 */
public class BackendProblem extends RuntimeException {


    private static final long serialVersionUID = 9116780901869510863L;


    /**
     * Unchecked, so backend methods can declare it without forcing callers to catch it.
     */
    public BackendProblem(String message, Throwable cause) {
        super(message, cause);
    }

}
