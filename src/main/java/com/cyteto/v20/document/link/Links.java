/*
 * Static helpers that convert between standard links, which carry a primary key, and non-standard
 * links built from string keys, plus link comparison and list conversion. Conversion only happens
 * while SqlDatastore2 is active. It needs the Application to load the referenced document, whose
 * createDocumentLink or createNonStandardLink supplies the other form. An instance binds one
 * application and client id so it can serve as a NonStandardLinkReplacer. Missing documents
 * surface as DataNotFoundException from the single-link methods, and the list and comparison
 * helpers swallow them.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class Links implements NonStandardLinkReplacer {


	private Application application;
	private String clientId;


	public Links( Application application, String clientId ) {
		this.application = application;
		this.clientId = clientId;
	}


	public static String getKey( Application application, String clientId,
			DocumentLink link, int index ) throws DataNotFoundException {
		// Keys are read from the non-standard form, so a standard link triggers a document load
		// while conversion is active.
		DocumentLink nonstandard = getNonStandardLink( application, clientId, link );
		return nonstandard.getKey( index );
	}


	public static String getFirstKey( Application application, DocumentLink link )
			throws DataNotFoundException {
		return getKey( application, application.getClientId(), link, 0 );
	}


	public static DocumentLink getStandardLink( Application application, String clientId, DocumentLink nonStandardLink ) throws DataNotFoundException {

		// When inactive, every link comes back unchanged; when active, only non-standard links
		// cause a load.
		if ( SqlDatastore2.isActive() ) {

			if ( nonStandardLink.isStandardLink() ) {
				return nonStandardLink;
			}

		}
		else {
			return nonStandardLink;
		}

		Document document = application.load( clientId, nonStandardLink );

		return document.createDocumentLink();

	}


	public static DocumentLink getNonStandardLink( Application application, String clientId, DocumentLink standardLink ) throws DataNotFoundException {

		if ( SqlDatastore2.isActive() && standardLink.isStandardLink() ) {

			// Without an application the standard link comes back unchanged.
			if ( application != null ) {

				Document document = application.load( clientId, standardLink );

				return document.createNonStandardLink();

			}
			else {
				return standardLink;
			}

		}
		else {
			return standardLink;
		}

	}


	public static boolean containsLink( Application application, ValueList links, DocumentLink link ) {

		for ( Value value : J.iterable( links ) ) {

			DocumentLink entryLink = value.documentLinkValue();
			if ( Links.equalLinks( application, entryLink, link ) ) {
				return true;
			}

		}

		return false;

	}


	public static boolean equalLinks( Application application, DocumentLink link1, DocumentLink link2 ) {

		if ( J.isNull( link1 ) || J.isNull( link2 ) ) {
			return false;
		}

		// Two links of the same kind are compared directly, without any load.
		if ( link1.isStandardLink() == link2.isStandardLink() ) {
			return link1.equals( link2 );
		}

		// Datastore and type are checked first, so a mismatch returns false without loading a
		// document.
		if ( ! J.equal( link1.getDatastore(), link2.getDatastore() ) ) {
			return false;
		}

		if ( ! J.equal( link1.getDocumentType(), link2.getDocumentType() ) ) {
			return false;
		}

		// Whichever link is standard is converted, using the application's client id, or null when
		// there is no application; a missing document counts as not equal.
		if ( link1.isStandardLink() ) {
			try {
				link1 = getNonStandardLink( application, application != null ? application.getClientId() : null, link1 );
			}
			catch ( DataNotFoundException ex ) {
				return false;
			}
		}
		else {
			try {
				link2 = getNonStandardLink( application, application != null ? application.getClientId() : null, link2 );
			}
			catch ( DataNotFoundException ex ) {
				return false;
			}
		}

		return link1.equals( link2 );

	}


	public static boolean containsOneLink( Application application, ValueList collection1, ValueList collection2 ) {

		// Returns true as soon as any link of collection2 matches one in collection1.
		for ( Value value : J.iterable( collection2 ) ) {
			if ( containsLink( application, collection1, value.documentLinkValue() ) ) {
				return true;
			}
		}

		return false;

	}


	public static ValueList getStandardLinks( Application application, ValueList collection ) {

		// When inactive the same list comes back, not a copy.
		if ( ! SqlDatastore2.isActive() ) {
			return collection;
		}

		ValueList result = new ValueList();

		for ( Value value : collection ) {
			// type 8 is a document link value
			if ( value.getType() == Value.DOCUMENT_LINK ) {
				DocumentLink link = value.documentLinkValue();
				// Link values with a null link, or whose document is not found, are left out;
				// non-link values are copied as they are.
				if ( link != null ) {
					try {
						// Without an application, links are kept unconverted.
						if ( application != null ) {
							DocumentLink standardLink = getStandardLink(
									application,
									application.getClientId(),
									link );
							if ( standardLink != null ) {
								result.add( standardLink );
							}
						}
						else {
							result.add( link );
						}
					}
					catch ( DataNotFoundException ex2 ) {
					}
				}
			}
			else {
				result.add( value );
			}
		}

		return result;

	}


	public static boolean sql2() {
		return SqlDatastore2.isActive();
	}


	@Override
	public DocumentLink replace( DocumentLink nonStandardLink ) throws DataNotFoundException {
		// Uses the application and client id given to the constructor.
		return getStandardLink( application, clientId, nonStandardLink );
	}


	public static Value getNonStandardLink( Application application, String clientId, Value value ) {

		if ( value.isNull() ) {
			return value;
		}

		// A document that cannot be found leaves the original value in place.
		if ( value.getType() == Value.DOCUMENT_LINK ) {
			try {
				value = new Value( getNonStandardLink( application, clientId, value.documentLinkValue() ) );
			}
			catch ( DataNotFoundException ex ) {
			}
		}

		return value;

	}


	/*
	 * Converts a string to a value. If the string maps to a document link,
	 * the value becomes a link value. Otherwise, the value is just a string value.
	 */
	public static Value createValue( Object target ) {

		// Null input gives a Value of the STRING type.
		if ( target == null ) {
			return new Value( Value.STRING );
		}

		String text = J.trim( target.toString() );

		// Trimmed text that parses as a DocumentLink becomes a link value; anything else becomes a
		// string value of the trimmed text.
		try {
			DocumentLink link = new DocumentLink( text );
			return new Value( link );
		}
		catch ( MalformedDocumentLinkException ex ) {
			return new Value( text );
		}

	}


}
