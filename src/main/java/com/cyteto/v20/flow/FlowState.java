package com.cyteto.v20.flow;

import com.cyteto.v20.document.DocumentValidity;

/**
 * Outcome of a flow step, with an attached validity.
 */
public enum FlowState {

    SUCCESS, FAILURE;

    /**
     * Enum constants are singletons, so the validity is kept per thread: a step that runs at the
     * same time as another reads the validity it set itself.
     */
    private final ThreadLocal<DocumentValidity> validity = new ThreadLocal<DocumentValidity>();

    public void setValidity( DocumentValidity value ) {
        this.validity.set( value );
    }


    public DocumentValidity getValidity() {
        return validity.get();
    }

}
