/*
 * Signals a rejected vote by passing a localizable reason up to BsmException.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizeableObject;

public class VoteInvalidException
    extends BsmException {

    private static final long serialVersionUID = 1L;

    
    public VoteInvalidException( LocalizeableObject reason ) {
        super( reason );
    }

}
