/*
 * Base templating exception whose four constructors pass an optional root cause and localized
 * message straight to BaseException; the velocity merge and template-not-found exceptions extend
 * it.
 */
package com.cyteto.v20.templating;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

/**
 * General templating exception.
 * 
 */
public class TemplatingException extends BaseException {

	private static final long serialVersionUID = 1L;

    public TemplatingException(){}
    public TemplatingException( LocalizedString localizedMessage ) {super( localizedMessage );}
    public TemplatingException( Throwable rootCause ) {super( rootCause );}
    public TemplatingException( Throwable rootCause, LocalizedString localizedMessage ) {super( rootCause, localizedMessage );}

}
