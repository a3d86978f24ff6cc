/*
 * Templating exception for a template that cannot be found; like its sibling exceptions, it only
 * forwards an optional root cause and localized message through four constructors to
 * TemplatingException.
 */
package com.cyteto.v20.templating.velocity.exception;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.templating.TemplatingException;

/**
 * Template file not found.
 * 
 */
public class TemplateNotFoundException extends TemplatingException {

	private static final long serialVersionUID = 1L;

    public TemplateNotFoundException(){}
    public TemplateNotFoundException( LocalizedString localizedMessage ) {super( localizedMessage );}
    public TemplateNotFoundException( Throwable rootCause ) {super( rootCause );}
    public TemplateNotFoundException( Throwable rootCause, LocalizedString localizedMessage ) {super( rootCause, localizedMessage );}

}
