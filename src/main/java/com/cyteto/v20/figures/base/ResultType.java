package com.cyteto.v20.figures.base;

public enum ResultType {

    
    /** Value is correct. */
    Valid,
    
    
    /** Value has been determined according to the current defintion, but the
     * definition has changed since.
     * The result should be recalculated. */
    Outdated,
    
    
    /** Calculating value was not possible because of an error. */
    Error,
    
    /** No figure could be created for the requested figure. */
    InvalidFigureName;
    
    
    public boolean isValid() {
        return this == Valid;
    }
    
    /**
     * An unknown figure name counts as an error too; Outdated is neither valid nor error.
     */
    public boolean isError() {
        return this == Error || this == InvalidFigureName;
    }
    
    
}
