/*
 * Wraps a datastore document of template "Mail" and maps each mail property onto a named field, so
 * every getter and setter reads or writes that document directly and the class keeps no copy of
 * its own. The body is stored in ten fields Text0 to Text9, filled from the pieces of
 * StringUtils.split(text, 250); when there are more than ten pieces, the whole stored-form text
 * also goes into a "fullmail.txt" attachment. A transient "Text" field, when present, is folded
 * into those fields during save and restored afterwards, and delete removes and restores it the
 * same way. Recipients are kept as persistent address values in internal, external and legacy
 * collections and are turned back into MailRecipient objects through one PersistentRecipient
 * component shared by all instances. Attachments are held outside the document by
 * AttachmentManager, keyed on this mail.
 */
package com.cyteto.v20.mail.mail2.persistency;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.sql.Recordset;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.AttachmentManager;
import com.cyteto.v20.mail.Definitions;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailId;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.base.AbstractMail;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mail stored as a document of template "Mail". The body text is split
 * over the fields Text0 to Text9.
 */
public class PersistentMail extends AbstractMail
implements MailId, Definitions, MailerFields {


	/**
	 * Backing document, set once by a constructor; every accessor goes through getDocument() to
	 * this object.
	 */
	private Document original;
	/**
	 * Static, so the component found by the first instance that asks is reused by every later
	 * instance, whatever application they belong to.
	 */
	private static PersistentRecipient persistentRecipient;


	/**
	 * Builds a new "Mail" document from another mail. To, CC and BCC recipients are all flattened
	 * into the internal and external collections, so this document does not keep which list a
	 * recipient came from. Each part goes through addPart, which appends its text to the body and
	 * stores its file, link or URL.
	 */
	public PersistentMail( Mail mail, Application application ) {
		super( application );
		original = application.createDocument( "Mail", "Mail" );
		setMailId( mail.getMailId() );
		setMailType( mail.getMailType() );
		setSender( mail.getEnvelope().getSender() );
		setCurrentOwner( mail.getCurrentOwner() );
		setScheduled( mail.getScheduled() );
		setFolder( mail.getFolder() );
		setSent( mail.getSent() );
		setRead( mail.getRead() );
		setTimestamp( mail.getTimestamp() );
		MailRecipient[] recipients = mail.getEnvelope().getRecipients();
		addRecipients( recipients );
		recipients = mail.getEnvelope().getCC();
		addRecipients( recipients );
		recipients = mail.getEnvelope().getBCC();
		addRecipients( recipients );
		setSubject( mail.getSubject() );
		MailPart[] mailParts = mail.getMailParts();
		for ( int i = 0; i < mailParts.length; i++ ) {
			MailPart mailPart = mailParts[i];
			addPart( mailPart );
		}
	}


	/**
	 * Sorts each recipient by isInternal into the internal or the external collection; duplicates
	 * are not filtered out.
	 */
	private void addRecipients( MailRecipient[] recipients ) {
		for ( int i = 0; i < recipients.length; i++ ) {
			MailRecipient recipient = recipients[i];
			if ( recipient.isInternal() ) {
				addInternalRecipient( recipient.getPersistentAddress() );
			} else {
				addExternalRecipient( recipient.getPersistentAddress() );
			}
		}
	}


	/**
	 * Wraps an existing document without touching any field, so the object reflects exactly what
	 * was loaded.
	 */
	public PersistentMail( Document document ) {
		super( document.getApplication() );
		original = document;
	}


	/**
	 * Creates an unsaved draft whose sender comes from MailUtils.getRecipient and whose owner is
	 * the current user. For TYPE_MAIL the signature is stored after two newlines, leaving empty
	 * lines above it for the body.
	 */
	public static PersistentMail createNew(
			Application application,
			byte type,
			String folder ) {
		PersistentMail mail = new PersistentMail(
				application.createDocument( "Mail", "Mail" ) );
		mail.setSender( MailUtils.getRecipient( application ) );
		mail.setMailId( SimpleMail.newId( application ) );
		mail.setMailType( type );
		mail.setFolder( folder );
		mail.setCurrentOwner( application.getUser() );

		// Add user signature
		if ( type == TYPE_MAIL ) {
			String text = MailUtils.createSignature( application );
			if ( text != null ) {
				mail.setText( "\n\n" + text );
			}
		}
		// Without this reset, the prefilled defaults would make the new document look edited by
		// the user.
		mail.setUntouched();

		return mail;
	}


	/**
	 * Clears both the unchanged and the untouched markers; create and save use it so that their
	 * own writes don't count as user changes.
	 */
	public void setUntouched() {
		this.getDocument().setUnchanged();
		this.getDocument().setUntouched();
	}


	public boolean getUntouched() {
		return this.getDocument().getUntouched();
	}


	@Override
	public void setCurrentOwner( User currentOwner ) {
		// A null owner is stored as an empty name. The client id changes only for a real owner;
		// otherwise the document keeps the client id it already had.
		getDocument().setValue( FIELD_CURRENT_OWNER, currentOwner == null ? "" : currentOwner.getName() );
		if ( currentOwner != null ) {
			getDocument().setClientId( currentOwner.getClientId() );
		}
	}


	@Override
	public void setMailId( String id ) {
		getDocument().setValue( FIELD_ID, id );
	}


	@Override
	public String getMailId() {
		return getDocument().stringValue( FIELD_ID );
	}


	/**
	 * Joins the non-null Text0..Text9 values in order, then converts them back from stored form.
	 * Whether Text0 is a Unicode column decides that conversion, the same check setText makes, so
	 * a text written by setText reads back through the matching conversion.
	 */
	public String getRawText() {
		Document document = getDocument();
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < 10; i++ ) {
			if ( !document.getValue( "Text" + i ).isNull() ) {
				text.append( document.stringValue( "Text" + i ) );
			}
		}
		boolean unicode = UnicodeColumns.isUnicode( document.getDatastore(), document.getTemplate(), "Text0" );
		return Recordset.prepareStringFromDB( text.toString(), getDocument().getDatastore(), EncodingManager
				.getInstance(), !unicode );
	}


	public String getDisplayText() {
		return MailUtils.prepareText( getRawText(), false );
	}


	/**
	 * Every Text field is first reset to an empty string Value, so no piece of a longer earlier
	 * body survives under a shorter new one. The text is converted to stored form before it is
	 * split, so the pieces are cut from the stored form. A null text leaves all ten fields empty.
	 */
	public void setText( String text ) {
		Document document = getDocument();
		boolean overflow = false;
		for ( int i = 0; i < 10; i++ ) {
			document.setValue( "Text" + i, new Value( Value.STRING ) );
		}
		if ( text != null ) {
			boolean unicode = UnicodeColumns.isUnicode( document.getDatastore(), document.getTemplate(), "Text0" );

			text = Recordset.prepareStringToDB( text, document.getDatastore(), false, EncodingManager.getInstance(),
					!unicode );

			String[] texts = StringUtils.split( text, 250 );

			for ( int i = 0; i < texts.length; i++ ) {
				// Index 10 would need a field Text10; from there on the pieces are not stored in
				// fields and the overflow attachment takes the full text instead.
				if ( i > 9 ) {
					overflow = true;
					break;
				}
				document.setValue( "Text" + i, texts[i] );
			}
		}
		// Text too long for the text fields: keep the full text as attachment
		if ( overflow ) {
			try {
				// At this point text holds the stored-form conversion, not the argument as passed
				// in.
				addAttachment( "fullmail.txt", new StringReader( text ) );
			} catch ( IOException ex ) {
				throw new IllegalStateException( "Could not store full mail text as attachment", ex );
			}
		}
	}


	/**
	 * When a "Text" field exists, it is pushed into Text0..Text9 and removed so the save does not
	 * see it, then re-added afterwards. A mail without a folder is saved into "DRAFTS".
	 * Attachments are made permanent even when the document save returns false, and an IOException
	 * from that step becomes a DatastoreException.
	 */
	public boolean save( boolean force )
	throws ApplicationException, DatastoreException {

		// Remove "Text" field while it is untransformed
		String bodyText = null;
		boolean enabled = false;
		boolean hasText = getDocument().hasValue( "Text" );
		if ( hasText ) {
			bodyText = getDocument().stringValue( "Text" );
			setText( bodyText );
			// The Enabled property must be read before removeValue, because it is lost together
			// with the field and has to be set again after the save.
			enabled = getDocument().isEnabled( getDocument().getIndex( "Text" ) );
			getDocument().removeValue( "Text" );
		}

		if ( getFolder() == null ) {
			setFolder( "DRAFTS" );
		}

		boolean saved = getDocument().save( force );

		// Reinstate "Text" field
		if ( hasText ) {
			getDocument().addValue( "Text", new Value( bodyText ), false );
			getDocument().setProperty( "Text", "Enabled", new Value( enabled ) );
			// Re-adding "Text" would otherwise leave the document looking modified right after the
			// save.
			getDocument().setState( Document.SAVED );
		}

		// Permanetize file attachments
		try {
			AttachmentManager.getInstance().permanent( this );
		} catch ( IOException ex ) {
			throw new DatastoreException( ex );
		}

		// Only a successful save clears the change markers, so a save that returns false leaves
		// the mail still counted as edited.
		if ( saved ) {
			setUntouched();
		}

		return saved;
	}


	/**
	 * Uses the same remove-and-restore step for "Text" as save. A DuplicateValueException on
	 * restore means the field is already there and is ignored. Attachments are deleted even when
	 * the document delete returns false.
	 */
	public boolean delete( String archiveName )
	throws AccessException, ApplicationException, DatastoreException {
		Value textValue = null;

		// First remove the text field, reinstate it after deleting
		if ( getDocument().hasValue( "Text" ) ) {
			textValue = getDocument().getValue( "Text" );
			getDocument().removeValue( "Text" );
		}

		boolean deleted = getDocument().delete( archiveName );

		if ( textValue != null ) {
			try {
				getDocument().addValue( "Text", textValue, false );
			} catch ( DuplicateValueException ex ) {
			}
			getDocument().setState( Document.SAVED );
		}

		AttachmentManager.getInstance().delete( this );

		return deleted;
	}


	//
	// Mail type
	//

	@Override
	public byte getMailType() {
		// The type is stored as an int and narrowed back to byte here.
		return (byte) getDocument().intValue( MailerFields.FIELD_TYPE );
	}


	public void setMailType( byte mailType ) {
		getDocument().setValue( MailerFields.FIELD_TYPE, mailType );
	}


	//
	// Get mail state
	//
	public byte getMailState() {
		// Precedence is sent before read: a mail that is not sent reports STATE_UNSENT even when
		// its read flag is set.
		if ( !getSent() ) {
			return STATE_UNSENT;
		}
		if ( !getRead() ) {
			return STATE_UNREAD;
		}
		return STATE_READ;
	}


	/**
	 * The directory service and access manager arguments are not used; this is checkRecipients
	 * with resolve set to true.
	 */
	public boolean resolveRecipients( String clientId, DirectoryService directoryService, AccessManager accessManager, Log log ) {
		return checkRecipients( clientId, log, true );
	}


	/**
	 * Gathers the chosen collections into a new ValueList; checkRecipients reads all three lists
	 * before it clears the recipient fields.
	 */
	private ValueList getAddresses( boolean internal, boolean external, boolean legacy ) {
		ValueList addresses = new ValueList();
		if ( internal ) {
			addresses.add(
					getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ),
					false );
		}
		if ( external ) {
			addresses.add(
					getDocument().collectionValue( FIELD_EXTERNAL_RECIPIENTS ),
					false );
		}
		if ( legacy ) {
			addresses.add(
					getDocument().collectionValue( FIELD_LEGACY_RECIPIENTS ),
					false );
		}
		return addresses;
	}


	public boolean checkRecipients( String clientId, Log log ) {
		return checkRecipients( clientId, log, false );
	}


	/**
	 * Unpersists every stored address; each one that cannot be resolved is logged as an error and
	 * makes the result false. With resolve, the fields are rebuilt: resolved recipients go back
	 * through addRecipient, which files them by isInternal, and unresolved ones return to their
	 * own collection. Example: a legacy address that resolves to an internal recipient ends up in
	 * InternalRecipients, so after resolving the legacy field is left empty.
	 */
	public boolean checkRecipients( String clientId, Log log, boolean resolve ) {

		boolean ok = true;

		ValueList internalAddresses = getAddresses( true, false, false );
		ValueList externalAddresses = getAddresses( false, true, false );
		ValueList legacyAddresses = getAddresses( false, false, true );

		if ( resolve ) {

			// Clear out all recipients
			clearRecipients();
		}

		// Go through all internal recipients
		for ( int r = 0; r < internalAddresses.size(); r++ ) {
			Value address = internalAddresses.get( r );
			// Internal and legacy addresses are resolved preferring internal mail, external
			// addresses without that preference.
			MailRecipient recipient = getPersistentRecipient().unpersist( clientId, application, address, true );
			if ( recipient == null ) {

				// Keep in normal (top-level) field
				if ( resolve ) {
					getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ).add( address );
				}
				log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Unknown recipient '$0'", "" + address ) );
				ok = false;
			} else {
				if ( resolve ) {
					addRecipient( recipient );
				}
			}
		}

		// Go through all external recipients
		for ( int r = 0; r < externalAddresses.size(); r++ ) {
			Value address = externalAddresses.get( r );
			MailRecipient recipient = getPersistentRecipient().unpersist( clientId, application, address, false );
			if ( recipient == null ) {

				// Keep in normal (top-level) field
				if ( resolve ) {
					getDocument().collectionValue( FIELD_EXTERNAL_RECIPIENTS ).add( address );
				}
				log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Unknown recipient '$0'", "" + address ) );
				ok = false;
			} else {
				if ( resolve ) {
					addRecipient( recipient );
				}
			}
		}
		// Go through all legacy recipients
		for ( int r = 0; r < legacyAddresses.size(); r++ ) {
			Value address = legacyAddresses.get( r );
			MailRecipient recipient = getPersistentRecipient().unpersist( clientId, application, address, true );
			if ( recipient == null ) {

				// Keep in normal (top-level) field
				if ( resolve ) {
					// An unresolved legacy address is kept in the internal collection rather than
					// the legacy one.
					getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ).add( address );
				}
				log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Unknown recipient '$0'", "" + address ) );
				ok = false;
			} else {
				if ( resolve ) {
					addRecipient( recipient );
				}
			}
		}

		return ok;
	}


	@Override
	public String getSubject() {
		return getDocument().stringValue( FIELD_SUBJECT );
	}


	@Override
	public void setSubject( String subject ) {
		// The subject is cleaned by MailUtils.cleanSubject before it is stored, so getSubject may
		// not return the exact argument.
		getDocument().setValue( FIELD_SUBJECT, MailUtils.cleanSubject( subject ) );
	}


	/**
	 * Document links and URLs share the References collection; getMailParts turns each entry back
	 * into one part.
	 */
	public void addReference( DocumentLink reference ) {
		getDocument().collectionValue( FIELD_REFERENCES ).add( new Value( reference ) );
	}


	public void addReference( Value url ) {
		getDocument().collectionValue( FIELD_REFERENCES ).add( url );
	}


	public ValueList getReferences() {
		return getDocument().collectionValue( FIELD_REFERENCES );
	}


	//
	// Manage attachments
	//

	public void addAttachment( File file ) throws IOException {
		AttachmentManager.getInstance().add( this, file );
	}


	public void addAttachment( String fileName, InputStream data ) throws IOException {
		AttachmentManager.getInstance().add( this, fileName, data );
	}


	public void addAttachment( String fileName, Reader data ) throws IOException {
		AttachmentManager.getInstance().add( this, fileName, data );
	}


	public List<File> getAttachments() {
		return AttachmentManager.getInstance().getAll( this );
	}


	/**
	 * The attachment is identified only by the file's name, not its path.
	 */
	public void removeAttachment( File file ) {
		AttachmentManager.getInstance().remove( this, file.getName() );
	}


	@Override
	public void setScheduled( DateTime scheduled ) {
		getDocument().setValue( FIELD_SCHEDULED, scheduled );
	}


	@Override
	public DateTime getScheduled() {
		return getDocument().dateTimeValue( FIELD_SCHEDULED );
	}


	@Override
	public boolean getSent() {
		return getDocument().booleanValue( FIELD_SENT );
	}


	@Override
	public void setSent( boolean sent ) {
		getDocument().setValue( FIELD_SENT, sent );
	}


	@Override
	public void setRead( boolean read ) {
		getDocument().setValue( FIELD_READ, read );
	}


	@Override
	public boolean getRead() {
		return getDocument().booleanValue( FIELD_READ );
	}


	@Override
	public void setFolder( String folder ) {
		getDocument().setValue( FIELD_FOLDER, folder );
	}


	@Override
	public String getFolder() {
		return getDocument().stringValue( FIELD_FOLDER );
	}


	@Override
	public void setTimestamp( DateTime timestamp ) {
		getDocument().setValue( FIELD_TIMESTAMP, timestamp );
	}


	@Override
	public DateTime getTimestamp() {
		return getDocument().dateTimeValue( FIELD_TIMESTAMP );
	}


	public void addInternalRecipient( Value recipient ) {
		getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ).add( recipient );
	}


	public void addExternalRecipient( Value recipient ) {
		getDocument().collectionValue( FIELD_EXTERNAL_RECIPIENTS ).add( recipient );
	}


	public void clearRecipientGroups() {
		getDocument().collectionValue( FIELD_RECIPIENT_GROUPS ).clear();
	}


	/**
	 * Recipient groups are left alone; clearRecipientGroups clears them separately.
	 */
	public void clearRecipients() {
		getDocument().collectionValue( FIELD_LEGACY_RECIPIENTS ).clear();
		getDocument().collectionValue( FIELD_EXTERNAL_RECIPIENTS ).clear();
		getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ).clear();
	}


	public void addRecipientGroup( String groupName ) {
		getDocument().collectionValue( FIELD_RECIPIENT_GROUPS ).add( new Value( groupName ) );
	}


	public ValueList getRecipientGroups() {
		return getDocument().collectionValue( FIELD_RECIPIENT_GROUPS );
	}


	public void addRecipient( MailRecipient recipient ) {
		if ( recipient.isInternal() ) {
			getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ).add( recipient.getPersistentAddress() );
		} else {
			getDocument().collectionValue( FIELD_EXTERNAL_RECIPIENTS ).add( recipient.getPersistentAddress() );
		}
	}


	/**
	 * Resolved against the document's client id, preferring internal mail; gives null when the
	 * stored sender cannot be resolved, as with the empty value setSender writes for a null
	 * sender.
	 */
	public MailRecipient getSender() {
		return getPersistentRecipient().unpersist( getDocument().getClientId(), application, getDocument().getValue(
				FIELD_SENDER ), true );
	}


	/**
	 * Looked up from the application on first use and cached in the static field.
	 */
	private PersistentRecipient getPersistentRecipient() {
		if ( persistentRecipient == null ) {
			persistentRecipient = application.getComponentOfType( PersistentRecipient.class );
		}
		return persistentRecipient;
	}


	/**
	 * A null sender or a null address is stored as an empty string Value, and the sender name then
	 * becomes empty. Otherwise the address is stored in string form, which PersistentRecipient
	 * later parses back into a document link or an e-mail address.
	 */
	public void setSender( MailRecipient sender ) {
		Value persistentAddress = sender != null ? sender.getPersistentAddress() : null;
		if ( persistentAddress == null || persistentAddress.isNull() ) {
			getDocument().setValue( FIELD_SENDER, new Value( Value.STRING ) );
		} else {
			getDocument().setValue( FIELD_SENDER, sender.getPersistentAddress().stringValue() );
		}
		if ( sender != null ) {
			setSenderName( sender.getCaption( application ) );
		} else {
			setSenderName( "" );
		}
	}


	/**
	 * Order is legacy, internal, then external. Addresses that cannot be resolved are dropped
	 * silently, unlike checkRecipients, which logs them.
	 */
	public List<MailRecipient> getRecipients() {
		List<MailRecipient> recipients = new ArrayList<MailRecipient>();
		getRecipients( getDocument().collectionValue( FIELD_LEGACY_RECIPIENTS ), recipients, true );
		getRecipients( getDocument().collectionValue( FIELD_INTERNAL_RECIPIENTS ), recipients, true );
		getRecipients( getDocument().collectionValue( FIELD_EXTERNAL_RECIPIENTS ), recipients, false );
		return recipients;
	}


	private void getRecipients( ValueList recipientCollection, List<MailRecipient> targetList, boolean preferInternalMail ) {
		Iterator<Value> i = recipientCollection.iterator();
		while ( i.hasNext() ) {
			Value address = i.next();
			MailRecipient recipient = getPersistentRecipient().unpersist( getDocument().getClientId(),
					application, address, preferInternalMail );
			if ( recipient != null ) {
				targetList.add( recipient );
			}
		}
	}


	public Document getDocument() {
		return original;
	}


	public byte getState() {
		return getDocument().getState();
	}


	public void setState( byte mailState ) {
		getDocument().setState( mailState );
	}


	/**
	 * The part's text is appended straight onto the current body, then the whole body is split
	 * again by setText. A failed attachment is only logged as a warning, so the rest of the part
	 * is still added.
	 */
	@Override
	public void addPart( MailPart mailPart ) {

		String partSep = "";	// Separator between different mail parts

		// Add optional text
		StringBuffer text = new StringBuffer();
		String partText = mailPart.getRawText();
		if ( partText != null ) {
			text.append( partSep + partText );
			partSep = "\n";
		}
		if ( text.length() > 0 ) {
			// Reads the whole body back and rewrites all Text fields, so each added part costs a
			// full decode and re-encode.
			setText( getRawText() + text.toString() );
		}

		// Add optional file attachment
		File file = mailPart.getFile();
		if ( file != null ) {
			try {
				addAttachment( file );
			} catch ( IOException ex ) {
				BsmLogger.logger.warn( application.getCaption( "System", "Error adding attachment " + file ), ex );
			}
		}

		// Add optional document link
		DocumentLink link = mailPart.getDocumentLink();
		if ( link != null ) {
			addReference( link );
		}

		// Add optional URI
		Value url = mailPart.getUrl();
		if ( url != null ) {
			addReference( url );
		}
	}


	@Override
	public User getCurrentOwner() {
		// Looks up the stored owner name within the document's client; an empty name stored for a
		// null owner resolves through the same lookup.
		return application.getAccessManager().getUserByName(
				getDocument().getClientId(), getDocument().stringValue( FIELD_CURRENT_OWNER ) );
	}


	/**
	 * All recipients are added as plain recipients, since the stored collections do not record CC
	 * or BCC.
	 */
	@Override
	public MailEnvelope getEnvelope() {
		MailEnvelope envelope = new SimpleMailEnvelope( getSender() );
		Iterator<MailRecipient> i = getRecipients().iterator();
		while ( i.hasNext() ) {
			envelope.addRecipient( i.next() );
		}
		return envelope;
	}


	/**
	 * The result always starts with one text part, even for an empty body, followed by one part
	 * per reference and then one per attachment.
	 */
	@Override
	public MailPart[] getMailParts() {
		List<MailPart> mailParts = new ArrayList<MailPart>();

		// Same order as adding, see addPart
		mailParts.add( new SimpleMailPart( getRawText() ) );

		Iterator<Value> i = getDocument().collectionValue( FIELD_REFERENCES ).iterator();
		while ( i.hasNext() ) {
			mailParts.add( new SimpleMailPart( i.next() ) );
		}

		// Add optional file attachment
		Iterator<File> attachmentIterator = getAttachments().iterator();
		while ( attachmentIterator.hasNext() ) {
			mailParts.add( new SimpleMailPart( attachmentIterator.next() ) );
		}

		return mailParts.toArray( new MailPart[mailParts.size()] );
	}


	@Override
	public void save()
	throws DatastoreException, ApplicationException {
		// A plain save always passes force = true.
		save( true );
	}


	/**
	 * Recipients are added to the ones already stored; nothing is cleared first.
	 */
	@Override
	public void setEnvelope( MailEnvelope envelope ) {
		setSender( envelope.getSender() );
		addRecipients( envelope.getRecipients() );
		addRecipients( envelope.getCC() );
		addRecipients( envelope.getBCC() );
	}


	public String getSenderName() {
		return getDocument().stringValue( FIELD_SENDER_NAME );
	}


	public void setSenderName( String senderName ) {
		getDocument().setValue( FIELD_SENDER_NAME, senderName );
	}


	public static PersistentMail load( Application application, MailReference reference ) {
		return load( application, reference.getId() );
	}


	/**
	 * Loads with access control switched off. Any exception, including a missing document, gives
	 * null, so callers cannot tell a missing mail from a failure.
	 */
	public static PersistentMail load( Application application, String mailId ) {
		DocumentLink link = MailReference.createLink( mailId );
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new PersistentMail( document );
		} catch ( Exception ex ) {
			return null;
		}
	}
}
