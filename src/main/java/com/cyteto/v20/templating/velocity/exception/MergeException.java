/*
 * Velocity templating engine error that adds nothing to TemplatingException; its four constructors
 * forward an optional root cause and localized message unchanged.
 */
package com.cyteto.v20.templating.velocity.exception;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.templating.TemplatingException;

/**
 * Templating engine error.
 * 
 */
public class MergeException extends TemplatingException {

	private static final long serialVersionUID = 1L;

    public MergeException(){}
    public MergeException( LocalizedString localizedMessage ) {super( localizedMessage );}
    public MergeException( Throwable rootCause ) {super( rootCause );}
    public MergeException( Throwable rootCause, LocalizedString localizedMessage ) {super( rootCause, localizedMessage );}

}
