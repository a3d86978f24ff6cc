/*
 * Builds the reference lists a document offers, and runs a search for every document that links to
 * it. getReferenceFinders reads the document's properties whose names start with "RI_" or "XI_".
 * An "RI_" value is a query name. An "XI_" value is a query name, or, when the property name
 * contains "Relation", a named query relation whose flat query is used. Each resolvable query
 * becomes a ReferenceFinder, and the finders are sorted by caption. findAllReferrers scans
 * templates for link fields that may point at the document's type, builds one query per field, and
 * merges the results the ACL permits into one collection document.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentReferenceKey;
import com.cyteto.v20.document.relation.NamedQueryRelation;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Referrers {


	public static List<ReferenceFinder> getReferenceFinders( Document document ) {

		// Check if we have "referenceIncoming" queries defined
		boolean loadRI = true;
		boolean loadXI = true;
		Application application = document.getApplication ();

		// We are building a sorted map first, then a list, so that we can add
		// the "ALL" referrers at the end of it if enabled.
		SortedMap<String, ReferenceFinder> sorted = new TreeMap<> ();

		// Properties are scanned in two passes, one per prefix. Both passes write into the same
		// map, so RI and XI finders end up mixed together in caption order.
		for ( String st : document.getProperties ().keySet () ) {

			if ( loadRI && st.startsWith ( "RI_" ) ) {

				final String queryName = document.getProperty ( st ).stringValue ();
				// The query is looked up by the application's client id and the property value; a
				// name that finds no query adds no finder.
				Query query = application.getQueryManager ().getQuery (
					document.getApplication ().getClientId (),
					queryName );

				if ( query != null ) {

					String icon = "new";
					String linkedType = "unknown";
					LocalizedString caption = Loc.query ( queryName );

					// Only a query over exactly one type yields a concrete linked type, a caption
					// from that type's name and that template's icon. Otherwise the caption is the
					// query's localized name, the icon stays "new" and the type stays "unknown",
					// and that type also goes into the access key.
					if ( query.getTypeCount () == 1 ) {

						linkedType = query.getType ();
						caption = Loc.name ( linkedType );
						DocumentTemplate linkedTemplate = application.getTemplate ( linkedType );
						if ( linkedTemplate != null ) {
							icon = linkedTemplate.getIcon ();
						}

					}

					// The key sorts by the displayed caption and appends the property name after
					// "\0", so equal captions don't overwrite each other. For example, two
					// properties both captioned "Customer" give "Customer\0RI_a" and
					// "Customer\0RI_b". Both sort before "Customers\0..." because "\0" is lower
					// than any letter.
					sorted.put (
						caption.toString ( application ) + "\0" + st,
						new ReferenceFinder (
							st,
							caption,
							icon,
							new DocumentReferenceKey ( document.getType (), linkedType ) ) );

				}

			}

		}

		for ( String st : document.getProperties ().keySet () ) {

			if ( loadXI && st.startsWith ( "XI_" ) ) {

				final String value = document.getProperty ( st ).stringValue ();
				String queryName = null;

				// An XI_ property whose name contains "Relation" is resolved through
				// RelationManager. queryName stays null unless the relation is a
				// NamedQueryRelation, and a null name yields no finder.
				if ( st.indexOf ( "Relation" ) > -1 ) {

					// Only named query relations are supported; their flat query is used.
					RelationManager rm = RelationManager.getInstance ();
					Relation relation = rm.get ( value );
					if ( relation == null ) {
						BSM.fatal ( "Relation '" + value + "' not found. Used in '" + document + "'" );
					}
					else if ( !( relation instanceof NamedQueryRelation ) ) {
						BSM.fatal ( "Relation of type " + relation.getClass () + " not supported as document reference" );
					}
					else {
						NamedQueryRelation nqr = (NamedQueryRelation) relation;
						queryName = nqr.getFlatQueryName ();
					}

				}
				else {
					queryName = value;
				}

				Query query = queryName != null ? application.getQueryManager ().getQuery (
					document.getApplication ().getClientId (),
					queryName ) : null;

				if ( query != null ) {
					String icon = "new";
					String linkedType = "unknown";
					// The fallback caption is localized from the raw property value, which for
					// relation properties is the relation name, not the flat query name.
					LocalizedString caption = Loc.query ( value );

					if ( query.getTypeCount () == 1 ) {

						linkedType = query.getType ();
						caption = Loc.name ( linkedType );
						DocumentTemplate linkedTemplate = application.getTemplate ( linkedType );
						if ( linkedTemplate != null ) {
							icon = linkedTemplate.getIcon ();
						}

					}

					sorted.put (
						caption.toString ( application ) + "\0" + st,
						new ReferenceFinder (
							st,
							caption,
							icon,
							new DocumentReferenceKey ( document.getType (), linkedType ) ) );
				}

			}

		}

		// The "ALL" finder is appended after the sorted entries, so it is always last. It is added
		// only when the system property bsm.gui.document.useAllReferrers converts to true; the
		// default is "false".
		List<ReferenceFinder> finders = new ArrayList<> ( sorted.values () );

		if ( Value.toBoolean ( System.getProperty ( "bsm.gui.document.useAllReferrers", "false" ) ) ) {
			finders.add ( new ReferenceFinder (
				"ALL",
				Loc.system ( "Find all" ),
				"find",
				new DocumentReferenceKey ( document.getType (), "all" ) ) );
		}

		return finders;

	}


	/**
	 * Read-only holder for one reference entry. It keeps the property name it came from (or
	 * "ALL"), a caption, an icon name, and the access key that pairs the document's type with the
	 * linked type.
	 */
	public static class ReferenceFinder {


		private LocalizedString caption;
		private String name;
		private AccessControlKey acl;
		private String icon;


		public ReferenceFinder( String name, LocalizedString caption, String icon, AccessControlKey acl ) {
			this.name = name;
			this.caption = caption;
			this.icon = icon;
			this.acl = acl;
		}


		public LocalizedString getCaption() {
			return caption;
		}


		public String getName() {
			return name;
		}


		public AccessControlKey getAcl() {
			return acl;
		}


		public String getIcon() {
			return icon;
		}

	}


	/**
	 * Searches every template of the document's datastore. A document without a datastore searches
	 * no templates and gets an empty collection.
	 */
	public static CollectionDocument findAllReferrers( Document document ) {
		Iterable<DocumentTemplate> templates = Collections.emptyList ();
		Datastore datastore = document.getDatastore ();
		if ( datastore != null ) {
			templates = Templates.getTemplates ( document.getApplication (), datastore.getName () );
		}
		return findAllReferrers ( document, templates );
	}


	/**
	 * Only check for references from the given template.
	 */
	public static CollectionDocument findAllReferrers( Document document, DocumentTemplate template ) {
		return findAllReferrers ( document, Collections.singleton ( template ) );
	}


	/**
	 * Only check for references from the given template.
	 */
	public static CollectionDocument findAllReferrers( Document document, String documentType ) {
		return findAllReferrers ( document, Collections.singleton ( document.getApplication ().getTemplate ( documentType ) ) );
	}


	/**
	 * Queries are collected first and run afterwards, in the order of their template's caption.
	 */
	public static CollectionDocument findAllReferrers( Document document, Iterable<DocumentTemplate> templates ) {

		Application application = document.getApplication ();
		AccessControlList acl = application.getAcl ();
		Datastore datastore = document.getDatastore ();
		DocumentLink referenceLink = new DocumentLink ( document );
		String documentType = document.getType ();

		SortedMap<CompoundComparable, Query> queries = new TreeMap<> ();

		for ( DocumentTemplate template : templates ) {

			// Templates of type "TimeTracking" are never searched.
			if ( template.getType ().equals ( "TimeTracking" ) )
				continue;

			for ( int i = 0; i < template.size (); ++i ) {
				// A field qualifies when it is a document link, or a collection whose default
				// element type is a document link (&& binds before ||). Its allowed type must also
				// be unset or equal this document's type. It must be persistent, unless the
				// datastore is not an SqlDatastore2. A null datastore admits no field.
				DocumentField field = template.getField ( i );
				// Single document links, or lists of document links
				if ( field.getType () == Value.DOCUMENT_LINK || field.getType () == Value.COLLECTION && field.getDefaultType () == Value.DOCUMENT_LINK ) {
					String allowedType = field.getAllowedDocumentType ();
					if ( datastore != null && (allowedType == null || allowedType.equals ( documentType ))
							&& (field.isPersistent () || !(datastore instanceof SqlDatastore2)) ) {
						// A field is skipped only when its ExcludeFindAllReferrers property is
						// present, not null and true.
						if ( field.getProperty ( "ExcludeFindAllReferrers" ) == null
								|| field.getProperty ( "ExcludeFindAllReferrers" ).isNull ()
								|| !field.getProperty ( "ExcludeFindAllReferrers" ).booleanValue () ) {
							Query query = Query.create ( true, template.getType () );
							query.setDatastore ( datastore.getName () );
							// A single link field is matched by equality; a link collection is
							// matched by containing the link as an element.
							if ( field.getType () == Value.DOCUMENT_LINK ) {
								query.add ( Query.exp ( field.getName (), "=", new Value ( referenceLink ) ) );
							}
							else {
								query.add ( Query.exp ( field.getName (), Comparator.Type.ContainsElement, new Value ( referenceLink ) ) );
							}

							// The key pairs the template caption with the current map size, which
							// serves as a running number. This keeps a separate query for several
							// fields of one template, or for templates sharing a caption, in
							// discovery order within that caption. For example, the third query
							// found gets number 2.
							queries.put (
								new SimpleCompoundComparable (
									application.getCaption ( "Document", template.getType () ),
									queries.size () ),
								query );
						}
					}
				}
			}

		}

		CollectionDocument response = new CollectionDocument ( application,
			application.getCaption ( "System", "All referrers for" ) + " " + document.getDisplayName ( true ),
			new ValueList (), true );
		for ( Query query : queries.values () ) {

			// Each query runs only when the ACL check passes for the key of this document's type
			// and the query's type. A query that throws is logged and skipped, so the remaining
			// referrers are still returned.
			if ( acl.enabledOrNull ( new DocumentReferenceKey ( document.getType (), query.getType () ), true ) ) {
				try {
					response.add ( application.perform ( query ), false, ValueList.DISCARD_DUPLICATE );
				}
				catch ( Throwable ex ) {
					application.log ( ex );
				}
			}

		}

		return response;

	}


}
