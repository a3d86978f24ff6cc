package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Restlet;
import org.restlet.data.Reference;

/**
 * Abstract class for providing documentation
 *  of the Projectile Rest API
 * 
 *
 */
@SuppressWarnings("serial")
public class AbstractDoc extends Restlet {

	protected ModuleContainer moduleContainer;


	/**
	 * The html title
	 */
	private String title;

	/**
	 * Only look in those packages for classes
	 */
	private Collection< String > apiPackages;


	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param moduleContainer The module container
	 * @param title The html title
	 * @param apiPackages The API packages
	 */
	public AbstractDoc( final Context context, ModuleContainer moduleContainer, String title, Collection< String > apiPackages ) {

		super( context );

		this.moduleContainer = moduleContainer;

		this.title = title;

		this.apiPackages = apiPackages;

	}


	/**
	 * Starts a page whose head holds only the title, and opens its body.
	 */
	protected void startPage( Html html, String title ) {
		html.s( "html" ).s( "head" ).s( "title" ).text( title ).e( "title " ).cr().e( "head" ).s( "body" );
	}


	/**
	 * Creates the navigation links
	 * 
	 * @param html The html to which we attach the links
	 * @param request The request
	 * @param withUp Whether or not to add the "up" link
	 */
	protected void navigation( Html html, final Request request, boolean withUp ) {
		navigation( html, request, request.getResourceRef().getParentRef(), withUp );
	}


	/**
	 * Creates the navigation links
	 * 
	 * @param html The html to which we attach the links
	 * @param request The request
	 * @param ref The reference the "up" link points to
	 * @param withUp Whether or not to add the "up" link
	 */
	protected void navigation( Html html, final Request request, final Reference ref, boolean withUp ) {

		html.s( "p" );

		String sep = "";
		// When the up target is the root itself, a trailing slash is appended to the up link so it
		// points at the root directory rather than at its bare name.
		if( url( "" + ref ).equals( url( "" + request.getRootRef() ) ) ) {
			sep = "/";
		}

		// The home link is built relative to the root, one level above it, under wiki/rest.
		html.link( url( "" + request.getRootRef() ) + "/../wiki/rest", "[home]" );

		if( withUp ) {

			html.text( " " );

			String up = "" + ref;
			// A parent that ends in "/reference/" is cut back to what precedes "reference/", so
			// the up link skips that listing level.
			if( up.endsWith( "/reference/" ) ) {
				up = J.beforeFirst( up, "reference/" );
			}

			html.link( url( up ) + sep, "[up]" );

		}

		html.nbsp();
		html.text( title );

		html.e( "p" );

		html.empty( "hr" );

	}


	/**
	 * Connects url parts to form a valid URL
	 * 
	 * @param parts The url parts
	 * 
	 * @return The URL
	 */
	protected String url( String... parts ) {
		return Html.url( parts );
	}


	/**
	 * Checks if a class name belongs to one of the API packages
	 * 
	 * @param className The class name
	 * 
	 * @return Whether or not it's an API class
	 */
	protected boolean isApi( String className ) {
		// J.iterable is used rather than the collection directly; with no prefixes nothing matches
		// and every name is rejected.
		for( String prefix : J.iterable( apiPackages ) ) {
			// This is a plain prefix test, so a prefix also matches any package name that merely
			// begins with the same letters.
			if( className.startsWith( prefix ) ) {
				return true;
			}
		}
		return false;
	}

}
