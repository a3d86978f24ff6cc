/*
 * Holds copied values as a ValueList and keeps, for each value, a context recording the document
 * and field it came from and the fields it was pasted into. Copying calls setSource, and pasting
 * calls addTarget and may call duplicate to paste a fresh copy of a linked document. Contexts that
 * still need attention are queued on a view with storeInView or checkBackLinks. showMessage then
 * turns them into bubble messages and empties the queue, and clear resets both the values and the
 * contexts.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Clipboard extends ValueList {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by Value, so lookups depend on Value equality; calling setSource again for an equal
	 * value replaces its context.
	 */
	private Map<Value, ClipboardContext> contexts;

	public Clipboard( Application application ) {
		super( application );
		contexts = new HashMap<Value, ClipboardContext>();
	}


	public ClipboardContext getContext( Value value ) {
		return contexts.get( value );
	}


	public void removeContext( Value value ) {
		contexts.remove( value );
	}


	public void setSource( ValueList values, Document source, String field ) {
		for( Value value : values ) {
			setSource( value, source, field );
		}
	}


	public void setSource( Value value, Document source, String field ) {
		contexts.put( value, new ClipboardContext( value, source, field ) );
	}


	/**
	 * Values with no recorded source are ignored.
	 */
	public void addTarget( Value value, Document target, String field ) {
		ClipboardContext context = getContext( value );
		if( context != null ) {
			context.addTarget( target, field );
		}
	}


	/**
	 * The target field's DuplicateDocuments property decides first; only when it is absent or
	 * false does the context's own rule apply. Whatever they give, nothing is duplicated unless
	 * the emergency flag is also set.
	 */
	public boolean needDuplicate( Value value, Document target, String field ) {
		boolean duplicateDocuments = false;
		Value property = target.getProperty( field, "DuplicateDocuments" );
		if( property != null ) {
			duplicateDocuments = property.booleanValue();
		} 

		ClipboardContext context = getContext( value );
		if( !duplicateDocuments ) {
			if( context != null ) {
				duplicateDocuments = context.needDuplicate();
			}
		}
		
		return EmergencyFlags.pasteDuplicatedDocuments && duplicateDocuments;
	}


	public Value duplicate( Value value, Application application, Document target, int index ) throws BsmException {
		Document original = application.load( value.documentLinkValue() );
		Value property = original.getProperty( "DefaultCopyToDuplicate" );
		boolean copyAll = property != null && property.booleanValue();
		// The BackLink property is read from the target's field at the given index.
		Value backLink = target.getProperty( index, "BackLink" );
		// The copy only notifies when there is no back link to fill in.
		boolean notify = backLink == null;
		Document copy = new Document( original, copyAll, notify );
		if( backLink != null ) {
			// A link-typed back-link field receives the single link to the target and then has its
			// auto numbers run; any other type is treated as a collection and the link is
			// appended.
			if( copy.getType( backLink.stringValue() ) == Value.DOCUMENT_LINK ) {
				copy.setValue( backLink.stringValue(), new DocumentLink( target ) );
				copy.autoNumbersAfterCreate( false );
			} else {
				copy.collectionValue( backLink.stringValue() ).add( new Value( new DocumentLink( target ) ) );
			}
		}

		View copyView = application.createDocumentView( copy );
		// Only a Gui5Application has a commit buffer; for other applications the view is created
		// but not queued.
		if( application instanceof Gui5Application ) {
			( (Gui5Application) application ).getCommitBuffer().put( copyView );
		}

		return new Value( copy );
	}


	public void storeInView( Value value, View view ) {
		ClipboardContext context = getContext( value );
		
		if( context != null ) {
			// The list builds up across calls until showMessage clears it.
			List<ClipboardContext> contexts = (List<ClipboardContext>) view.getData( "ClipboardContext" );
			if( contexts == null ) {
				contexts = new ArrayList<ClipboardContext>();
			}
			contexts.add( context );
			view.putData( "ClipboardContext", contexts );
		}
	}



	/**
	 * Queues the contexts whose source is this view's document and whose back link is still unset.
	 */
	public void checkBackLinks( View view ) {
		for( ClipboardContext context : contexts.values() ) {
			if( view.getDocument().equalKeys( context.getSourceDocument() ) && !context.isValid() ) {
				storeInView( context.getValue(), view );
			}
		}
	}


	public void showMessage( View view, Application application ) {
		@SuppressWarnings("unchecked")
		List<ClipboardContext> contexts = (List<ClipboardContext>) view.getData( "ClipboardContext" );
		if( contexts != null ) {
			for( ClipboardContext context : contexts ) {
				String value = application.getCaption( context.getValue().documentLinkValue() );
				Document targetDocument = view.getDocument();

				if( !context.isValid() ) {
					String backlink = context.getBackLink();
					Document document = context.getDocument();
					if( document != null && backlink != null ) {
						backlink = document.getCaption( backlink );
					}
					// With no back link set, the user is told which document the entry must be
					// linked to, using the field caption when the document loads.
					application.bubble( new LocalizedString( "Application", "Entry $0 has to be linked to $1", value, backlink ) );
				}

				// Per-field messages are only given when exactly one context is queued; with more,
				// a single count message follows below.
				if( context.isValid() && contexts.size() == 1 ) {
					if( !targetDocument.equalKeys( context.getSourceDocument() ) ) {
						for( String targetField : context.getTargets( targetDocument ) ) {
							LocalizedString message = null;
							String source = context.getSourceDocument().getDisplayName();
							// For string values, the text shown is the target field's localized
							// form of the value.
							if( context.getValue().getType() == Value.STRING ) {
								value = targetDocument.getLocalizedValue( targetField, context.getValue() );
							}

							if( needDuplicate( context.getValue(), targetDocument, targetField ) ) {
								message = new LocalizedString( "Application", "Entry $0 duplicated from $1", value, source );
							} else if( context.existsInSource() ) {
								message = new LocalizedString( "Application", "Entry $0 included from $1", value, source );
							} else {
								message = new LocalizedString( "Application", "Entry $0 cut out of $1", value, source );
							}

							application.bubble( message );
						}

						// The targets for this document are dropped so the same messages are not
						// shown again.
						context.removeTargets( targetDocument );
					}
				}
			}
			if( contexts.size() > 1 ) {
				application.bubble( new LocalizedString( "Application", "$0 Entries included", contexts.size() ) );
			}
			// Emptying the queue means the next paste starts a new list.
			view.putData( "ClipboardContext", null );
		}
	}


	public void clear() {
		super.clear();
		contexts.clear();
	}


}
