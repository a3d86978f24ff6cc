/*
 * Keeps a fixed, ordered registry of reference topics, built once in a static initializer, and
 * serves as the base type of those topics. Subclasses set the protected name, override createPage
 * to write their page body, and may override showDefaultTitle to drop the heading. A lookup by
 * name walks the registry in registration order, and getReferences hands out topics in that same
 * order.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.rest.doc.ref.AccessControlReference;
import com.cyteto.v20.rest.doc.ref.AuthenticationReference;
import com.cyteto.v20.rest.doc.ref.CRUDLReference;
import com.cyteto.v20.rest.doc.ref.DataLocalizationReference;
import com.cyteto.v20.rest.doc.ref.DateTimeFormatReference;
import com.cyteto.v20.rest.doc.ref.ExtraFieldsReference;
import com.cyteto.v20.rest.doc.ref.FormatReference;
import com.cyteto.v20.rest.doc.ref.MetaDataReference;
import com.cyteto.v20.rest.doc.ref.StatusCodeReference;
import com.cyteto.v20.rest.doc.ref.XmlSchemaReference;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.html.Html;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.Request;

/**
 * Topic in the reference that are not directly tied to an entity.
 */
public class Reference {
	
	
	
	/**
	 * A static list shared by all callers, and getReferences returns this list itself, so a change
	 * made through it also changes later lookups.
	 */
	private static List<Reference> references = new ArrayList<>();
	
	
	
	static {
		try {
			references.add( new AccessControlReference() );
			references.add( new AuthenticationReference() );
			references.add( new CRUDLReference() );
			references.add( new DateTimeFormatReference() );
			references.add( new ExtraFieldsReference() );
			references.add( new FormatReference() );
			references.add( new DataLocalizationReference() );
			references.add( new MetaDataReference() );
			references.add( new StatusCodeReference() );
			references.add( new XmlSchemaReference() );
		} catch ( final Exception ex ) {
			// A failing topic constructor is rethrown from class initialization, which in Java
			// surfaces as ExceptionInInitializerError and leaves the Reference class unusable.
			throw new RuntimeException( ex );
		}
	}
	
	
	
	public static Collection<Reference> getReferences() {
		return references;
	}
	
	
	
	public static Reference getReference( final String referenceName, final boolean ignoreCase ) {
		for ( final Reference module : references ) {
			// The first topic whose name matches wins, and ignoreCase decides whether letter case
			// counts. With no match the method returns null.
			if ( StringUtils.equal( referenceName, module.getName(), true, true, ignoreCase ) ) {
				return module;
			}
		}
		return null;
	}
	
	
	
	protected String name;
	
	
	
	public String getName() {
		return name;
	}
	
	
	
	/**
	 * Writes nothing by default, so a topic that does not override it gets a page with only the
	 * title and the navigation.
	 */
	public void createPage( final Html html, final Request request ) {
	}
	

	
	/**
	 * Defaults to true, which makes ReferenceDoc write an h1 with the topic name before the
	 * topic's own body.
	 */
	public boolean showDefaultTitle() {
		return true;
	}

	
	
}
