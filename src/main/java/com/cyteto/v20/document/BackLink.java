/*
 * Models one reference from a field of a source document to a target document, together with the
 * field on the target that should point back. getBackLinks collects these from link and collection
 * fields that carry a BackLink property. getRemovedLinks and getAddedLinks compare two such lists
 * using equals. remove and add then clear or set the reverse reference on the target document and
 * save it, logging errors instead of throwing them.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.util.exception.CollectExceptions;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackLink {

	/**
	 * The source document, whose link is the value written into the target's back-link field.
	 */
	private DocumentLink document;
	private String linkField;
	private DocumentLink linkedDocument;
	/**
	 * Field on the linked document that holds the reverse reference; it may be a single link or a
	 * collection.
	 */
	private String backLinkField;

	public BackLink(
			DocumentLink document,
			String linkField,
			DocumentLink linkedDocument,
			String backLinkField ) {
		super();
		this.document = document;
		this.linkField = linkField;
		this.linkedDocument = linkedDocument;
		this.backLinkField = backLinkField;
	}

	/**
	 * Equality ignores document and backLinkField; only linkField and linkedDocument count, which
	 * is what the added/removed diffs below compare.
	 */
	@Override
	public boolean equals( Object o ) {
		if( !( o instanceof BackLink ) ) return false;
		BackLink other = (BackLink)o;
		return linkField.equals( other.linkField )
				&& linkedDocument.equals( other.linkedDocument );
	}

	@Override
	public String toString() {
		return document + " \"" + linkField + "\" -> " + linkedDocument + " ("
				+ "\"" + backLinkField + "\")";
	}

	public String toString( Application application ) {
		// Uses captions instead of raw links, so application must not be null.
		return application.getCaption( document ) + " \"" + linkField
				+ "\" <=back= "
				+ application.getCaption( linkedDocument ) + " ("
				+ "\"" + backLinkField + "\")";
	}

	public static String toString( List<BackLink> backLinks ) {
		return backLinks.toString();
	}

	/**
	 * Removes this link on the linked document.
	 */
	public void remove( Application application ) {
		// Gathers the exceptions that save reports so they are logged after the try, alongside any
		// exception thrown inside it.
		CollectExceptions exceptions = new CollectExceptions();
		try {
			Value thisLinkValue = Value.create( document );
			// Access control is switched off on the link before the target is loaded through it.
			linkedDocument.setAccessControl( false );
			Document targetDocument = null;
			try {
				// A missing target is treated as having nothing to remove, so this exception is
				// dropped.
				targetDocument = application.getDocument( linkedDocument, true );
			} catch( DataNotFoundException e ) {

			}
			if ( targetDocument != null ) {
				targetDocument.setNotifyOn( false );
				// Key fields are never changed by back-link maintenance.
				if( targetDocument.isKey( backLinkField ) ) {
					return;
				}
				Value value = targetDocument.getValue( backLinkField );
				if ( !value.isNull() ) {
					// type 8: document link, type 7: collection
					if ( value.getType() == Value.DOCUMENT_LINK
							&& value.equals( thisLinkValue ) ) {
						// The field is cleared only when it points at this source document; a link
						// to some other document is left as it is.
						targetDocument.setValue( backLinkField,
								Value.create( Value.DOCUMENT_LINK ) );
						targetDocument.save( true, true, UpdateHints.CHANGED_ONLY, exceptions );
					} else if ( value.getType() == Value.COLLECTION ) {
						ValueList collection = value.collectionValue();
						if ( collection.contains( thisLinkValue ) ) {
							// Removes the entry at the index that find returns for this link.
							collection.remove( collection.find( thisLinkValue ) );
							targetDocument.save( true, true, UpdateHints.CHANGED_ONLY, exceptions );
						}
					}
				}
			}
		} catch (Exception ex) {
			log( application, ex, "Error while removing back link '" + this + "'" );
		}
		for ( Throwable ex : exceptions.getExceptions() ) {
			log( application, ex, "Error while removing back link '" + this + "'" );
		}
	}

	/**
	 * Set this link on the linked document.
	 */
	public void add( Application application, boolean forceSave,
			Datastore datastore ) {
		CollectExceptions exceptions = new CollectExceptions();
		try {
			Value thisLinkValue = Value.create( document );
			linkedDocument.setAccessControl( false );
			// Unlike remove, a missing target is not caught here; it reaches the outer catch and
			// is logged.
			Document targetDocument = application.getDocument( linkedDocument,
					true );
			targetDocument.setNotifyOn( false );
			if( targetDocument.isKey( backLinkField ) ) {
				return;
			}

			Value value = targetDocument.getValue( backLinkField );
			// Marking the value changed makes the check below write the link even when it already
			// equals this document's link.
			if( DataViewServiceImpl.isGloballyActive() 
					&& DataViewServiceImpl.MIGRATION 
					&& targetDocument.getType().equals( "Job" )
					&& backLinkField.equals( "Process" ) ) {
			    // during migration, force the Job's Process link to be written again
			    value.setChanged();
			}
			// type 8: document link, type 7: collection
			if ( value.getType() == Value.DOCUMENT_LINK
					&& ( !value.equals( thisLinkValue )
					|| value.hasChanged() ) ) {
				// Written when the field points elsewhere or is marked changed; with a datastore
				// the update goes straight to it, otherwise save collects its errors.
				targetDocument.setValue( backLinkField, thisLinkValue );
				if ( datastore != null )
					datastore.update( targetDocument, UpdateHints.CHANGED_ONLY );
				else
					targetDocument.save( true, true, UpdateHints.CHANGED_ONLY, exceptions );
			}else if ( value.getType() == Value.COLLECTION ) {
				ValueList collection = value.collectionValue();
				boolean containsAlready = collection.contains( thisLinkValue );
				// Example: link already present and forceSave true, so nothing is added but the
				// value is marked changed so the CHANGED_ONLY update writes it; link absent, so it
				// is added and saved; present without forceSave, so nothing happens.
				if ( (forceSave || !containsAlready)) {
				    if ( !containsAlready ) {
	                    collection.add( thisLinkValue );
	                }
	                if ( forceSave )
	                    value.setChanged();
					if ( datastore != null )
						datastore.update( targetDocument, UpdateHints.CHANGED_ONLY );
					else
						targetDocument.save( true, true, UpdateHints.CHANGED_ONLY, exceptions );
				}
			}
		} catch (Exception ex) {
			log( application, ex, "Error while adding back link '" + this + "'" );
		}
		for ( Throwable ex : exceptions.getExceptions() ) {
			log( application, ex, "Error while adding back link '" + this + "'" );
		}
	}

	private void log( Application application, Throwable ex,
			String message ) {
		// Logs a one-line summary with the root cause first, then the full exception with the
		// message.
		application.log( message
				+ " (Back link was correctly saved) Root cause: "
				+ ExceptionUtils.findRootCause( ex ) );
		application.log( ex, message );
	}

	/**
	 * Find back-links
	 */

	public static List<BackLink> getBackLinks( Document document ) {
		// Every entry gets the same source link; null link values and collection entries that are
		// null or not links are skipped.
		List<BackLink> result = new ArrayList<>();
		DocumentLink documentLink = new DocumentLink(document);
		for (int i = 0; i < document.size(); i++) {
			byte type = document.getType( i );
			// type 8: document link, type 7: collection
			if (type == Value.DOCUMENT_LINK || type == Value.COLLECTION) {
				Value backLinkProperty = document.getProperty( i, "BackLink" );
				if (backLinkProperty != null) {
					Value value = document.getValue( i );
					if ( value == null || value.isNull() )
						continue;
					String backLinkField = backLinkProperty.stringValue();
					if ( type == Value.DOCUMENT_LINK ) {
						result.add( new BackLink( documentLink, document.getName( i ),
								value.documentLinkValue(), backLinkField ) );
					} else if ( type == Value.COLLECTION ) {
						ValueList collection = value.collectionValue();
						for ( int c = 0; c < collection.size(); c++ ) {
							Value currentValue = collection.get( c );
							if ( currentValue.getType() != Value.DOCUMENT_LINK
									|| currentValue.isNull() )
								continue;
							result.add( new BackLink( documentLink,
									document.getName( i ),
									currentValue.documentLinkValue(), backLinkField ) );
						}
					}
				}
			}
		}
		return result;
	}

	public static List<BackLink> getRemovedLinks( List<BackLink> oldLinks,
			List<BackLink> newLinks ) {
	    // The shortcuts return the caller's own list, not a copy. Example: old [A->X, A->Y] and
	    // new [A->Y] give [A->X].
	    if ( oldLinks.isEmpty() )
	        return Collections.emptyList();
	    else if ( newLinks.isEmpty() )
	        return oldLinks;
		List<BackLink> result = new ArrayList<>();
		for( BackLink oldLink : oldLinks ) {
			boolean stillThere = false;
			for( BackLink newLink : newLinks ) {
				if( newLink.equals( oldLink ) ) {
					stillThere = true;
					break;
				}
			}
			if( !stillThere ) {
				result.add( oldLink );
			}
		}
		return result;

	}

	public static List<BackLink> getAddedLinks( List<BackLink> oldLinks,
			List<BackLink> newLinks ) {
	    // When oldLinks is empty, the newLinks list itself is returned, so changes to the result
	    // also change the caller's list.
	    if ( oldLinks.isEmpty() )
	        return newLinks;
	    else if ( newLinks.isEmpty() )
	        return Collections.emptyList();
		List<BackLink> result = new ArrayList<>();
		for( BackLink newLink : newLinks ) {
			boolean wasThere = false;
			for( BackLink oldLink : oldLinks ) {
				if( oldLink.equals( newLink ) ) {
					wasThere = true;
					break;
				}
			}
			if( !wasThere ) {
				result.add( newLink );
			}
		}
		return result;

	}

	public String getLinkField() {
		return linkField;
	}

	public String getBackLinkField() {
		return backLinkField;
	}

}
