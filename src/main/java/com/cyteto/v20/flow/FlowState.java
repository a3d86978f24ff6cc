package com.cyteto.v20.flow;

import com.cyteto.v20.document.DocumentValidity;

/**
 * Outcome of a flow step, with an attached validity.
 */
public enum FlowState {

    SUCCESS, FAILURE;

    /**
     * Enum constants are singletons, so this validity is shared by every user of the constant.
     */
    private DocumentValidity validity;

    public void setValidity( DocumentValidity value ) {
        this.validity = value;
    }


    public DocumentValidity getValidity() {
        return validity;
    }

}
