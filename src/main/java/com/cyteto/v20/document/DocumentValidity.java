package com.cyteto.v20.document;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.NumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to represent and store the status of a document. The
 * validity (valid,warning,invalid) is kept per field and for the document.
 * Invalid fields have invalid values. Document has warnings and may
 * has values suspicious. If marked as invalid, the document is not savable.
 * 
 */
public class DocumentValidity implements DocumentValidityTypes, Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean markWarnedListItems = true;

	public final static byte STYLE_ALL = 0;
	public final static byte STYLE_MESSAGE_ONLY = 1;

	protected byte style = STYLE_ALL;

	protected Application application1;

	protected byte validity;
	protected String comment;

	// Map of fieldname and FieldValidity
	protected Map<String, FieldValidity> fields = new HashMap<String, FieldValidity>();
	
	// List of validity messages not bound to a field
	private List<FieldValidity> documentValidities = new ArrayList<FieldValidity>();

	private Document document;

	/**
	 * Creates a new DocumentValidity that represents valid
	 * 
	 */
	public DocumentValidity( final Document document ) {
		this.document = document;
		this.validity = VALID;
	}

	public DocumentValidity( final Document document, final byte style ) {
		this( document );
		this.style = style;
	}

	/**
	 * Creates a new DocumentValidity with a status code and a comment.
	 * 
	 */
	public DocumentValidity( final Document document, final byte validity,
			final String comment ) {
		this.document = document;
		this.validity = validity;
		this.comment = comment;
	}

	/**
	 * Combines two validities into a new one.
	 */
	public DocumentValidity( final DocumentValidity first,
			final DocumentValidity second ) {
		this.application1 = first.application1;
		this.validity = first.validity;
		// The combined level is the higher of the two, so VALID (0) and INVALID (2) give INVALID;
		// this relies on severity growing with the byte value.
		if( second.validity > validity ) {
			this.validity = second.validity;
		}
		this.style = first.style;
		this.document = first.document;
		this.documentValidities.addAll( first.documentValidities );
		this.documentValidities.addAll( second.documentValidities );
		this.comment = first.comment;
		if( second.comment != null ) {
			if( comment == null ) {
				this.comment = second.comment;
			} else {
				// Both comments are kept, joined by one space, first comment first.
				this.comment = comment + " " + second.comment;
			}
		}
		this.markWarnedListItems = first.markWarnedListItems;
		// On a field present in both, the second's FieldValidity replaces the first's rather than
		// being merged.
		for( final String field : first.fields.keySet() ) {
			fields.put( field, first.fields.get( field ) );
		}
		for( final String field : second.fields.keySet() ) {
			fields.put( field, second.fields.get( field ) );
		}
	}

	/**
	 * Read the overall validity of the document.
	 * 
	 * @see DocumentValidityTypes
	 */
	public byte getValidity() {
		return validity;
	}

	public String getComment( final String language ) {
		// The generated comment is stored in the comment field, so later calls return it unchanged
		// even after more invalidities are added or a different language is asked for.
		if( comment == null || comment.trim().length() == 0 ) {
			// No comment available, try to create one ...
			int invalids = 0;
			int warnings = 0;
			Iterator<FieldValidity> iterator = documentValidities.iterator();
			while( iterator.hasNext() ) {
				FieldValidity validity = iterator.next();
				if( validity.getValidity() == DocumentValidityTypes.WARNINGS ) {
					warnings++;
				}
				// Anything above WARNINGS counts as an error, including INVALID (2) and
				// NOT_STORABLE (99).
				if( validity.getValidity() > DocumentValidityTypes.WARNINGS ) {
					invalids++;
				}
			}
			Iterator<FieldValidity> fieldIterator = fields.values().iterator();
			while( fieldIterator.hasNext() ) {
				FieldValidity validity = fieldIterator.next();
				if( validity.getValidity() == DocumentValidityTypes.WARNINGS ) {
					warnings++;
				}
				if( validity.getValidity() > DocumentValidityTypes.WARNINGS ) {
					invalids++;
				}
			}

			// With no warnings or errors the comment stays null or blank as it was.
			if( invalids + warnings > 0 ) {
				if( document == null ) {
					// Example: 2 errors and 1 warning without a document give "Document has 2
					// errors and 1 warnings" in the requested language.
					comment = new LocalizedString("System",
						"Document has $0 errors and $1 warnings",
						NumberUtils.formatInt( invalids ),
						NumberUtils.formatInt( warnings )).toString( language );
				} else {
					comment = new LocalizedString("System",
					"Document $0 has $1 errors and $2 warnings",
					document.getDisplayName( true ),
					NumberUtils.formatInt( invalids ),
					NumberUtils.formatInt( warnings )).toString( language );
				}
			}
		}
		return comment;
	}

	/**
	 * Create a message log showing the display name of the invalid fields.
	 * 
	 */
	public MemoryLog createLog( final Document document ) {
		return createLog( document, true );
	}

	/**
	 * Create a message log showing the display name of the invalid fields.
	 * 
	 */
	public MemoryLog createLog( final Document document,
			final boolean showNumberOfEntries ) {
		return createLog( getTemplateForDocument( document ),
				document.getApplication(), showNumberOfEntries );
	}

	private DocumentTemplate getTemplateForDocument( final Document document ) {
		DocumentTemplate template = document.getTemplate();
		// Without a stored template one is built from the document itself, so callers always get a
		// template for a non-null document.
		if( template == null ) {
			String datastoreName = null;
			if( document.getDatastore() != null ) {
				datastoreName = document.getDatastore().getName();
			}
			template = new DocumentBasedTemplate( document, datastoreName,
					document.getDatastore() != null );
		}
		return template;
	}

	public String getCaption( final String fieldName ) {
		final DocumentTemplate template = getTemplateForDocument( document );
		final Application application = document.getApplication();
		String fieldCaption = null;
		if( template != null && template.hasValue( fieldName ) ) {
			fieldCaption = template.getField( fieldName ).getCaption().toString(
					application );
		} else {
			// Fields unknown to the template fall back to the application's generic "Document"
			// caption.
			fieldCaption = application.getCaption( "Document", fieldName );
		}
		return fieldCaption;
	}

	/**
	 * Log this document validity into the given log using actual field display
	 * names.
	 * 
	 * @param log
	 * @param document
	 */
	public void log( final Log log, final Document document ) {
		log( log, getTemplateForDocument( document ), document.getApplication() );
	}

	/**
	 * Create a log from the document validity using the display names of the
	 * containing fields.
	 */
	public MemoryLog createLog( final DocumentTemplate template,
			final Translator translator ) {
		return createLog( template, translator, true );
	}

	/**
	 * Create a log from the document validity using the display names of the
	 * containing fields.
	 */
	public MemoryLog createLog( final DocumentTemplate template,
			final Translator translator, final boolean showNumberOfEntries ) {
		final MemoryLog log = new MemoryLog();
		log( log, template, translator, showNumberOfEntries );
		return log;
	}

	/**
	 * Log this document validity into the given log using actual field display
	 * names.
	 * 
	 * @param log
	 * @param template
	 * @param translator
	 */
	public void log( final Log log, final DocumentTemplate template,
			final Translator translator ) {
		log( log, template, translator, true );
	}

	/**
	 * Log this document validity into the given log using actual field display
	 * names.
	 * 
	 * @param log
	 * @param template
	 * @param translator
	 * @param showNumberOfEntries
	 */
	public void log( final Log log, final DocumentTemplate template,
			final Translator translator, final boolean showNumberOfEntries ) {
		if( showNumberOfEntries ) {
			// A null translator falls back to the default language for the summary line.
			final String language = translator == null ? Language.DEFAULT_LANGUAGE
					: translator.getLanguage();
			final String comment = getComment( language );
			if( comment != null )
				log.log( LogLevel.INFO, new LocalizedString( null, comment ) );
		}

		// Log general validities from documentValidities
		Iterator<FieldValidity> iterator = documentValidities.iterator();
		while( iterator.hasNext() ) {
			FieldValidity fieldValidity = iterator.next();

			// Each entry is flattened so that messages added to the same field later are logged
			// separately, each with its own level and resolve actions.
			for( final FieldValidity sub : fieldValidity.flatten() ) {
				final LocalizeableChain message = sub.getLocalizedComment( false );
				final LogLevel type = LogLevel.fromValidity( sub.getValidity() );
				final LogMessage logMessage = new LogMessage( type, message );
				logMessage.addActions( sub.getResolveActions() );
				log.log( logMessage );
			}
		}

		// Log document field validities
		final Iterator<String> fieldIterator = fields.keySet().iterator();
		while( fieldIterator.hasNext() ) {
			final String field = fieldIterator.next();
			final FieldValidity fieldValidity = fields.get( field );

			for( final FieldValidity sub : fieldValidity.flatten() ) {
				final LogLevel type = LogLevel.fromValidity( sub.getValidity() );
				final LocalizeableChain message = sub.getLocalizedComment( false );
				// In STYLE_MESSAGE_ONLY the message is logged without the field caption.
				if( this.style == STYLE_ALL ) {
					String fieldCaption = null;
					if( template != null && template.hasValue( field ) ) {
						fieldCaption = template.getField( field ).getCaption().toString(
								translator );
					} else {
						// When the template is null or lacks the field, the translator must not be
						// null here.
						fieldCaption = translator.getCaption( "Document", field );
					}
					message.prepend( new LocalizedString( null, fieldCaption
							+ ": " ) );
				}
				final LogMessage logMessage = new LogMessage( type, message );
				logMessage.addActions( sub.getResolveActions() );
				log.log( logMessage );
			}
		}

	}

	/**
	 * Create a log from the document validity without a document template.
	 */
	public MemoryLog createLog( final Translator translator ) {
		final MemoryLog log = new MemoryLog();
		this.log( log, translator );
		return log;
	}

	/**
	 * Log this document validity into the given log without a document
	 * template.
	 * 
	 * @param log
	 * @param translator
	 */
	public void log( final Log log, final Translator translator ) {
		log( log, null, translator );
	}

	/**
	 * Get an Iterator of fieldnames of failed fields.
	 * 
	 */
	public Iterator<String> invalidFields() {
		// Returns every field with any recorded entry, warnings included, not only invalid ones.
		return fields.keySet().iterator();
	}

	/**
	 * Add an invalidity for the field denoted by the first parameter.
	 * 
	 */
	public void invalidateField( final String fieldname, final byte validity,
			final String comment ) {
		final FieldValidity fieldValidity = fields.get( fieldname );
		if( fieldValidity == null ) {
			fields.put( fieldname, new FieldValidity( validity, comment, style ) );
		} else {
			// Don't overwrite ...
			fieldValidity.add( new FieldValidity( validity, comment, style ) );
		}
		// The overall validity only ever rises; a lower level never downgrades it.
		if( validity > this.validity ) {
			this.validity = validity;
		}
	}

	/**
	 * Add an invalidity for the field denoted by the first parameter.
	 * 
	 */
	public void invalidateField( final String fieldname, final byte validity,
			final LocalizeableObject comment ) {
		invalidateField( fieldname, validity, comment, null );
	}

	/**
	 * Add an invalidity for the field denoted by the first parameter.
	 * 
	 */
	public void invalidateField( final String fieldname, final byte validity,
			final LocalizeableObject comment, final Action resolveAction ) {
		final FieldValidity fieldValidity = fields.get( fieldname );
		if( fieldValidity == null ) {
			fields.put( fieldname, new FieldValidity( validity, comment, style,
					resolveAction ) );
		} else {
			// Don't overwrite ...
			fieldValidity.add( new FieldValidity( validity, comment, style,
					resolveAction ) );
		}
		if( validity > this.validity ) {
			this.validity = validity;
		}
	}

	/**
	 * Mark a document.
	 * 
	 */
	public void invalidateDocument( final byte validity, LocalizeableObject comment ) {
		// Entries here are not counted by size() and are not merged by add().
		this.documentValidities.add( new FieldValidity( validity, comment, style ) );
		if( validity > this.validity ) {
			this.validity = validity;
		}
	}

	/**
	 * Get a fields validity state. If no such error occured, this method will
	 * return VALID.
	 * 
	 */
	public byte getValidity( final String fieldname ) {
		// A field that was never invalidated reports VALID.
		if( hasValidity( fieldname ) ) {
			return fields.get( fieldname ).getValidity();
		}
		return DocumentValidityTypes.VALID;
	}

	/**
	 * Get a fields validity comment as a String. If no such error occured, this
	 * method return null.
	 * 
	 */
	public String getComment( final String fieldname, final Language language ) {
		return getComment( fieldname, null, language );
	}

	/**
	 * Get a fields validity comment as a String. If no such error occured, this
	 * method return null.
	 * 
	 */
	public String getComment( final String fieldname, final String sep,
			final Language language ) {
		if( hasValidity( fieldname ) ) {
			final FieldValidity fieldValidity = fields.get( fieldname );
			// The language is passed as its string form; entries of the field are joined with sep.
			return fieldValidity.getLocalizedComment( true, sep ).toString(
					"" + language );
		}
		return null;
	}

	/**
	 * Check wether the field with the given name got an invalidity comment.
	 * 
	 */
	public boolean hasValidity( final String fieldname ) {
		return fields.containsKey( fieldname );
	}

	/**
	 * Add a DocumentValidity object into this object.
	 * 
	 */
	public void add( final DocumentValidity otherValidity ) {
		if( otherValidity != null ) {
			if( otherValidity.validity > this.validity ) {
				this.validity = otherValidity.validity;
			}
			// An existing comment is kept; the other's comment is used only when this one is null.
			if( this.comment == null ) {
				this.comment = otherValidity.comment;
			}
			// Unlike the combining constructor, document-level entries of the other validity are
			// not copied; fields present in both take the other's FieldValidity.
			if( otherValidity.fields != null ) {
				final Iterator<String> iterator = otherValidity.fields.keySet().iterator();
				while( iterator.hasNext() ) {
					final String fieldname = iterator.next();
					final FieldValidity fieldValidity = otherValidity.fields.get( fieldname );
					fields.put( fieldname, fieldValidity );
				}
			}
		}
	}

	/**
	 * Get the number of invalidities.
	 * 
	 */
	public int size() {
		// Counts fields only, not document-level entries.
		return fields.size();
	}

	public String toString() {
		return fields.toString();
	}

	public void setMarkWarnedListItems( final boolean warned ) {
		markWarnedListItems = warned;
	}

	public boolean markListItems() {
		if( size() == 0 )
			return false;
		// When warned items are marked, any recorded field is enough; otherwise at least one field
		// must be exactly INVALID.
		if( markWarnedListItems )
			return true;
		final Iterator<FieldValidity> i = fields.values().iterator();
		while( i.hasNext() ) {
			FieldValidity fieldValidity = i.next();
			if( fieldValidity.getValidity() == DocumentValidityTypes.INVALID ) {
				return true;
			}
		}
		return false;
	}

	public boolean isSaveable() {
		// INVALID and NOT_STORABLE, and any other value, make the document unsaveable.
		return this.validity == DocumentValidityTypes.VALID
				|| this.validity == DocumentValidityTypes.WARNINGS;
	}

	public List<FieldValidity> getDocumentValidities() {
		// The live list is returned, so changes by callers affect this object.
		return documentValidities;
	}

}
