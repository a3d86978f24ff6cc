/*
 * Template for mails: holds an envelope and builds a Mail from an Application and a
 * TemplateContext, failing with TemplatingException.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;

public interface MailTemplate {
	
	
	public MailEnvelope getEnvelope();
	public void setEnvelope( MailEnvelope envelope );
	
	public Mail createMail( Application application, TemplateContext context ) throws TemplatingException;
	
	}
