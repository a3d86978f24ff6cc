/*
 * Velocity context that also implements TemplateContext, so code typed against TemplateContext can
 * pass it to Velocity directly. Its four constructors forward to VelocityContext unchanged: empty,
 * backed by a given map, wrapping an inner context, or both.
 */
package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.TemplateContext;

import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Context for template typesetting and parsing.
 * 
 */
public class VelocityTemplateContext extends VelocityContext implements TemplateContext {


	private static final long serialVersionUID = 1L;


	public VelocityTemplateContext() {
		super();
	}


	public VelocityTemplateContext( Map context ) {
		super( context );
	}


	public VelocityTemplateContext( Context innerContext ) {
		super( innerContext );
	}


	public VelocityTemplateContext( Map context, Context innerContext ) {
		super( context, innerContext );
	}

}
