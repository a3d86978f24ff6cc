package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessInfo;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.NoDatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.groovy.GDocument;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.event.sender.ChangeValueEvent;
import com.cyteto.v20.event.sender.ChangeValueEventManager;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.exception.ExceptionHandler;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.time.PureDate;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * A Document is a set of zero or more fields of different type. It is bound to a
 * Datastore to do load, insert, update and delete operations. Each field may have
 * a set of properties that are key-value pairs of arbitrary types.
 * <p>
 * Furthermore, a field can be marked as a Key field being part of the primary
 * key of the document. Key fields cannot be changed because they form the
 * primary key. In order to do that, the Document must be deleted and created
 * again.
 * </p>
 */
public class Document implements Access, DataItem, ConditionContext, Serializable {


	private static final long serialVersionUID = 1L;


	/** Indicates that a document has been newly created but not yet saved in a datastore. */
	public static final byte NEW = 0;

	/** Indicates that a document is existing in the datastore and was not changed after the last save/load operation. */
	public static final byte SAVED = 1;

	/** Indicates that a document is existing in the datastore and was changed after the last save/load operation. */
	public static final byte CHANGED = 2;

	public static final String TYPE_UNDEFINED = "undefined";

	/** Indicates that a document is only partially loaded i.e. only early load fields have values. */
	public static final byte EARLY_LOADED = 0;

	/** Indicates that a document is fully loaded i.e. all fields are visible. */
	public static final byte FULLY_LOADED = 1;

	public static final String STATE_FIELD_NAME = "StateField";

	public static final String CREATED_FIELD_NAME = "Created";

	public static final String LAST_MODIFIED_FIELD_NAME = "LastModified";

	public static final String TIMESTAMP_FIELD_NAME = "Timestamp";

	public static final String CREATED_BY_FIELD_NAME = "CreatedBy";

	public static final String LAST_MODIFIED_BY_FIELD_NAME = "LastModifiedBy";


	private static Logger logger = Logger.getLogger("bsm");



	private static String trackChangeType;

	private static String trackChangeField;


	protected transient Application application;

	private DocumentData data;

	/** The type of the document which is used to categorize similar documents and for the document template. */
	private String type;

	/** If null, this document is not associated with a Datastore and the document is not persistent. */
	private String datastoreName;

	/** Iff true, then each change triggers the change notification */
	private boolean notify = true;

	/** Presence of validity notice tells, which message should be displayed */
	private DocumentValidity validity;

	/** use method 'getAccess()' instead! -1 means not yet calculated */
	private byte currentAccess = -1;


	private AccessInfo currentAccessInfo;

	private List<String> notificationBuffer;

	private boolean validating = false;

	/** cached count of early load fields, -1 if not yet calculated */
	private int earlyLoadCount = -1;

	private Document documentBeforeUpdate;

	private ChangeState changeState = ChangeState.New;

	private Map<String, Value> wrongTypedValues;

	private Long primaryKey;

	private DocumentLink oldLink;





	/**
	 * Create a new Document instance. Furthermore, set the application
	 * and clientId. If no application is passed, then you have to call
	 * <code>link()</code> before this document can be saved.
	 */
	public Document( Application application ) {
		// Without an application the client id defaults to "0".
		this(
				false,
				null,
				null,
				( ( application == null ? "0" : application.getClientAccess().getClientId() ) ) );
		setApplication( application );
	}

	/**
	 * creates an exact duplicate of another document instance with all its
	 * fields and properties.
	 *
	 * @param original
	 */
	public Document( Document original ) {
		this( original, true, true );
	}

	/**
	 * creates a copy of another document instance.
	 * Access rights are cloned, too.
	 *
	 * @param original the original document
	 * @param copyAllValues if false, then not all field values are copied
	 * @param notify if true, afterCreate is evaluated
	 */
	public Document( Document original, boolean copyAllValues, boolean notify ) {
		// The clone starts as New even though cloneFrom copies the original's state. A copy is a
		// new document until it is saved.
		cloneFrom( original, copyAllValues, notify );
		setChangeState( ChangeState.New );
		if (notify) {
			Value afterCreate = getProperty("AfterCreate");
			if (afterCreate != null) {
				try {
					application.performDocumentAction(this, afterCreate.stringValue());
				} catch (Exception ex) {
					ExceptionFormatter.handle(application, ex);
				}
			}
			// Auto numbers and InitialValue scripts are applied after AfterCreate, so they can use
			// values that the action set.
			autoNumbersAfterCreate();
			// The state is reset to New, because setting values in auto numbering or
			// initialization calls touch.
			setChangeState(ChangeState.New);
		}
	}

	public Document( boolean useAccessRights, GeneralAccessRights generalAccessRights, CreateAccessRights createAccessRights, String clientId ) {
		type = TYPE_UNDEFINED;
		data = new FlexibleDocumentData( useAccessRights, null, generalAccessRights, createAccessRights, clientId);
		setChangeState( ChangeState.New );
	}

	/**
	 * Creates a new empty Document instance with the given template, application and datastore.
	 * Immediately after creation, an actionlistener is notified about creation, if the document
	 * is assigned to an application.
	 *
	 * @param early if true, then a "early load" document is created.
	 * @param quiet if true, then the actionlistener is not notified about creation.
	 */
	public Document( DocumentTemplate template, Application application, Datastore datastore, boolean early, boolean quiet) {
		// The application is dereferenced here for its client id, so it must not be null for this
		// constructor.
		this( template, application, datastore, early, quiet, application.getClientId() );
	}

	public Document( DocumentTemplate template, Application application, Datastore datastore, boolean early, boolean quiet, String clientId ) {
		data = new SimpleDocumentData( template, early, clientId );
		setApplication( application );
		setDatastore( datastore );
		type = template.getType();
		// Default rights are only created when the template uses access rights and an application
		// exists to create them.
		if ( getUseAccessRights() ) {
			if (application != null) {
				setInitialAccessRights( AccessManager.createDefaultRights( this ) );
			}
		}
		if (!quiet) {
			Value afterCreate = getProperty("AfterCreate");
			if (afterCreate != null) {
				try {
					application.performDocumentAction(this, afterCreate.stringValue());
				} catch (Exception ex) {
					application.log(ex);
				}
			}
			autoNumbersAfterCreate();
			setChangeState(ChangeState.New);
		}
	}

	/**
	 * Overwrites this document with a copy of old document. The old document is not changed.
	 * <p>Note that only this document's values are changed, but not other properties like the
	 * datastore.</p>
	 *
	 * @param original
	 * @param copyAllValues
	 * @param notify not used
	 */
	public void cloneFrom( Document original, boolean copyAllValues, boolean notify ) {
		cloneFrom( original, copyAllValues, notify, false );
	}

	/**
	 * Overwrites this document with a copy of old document. The old document is not changed.
	 * <p>Note that only this document's values are changed, but not other properties like the
	 * datastore.</p>
	 *
	 * @param original
	 * @param copyAllValues
	 * @param xxxUnsupportedxxx not used
	 * @param copyOnlyPersistent if true, which is typical, then only values mapped to datastore will be copied from original
	 */
	public void cloneFrom( Document original, boolean copyAllValues, boolean xxxUnsupportedxxx, boolean copyOnlyPersistent) {
		cloneFrom( original, copyAllValues, xxxUnsupportedxxx, copyOnlyPersistent, true );
	}

	/**
	 * Overwrites this document with a copy of old document. The old document is not changed.
	 * <p>Note that only this document's values are changed, but not other properties like the
	 * datastore.</p>
	 *
	 * @param original
	 * @param copyAllValues
	 * @param xxxUnsupportedxxx not used
	 * @param copyOnlyPersistent if true, which is typical, then only values mapped to datastore will be copied from original
	 * @param overwriteChangedValues if set, an already changed intelligent field will get a new value, too. In other words: changes would be lost.
	 */
	public void cloneFrom( Document original, boolean copyAllValues, boolean xxxUnsupportedxxx, boolean copyOnlyPersistent, boolean overwriteChangedValues ) {
		// Cloning into itself would overwrite the data it reads from, so it is a no-op.
		if (this == original) {
			return;
		}
		ChangeState oldState = getChangeState();
		// An existing datastore and application are kept. Only a document without them takes the
		// original's.
		if (datastoreName == null) {
			setDatastore(original.getDatastoreName());
		}
		if (application == null) {
			application = original.getApplication();
		}
		primaryKey = original.primaryKey;
		type = original.getType();
		setState(original.getState());
		// not all template information might be available in cache.
		// so, let's load fully first in case not yet fully loaded
		if ((original.getLoadStatus() != FULLY_LOADED) && (original.getState() != NEW)) {
			try {
				original.loadFully();
			} catch (DataNotFoundException ex) {
				application.log(ex, "While cloning a document the original document cannot be fully loaded because it may have been deleted in the meantime.");
			}
		}
		try {
			// The copy mode combines both flags: 4 copies all values limited to persistent ones, 2
			// copies all values, 5 is the persistent-only partial copy, and 0 is the plain partial
			// copy.
			byte copyMode = DocumentData.COPY_DEFAULT;
			if (copyAllValues) {
				if (copyOnlyPersistent) {
					copyMode = DocumentData.COPY_ALL_PERSISTENT;
				} else {
					copyMode = DocumentData.COPY_ALL;
				}
			} else {
				if (copyOnlyPersistent) {
					copyMode = DocumentData.COPY_DEFAULT_PERSISTENT;
				} else {
					copyMode = DocumentData.COPY_DEFAULT;
				}
			}
			// The previous template is remembered, because the duplicated data may arrive without
			// one and is then linked to it.
			DocumentTemplate template = data != null ? data.getTemplate() : null;
			data = original.getData().duplicate(copyMode, data, overwriteChangedValues );
			if (data.getTemplate() == null) {
				data.link( template );
			}
		} catch (EarlyLoadException ex) {
			// doesn't happen
		}
		// When changed values were kept, the state before the clone is restored, so the pending
		// changes still count as unsaved.
		if (!overwriteChangedValues) {
			setChangeState(oldState);
		}
		IndividualAccessRights rights = null;
		// The rights are copied into a new object, so later edits to either document do not affect
		// the other.
		if ( original.getAccessRights() != null ) {
			rights = new IndividualAccessRights( original.getAccessRights() );
		}
		setInitialAccessRights( rights );
	}


	@Override
	public Application getApplication() {
		return application;
	}

	/**
	 * Sets the application for this Document.
	 */
	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Returns the template valid for this document.
	 *
	 * @return the template valid for this document
	 */
	public DocumentTemplate getTemplate() {
		return data.getTemplate();
	}

	/**
	 * Set the template for this document.
	 */
	public void setTemplate( DocumentTemplate template ) {
		// A template built from this very document is not stored in its own data, which would make
		// the document refer to itself as template.
		if ((template instanceof DocumentBasedTemplate)
				&& (((DocumentBasedTemplate) template).getDocument() == this)) {
			// nothing to do
		} else {
			data.setTemplate( template );
		}
	}

	/**
	 * Notify this document that access rights have changed.
	 */
	public void rightsChanged() {
		// The cached document access is cleared and is recalculated on the next getAccess call.
		currentAccess = -1;
	}

	/**
	 * Based on the current user, his roles and the document access rights, the user's access rights on this document is
	 * calculated.
	 *
	 * @return one of the AccessContructs
	 */
	public byte getAccess() {
		// Document access is cached; -1 means it must be recalculated, see rightsChanged.
		if ( currentAccess == -1 ) {
			if ( currentAccessInfo == null ) {
				currentAccessInfo = new AccessInfo();
			} else {
				currentAccessInfo.clear();
			}
			// Full access, value 5, is used when there is no application, no access manager or no
			// datastore. Transient documents are therefore never restricted.
			if ((application != null) && (application.getAccessManager() != null) && (datastoreName != null)) {
				currentAccess = application.getAccessManager().getAccess( this, AccessContext.DEFAULT, currentAccessInfo );
			} else {
				// no access manager available: full access
				currentAccess = ALL_RIGHTS;
			}
		}
		return currentAccess;
	}

	/**
	 * Returns the access details of the current document including "why" access was granted or denied.
	 */
	public AccessInfo getAccessInfo() {
		if ( currentAccessInfo == null ) {
			getAccess();
		}
		return currentAccessInfo;
	}

	public boolean isEnabled( String fieldName ) {
		return isEnabled( getIndex( fieldName ) );
	}

	public boolean isEnabled( int index ) {
		// access rights have priority over all evaluated values:
		if (getAccess( index ) <= READ) {
			return false;
		}
		Value enabled = getProperty( index, "Enabled" );
		if (enabled != null) {
			if (!enabled.booleanValue()) {
				return false;
			}
		}
		Value enabledCondition = getProperty( index, "EnabledCondition" );
		// An EnabledCondition result of True or False decides the outcome; an undecided result
		// falls through to the key rule below.
		if (enabledCondition != null) {
			Condition condition = application.getConditionManager().get( application.getClientId(), enabledCondition.stringValue() );
			if (condition != null) {
				ConditionResult.Type result = condition.evaluate( this, ShowMessage.If.Never ).getResult();
				if (result == ConditionResult.Type.True) {
					return true;
				} else if (result == ConditionResult.Type.False) {
					return false;
				}
			}
		}
		// A document that was never stored may edit its keys. Once stored, key fields are
		// read-only because they form the primary key.
		if ( getChangeState().notPersistent() ) {
			return true;
		} else if ( isKey( index ) ) {
			return false;
		}
		return true;
	}

	public boolean isVisible( int index ) {
		return isVisible( index, true, true );
	}

	public boolean isVisible( String fieldName ) {
		return isVisible( getIndex( fieldName ), true, true );
	}

	public boolean isVisible( int index, boolean considerAccessRights, boolean considerConditions ) {
		// Here the threshold is below 2, one step lower than for isEnabled. Access 2 allows
		// viewing but not editing.
		if ( considerAccessRights && ( getAccess( index ) < READ ) ) {
			return false;
		}
		Value visible = getProperty( index, "Visible" );
		if ( ( visible != null ) && !visible.booleanValue() ) {
			return false;
		}
		if (considerConditions) {
			Value visibleCondition = getProperty( index, "VisibleCondition" );
			if ( visibleCondition != null ) {
				final Condition condition = application.getConditionManager().get( application.getClientId(), visibleCondition.stringValue());
				if ( condition != null ) {
					final ConditionResult.Type result = condition.evaluate( this, ShowMessage.If.Never ).getResult();
					if ( result == ConditionResult.Type.True ) {
						return true;
					} else if ( result == ConditionResult.Type.False ) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns the access for the given field determined by the document access rights, general rights and user's roles.
	 * @param name the fieldname
	 * @return the access according to AccessConstraints
	 */
	public byte getAccess( String name ) {
		return getAccess( getIndex( name ) );
	}

	/**
	 * Returns the access for the given field index determined by the document access rights, general rights and user's roles.
	 * @param index the field index (0..n-1)
	 * @return the access according to AccessConstraints
	 */
	public byte getAccess( int index ) {
		// Without an application every field has full access.
		if (application == null) {
			return ALL_RIGHTS;
		} else {
			return application.getFieldCredentials().getAccess(this, index);
		}
	}

	/**
	 * One of NEW, CHANGED, SAVED
	 */
	public byte getState() {
		return getChangeState().toLegacy();
	}

	/**
	 * Sets the change state from one of NEW, CHANGED, SAVED.
	 * @param newState the legacy state
	 */
	public void setState( byte newState ) {
		setChangeState(ChangeState.forLegacy(newState));
	}

	public ChangeState getChangeState() {
		return changeState;
	}

	public void setChangeState(ChangeState changeState) {
		// Null is ignored, so the change state is never null.
		if (changeState != null) {
			this.changeState = changeState;
		}
	}

	public byte getLoadStatus() {
		return data.isEarlyLoad() ? EARLY_LOADED : FULLY_LOADED;
	}

	public void setDatastore( Datastore datastore ) {
		try {
			setDatastore( datastore, false );
		} catch (DataNotFoundException ex) {
			// no exception can occur
		}
	}

	public void setDatastore( String datastoreName ) {
		try {
			setDatastore( datastoreName, false );
		} catch (DataNotFoundException ex) {
			// no exception can occur
		}
	}

	public void setDatastore( Datastore datastore, boolean redirectLinks ) throws
			DataNotFoundException {
		setDatastore( datastore == null ? null : datastore.getName(), redirectLinks );
	}

	public void setDatastore( String datastoreName, boolean redirectLinks ) throws
			DataNotFoundException {
		// Setting the same name again is a no-op, so links are never redirected to the store they
		// already use.
		if ( J.equal( this.datastoreName, datastoreName ) ) {
			return;
		}
		if ( !redirectLinks ) {
			this.datastoreName = datastoreName;
		} else {
			// Redirecting must see every link field, so early-loaded documents are completed
			// first.
			if ( data.isEarlyLoad() ) {
				loadFully( "setDatastore: " + getType() + " > " + datastoreName );
			}
			String oldDatastoreName = this.datastoreName;
			this.datastoreName = datastoreName;
			for ( int i = 0; i < size(); i++ ) {
				if ( !getValue( i ).isNull() ) {
					// Type 8 fields hold a single document link, type 7 fields hold collections
					// whose entries may be links. Both are rewritten from the old datastore to the
					// new one.
					if ( getType( i ) == Value.DOCUMENT_LINK ) {
						DocumentLink documentLink = documentLinkValue( i );
						if ( documentLink.isValid() && redirectLink( documentLink, oldDatastoreName, datastoreName ) ) {
							setValue( i, documentLink );
						}
					} else if ( getType( i ) == Value.COLLECTION ) {
						ValueList collection = collectionValue( i );
						for ( int c = 0; c < collection.size(); c++ ) {
							Value value = collection.get( c );
							if ( !value.isNull() && ( value.getType() == Value.DOCUMENT_LINK ) ) {
								DocumentLink documentLink = value.documentLinkValue();
								if ( redirectLink( documentLink, oldDatastoreName, datastoreName ) ) {
									value.setValue( documentLink );
								}
							}
						}
					}
				}
			}
		}
	}

	private boolean redirectLink( DocumentLink documentLink, String oldDatastore, String newDatastore ) {
		boolean redirected = false;
		// Only links pointing to the old datastore move. The cached target instance is dropped,
		// since it belongs to the old store.
		if ( ( !documentLink.getDatastore().equals( newDatastore ) ) && ( documentLink.getDatastore().equals( oldDatastore ) ) ) {
			documentLink.setDatastore( newDatastore );
			documentLink.setDocument( null );
			redirected = true;
		}
		// Key values that are themselves encoded links are redirected recursively. Keys that do
		// not parse as links are left unchanged.
		for ( int i = 0; i < documentLink.getKeyCount(); i++ ) {
			try {
				DocumentLink keyLink = new DocumentLink( documentLink.getKey( i ) );
				if ( redirectLink( keyLink, oldDatastore, newDatastore ) ) {
					documentLink.setKey( i, Value.create( keyLink ) );
					redirected = true;
				}
			} catch ( MalformedDocumentLinkException notEncode ) {
				// do not redirect
			}
		}
		return redirected;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public Datastore getDatastore() {
		// Without an application or a datastore name this is null, and callers such as save and
		// reload must handle that.
		return application == null ? null : datastoreName == null ? null : application.getDatastore( datastoreName );
	}


	/**
	 * Access to the type of the document determines the document template to use.
	 */
	@Override
	public String getType() {
		return type;
	}

	/**
	 * Returns the number of fields in this document.
	 */
	@Override
	public int size() {
		return data.size();
	}

	public int keyCount() {
		int result = 0;
		for ( int i = 0; i < data.size(); i++ ) {
			if (data.isIKey( i )) {
				result++;
			}
		}
		return result;
	}

	public int getEarlyLoadCount() {
		// The count is cached and reset to -1 whenever fields are added or removed.
		if (earlyLoadCount == -1) {
			int earlyLoadCountLocal = 0;
			int size = size();
			for (int i = 0; i < size; i++) {
				if (isEarlyLoad(i)) {
					earlyLoadCountLocal++;
				}
			}
			earlyLoadCount = earlyLoadCountLocal;
		}
		return earlyLoadCount;
	}

	/**
	 * Returns a new Value copy of the field fieldname. You may modify this value as long as
	 * you do not change the type of the field.
	 */
	public Value getValue( String name ) {
		Value value = null;
		try {
			value = data.getS( name );
		} catch ( EarlyLoadException ex ) {
			// is it field of type collection for collection selection ??
			try {
				String message = null;
				if (getType(name) != Value.COLLECTION) {
					message = "getValue: " + getType() + "." + name;
				}
				loadFully( message );
			} catch ( DataNotFoundException ex1 ) {
				String message = "Cannot load document $0";
				if (application != null) {
					message = Loc.system( message ).toString( application );
				}
				// A document deleted since its early load cannot deliver the field, so the read
				// fails with a runtime exception.
				throw new RuntimeException( message, ex1);
			}
			try {
				// it should be loaded now...
				value = data.getS( name );
			} catch ( Exception ex1 ) {
				application.log( ex1 );
			}
		}
		return value;
	}

	@Override
	public Value get( String name ) {
		Value value = getValue( name );
		if ( value == null ) {
			// get differs from getValue: a missing field throws instead of returning null.
			throw new ArrayIndexOutOfBoundsException( "Field '" + name + "' does not exists in this document (" + this + ")" );
		}
		return value;
	}

	/**
	 * Returns a new Value copy of the field number index. You may modify this value as long as
	 * you do not change the type of the field.
	 */
	public Value getValue( int index ) {
		Value value = null;
		try {
			value = data.getI( index );
		} catch ( EarlyLoadException ex ) {
			// is it field of type collection for collection selection ??
			try {
				String message = null;
				if (getType(index) != Value.COLLECTION) {
					message = "getValue: " + getType() + "." + getName( index );
				}
				loadFully( message );
			} catch ( DataNotFoundException ex1 ) {
				String message = "DataNotFound";
				if (application != null) {
					message = Phrase.notFound( "Data" ).toString( application );
				}
				throw new RuntimeException( message, ex1 );
			}
			try {
				// it should be loaded now...
				value = data.getI( index );
			} catch ( Exception ex1 ) {
				application.log( ex1 );
			}
		}
		return value;
	}

	/**
	 * Returns true iff a field with this name exists in this document.
	 */
	public boolean hasValue( String name, boolean localized ) {
		if ( localized ) {
			return ( getIndex( name, localized ) != -1 );
		} else {
			return data.has( name );
		}
	}

	/**
	 * Returns true iff a field with this name exists in this document.
	 * <p>
	 * Localization has no effect on the search operation. Note: In most cases, the
	 * localized version should not be used, because localized value should be used
	 * when showing values to the user, but the program should work with the neutral
	 * value. So, should a value be localized, then it should be delocalized first
	 * to work with the underlying neutral value.
	 * </p>
	 */
	public boolean hasValue( String name ) {
		return data.has( name );
	}


	/**
	 * Returns true iff a field with this name exists in this document.
	 *
	 * @param name name of the value to check
	 *
	 * @return true iff a field with this name exists in this document
	 */
	@Override
	public boolean has( String name ) {
		return hasValue( name );
	}

	/**
	 * Returns true iff a field with this index exists in this document.
	 */
	public boolean hasValue( int index ) {
		return data.has( index );
	}

	/**
	 * returns the index of a field with given name in the document.
	 *
	 * @param localized if true, then localized name is taken into consideration
	 *
	 * @return -1 if no such field was found
	 */
	public int getIndex( String name, boolean localized ) {
		return getIndex( name, localized, application );
	}

	/**
	 * returns the index of a field with given name in the document. If required, then
	 * localization translation is performed to compare down to the underlying neutral
	 * field name.
	 *
	 * @param localized if true, then localized name is taken into consideration
	 *
	 * @return -1 if no such field was found
	 */
	public int getIndex( String name, boolean localized, Translator translator ) {
		// A null name never matches.
		if (name == null) {
			return -1;
		}
		if ( !localized ) {
			return data.getIndex( name );
		} else {
			int size = size();
			for ( int i = 0; i < size; i++ ) {
				// The localized lookup compares captions instead of names and returns the first
				// field whose caption matches.
				final String caption = this.getCaption( i, translator );
				if ( ReportUtils.equalCaptions( name, caption ) ) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * returns the index of a field with given name in the document.
	 *
	 * @return -1 if no such field was found
	 */
	public int getIndex( String name ) {
		return data.getIndex( name );
	}

	/**
	 * Is the value a key i.e. part of the unique primary key?
	 */
	@Override
	public boolean isKey( String name ) {
		return data.isSKey(name);
	}

	/**
	 * Is the value at position index a key i.e. part of the unique primary key?
	 */
	public boolean isKey( int index ) {
		return data.isIKey(index);
	}

	/**
	 * Returns the type of the value at position index.
	 *
	 * @see Value in Value
	 */
	public byte getType( int index ) {
		return data.getIType(index);
	}

	/**
	 * Returns the type of the value with the given name.
	 *
	 * @see Value in Value
	 */
	public byte getType( String name ) {
		return data.getSType(name);
	}

	/**
	 * Returns true iff the field at position index is early loaded.
	 * This is the case if (a) the value is part of the key or (b) the field
	 * has the early load flag on or (c) the field is marked as descriptive
	 * or (d) the field is shown in search results or (e) the document has LoadFully set.
	 * Collection valued fields are never early loaded.
	 */
	public boolean isEarlyLoad( int index ) {
		// Keys are always early loaded, even collection keys. The collection rule below only
		// applies to non-key fields.
		if ( isKey( index ) ) {
			return true;
		}
		if ( getType( index ) == Value.COLLECTION ) {
			return false;
		}
		Value descriptive = getProperty( index, "Descriptive" );
		if ( ( descriptive != null ) && ( descriptive.booleanValue() ) ) {
			return true;
		}
		Value showInSearchResult = getProperty( index, "ShowInSearchResult" );
		// Any non-null ShowInSearchResult value makes the field early loaded, even false.
		if ( ( showInSearchResult != null ) && !showInSearchResult.isNull()) {
			return true;
		}
		Value earlyLoad = getProperty( index, "EarlyLoad" );
		if ( ( earlyLoad != null ) && earlyLoad.booleanValue() ) {
			return true;
		}
		// The document-wide LoadFully property makes every non-collection field early.
		earlyLoad = getProperty( "LoadFully" );
		if ( ( earlyLoad != null ) && earlyLoad.booleanValue() ) {
			return true;
		}
		return false;
	}

	public boolean isEarlyLoad( String name ) {
		return ( isEarlyLoad( getIndex( name ) ) );
	}

	public boolean isDescriptive( int index ) {
		Value descriptive = getProperty( index, "Descriptive" );
		// Without a Descriptive property, keys count as descriptive and other fields do not.
		if ( descriptive == null ) {
			if ( isKey( index ) ) {
				return true;
			} else {
				return false;
			}
		} else {
			return descriptive.booleanValue();
		}
	}

	/**
	 * Returns name of field with given index.
	 */
	public String getName( int index ) {
		return data.getName( index );
	}

	/**
	 * Sets the value for an existing field to value.
	 * <p>
	 * If you want to insert a new value, use the addValue methods.
	 * </p>
	 */
	public void setValue( String name, Value value ) {
		// The value is changed in place, and change only notifies when setValue reports an actual
		// change. Setting an equal value triggers no OnChange.
		change( name, getValue( name ).setValue( value ) );
	}

	/**
	 * Sets the value for an existing field to value.
	 * <p>
	 * If you want to insert a new value, use the addValue methods.
	 * </p>
	 */
	public void setValue( int index, Value value ) {
		change( index, getValue( index ).setValue( value ) );
	}

	/**
	 * changes the document type. All fields will remain untouched, so furthermore, only STATE_NEW is set.
	 */
	public void setType( String type ) {
		this.type = type;
		// A new type means the old datastore row no longer matches, so the document counts as new.
		setState( NEW );
	}

	/**
	 * adds a new field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name name of the inserted field. The field is appended at the end of the document.
	 * @param value
	 * @param isKey if true, the field is a key field i.e. part of the unique primary key
	 */
	public void addValue( String name, Value value, boolean isKey  ) throws
			DuplicateValueException {
		addValue( name, value, isKey, true );
	}

	/**
	 * adds a new field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name name of the inserted field. The field is appended at the end of the document.
	 * @param value
	 * @param isKey if true, the field is a key field i.e. part of the unique primary key
	 * @param isPersistent if true, then this value will be saved to datastore
	 */
	public void addValue( String name, Value value, boolean isKey, boolean isPersistent  ) throws
			DuplicateValueException {
		if ( hasValue( name ) ) {
			throw new DuplicateValueException( name + " already exists in document." );
		}
		// SimpleDocumentData has a fixed, template-based layout. Structural changes upgrade it to
		// FlexibleDocumentData, after fully loading a stored document so no unloaded field is lost
		// in the upgrade.
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent() ) {
					try {
						loadFully( "addValue: " + getType() + "." + name ); // exception may occur
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot insert values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// will not occur
			}
		}
		data.add( name, value, isKey, isPersistent );
		touch();
		// Field positions have changed, so the cached early-load count is invalid.
		earlyLoadCount = -1;
	}

	public void touch() {
		setChangeState(changeState.wasChanged());
	}

	/**
	 * adds a new field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name name of the inserted field. The field is appended at the end of the document.
	 * @param value
	 * @param isKey if true, the field is a key field i.e. part of the unique primary key
	 * @param properties can be null. The properties to be initially added.
	 */
	public void addValue( String name, Value value, boolean isKey, Map<String, Value> properties  ) throws
			DuplicateValueException {
		addValue( name, value, isKey, true, properties );
	}

	/**
	 * adds a new field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name name of the inserted field. The field is appended at the end of the document.
	 * @param value
	 * @param isKey if true, the field is a key field i.e. part of the unique primary key
	 * @param isPersistent if true, then this value will be saved to datastore
	 * @param properties can be null. The properties to be initially added.
	 */
	public void addValue( String name, Value value, boolean isKey, boolean isPersistent, Map<String, Value> properties  ) throws
			DuplicateValueException {
		// Fields always hold a Value object. A null field content must be a Value holding null.
		if ( value == null ) {
			throw new NullPointerException( "Assertion failed: null values are not allowed. Use a value holding null."  );
		}
		if ( hasValue( name ) ) {
			throw new DuplicateValueException( name + " already exists in document." );
		}
		// Unlike the overload without properties, this one adds to the current data without
		// upgrading it first.
		data.add( name, value, isKey, isPersistent );
		if ( properties != null ) {
			// The new field is appended, so its index is the last position.
			int index = data.size() - 1;
			for ( Map.Entry<String, Value> entry : properties.entrySet() ) {
				data.setIProperty(index, entry.getKey(), entry.getValue());
			}
		}
		touch();
		earlyLoadCount = -1;
	}

	/**
	 * adds a new field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name
	 * @param value
	 *
	 * @see Value in Value
	 */
	public void addValue( String name, Value value ) throws
			DuplicateValueException {
		addValue( name, value, false );
	}

	/**
	 * adds a new empty field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name
	 * @param type
	 *
	 * @see Value in Value
	 */
	public void addValue( String name, byte type  ) throws
			DuplicateValueException {
		addValue( name, new Value( type ), false );
	}

	/**
	 * adds a new empty field to the document. If there is already a field with same name, an exception is thrown.
	 *
	 * @param name
	 * @param type
	 * @param key iff true, then this field is marked as key i.e. unique and part of the primary key
	 *
	 * @see Value in Value
	 */
	public void addValue( String name, byte type, boolean key  ) throws
			DuplicateValueException {
		addValue( name, new Value( type ), key );
	}

	public void removeValue( String name ) {
		removeValue( getIndex( name ) );
	}

	/**
	 * same as removeValue
	 *
	 * @param name name of field to be deleted
	 */
	@Override
	public void removeField( String name ) {
		removeValue( name );
	}

	public void removeValue( int index ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "removeValue: " + getType() + "." + getName( index ) );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot remove values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// will not occur
			}
		}
		data.remove( index );
		touch();
		earlyLoadCount = -1;
	}

	public void setValue( int index, String string ) {
		change( index, getValue( index ).setValue( string ) );
	}

	public void setValue( int index, int i ) {
		change( index, getValue( index ).setValue( i ) );
	}

	public void setValue( int index, long bignumber ) {
		change( index, getValue( index ).setValue( bignumber ) );
	}

	public void setValue( int index, double bignumber ) {
		change( index, getValue( index ).setValue( bignumber ) );
	}

	public void setValue( int index, float bignumber ) {
		change( index, getValue( index ).setValue( bignumber ) );
	}

	public void setValue( int index, boolean bool ) {
		change( index, getValue( index ).setValue( bool ) );
	}

	public void setValue( int index, DateTime date ) {
		change( index, getValue( index ).setValue( date ) );
	}

	public void setValue( int index, DocumentLink documentLink ) {
		change( index, getValue( index ).setValue( documentLink ) );
	}

	public void setValue( int index, Collection<Value> list ) {
		change(index, getValue(index).setValue(list));
	}

	public void setValue( int index, ValueList list ) {
		change( index, getValue( index ).setValue( list ) );
	}

	public void setValue( String name, String string ) {
		change( name, getValue( name ).setValue( string ) );
	}

	public void setValue( String name, int i ) {
		change( name, getValue( name ).setValue( i ) );
	}

	public void setValue( String name, long bignumber ) {
		change( name, getValue( name ).setValue( bignumber ) );
	}

	public void setValue( String name, double bignumber ) {
		change( name, getValue( name ).setValue( bignumber ) );
	}

	public void setValue( String name, float bignumber ) {
		change( name, getValue( name ).setValue( bignumber ) );
	}

	public void setValue( String name, boolean bool ) {
		change( name, getValue( name ).setValue( bool ) );
	}

	public void setValue( String name, DateTime date ) {
		change( name, getValue( name ).setValue( date ) );
	}

	public void setValue( String name, PureDate date ) {
		setValue(name, new Value(date));
	}

	public void setValue( String name, Document document ) {
		setValue(name, new Value(document));
	}

	public void setValue( String name, DocumentLink documentLink ) {
		change( name, getValue( name ).setValue( documentLink ) );
	}

	public void setValue( String name, ValueList list ) {
		change( name, getValue( name ).setValue( list ) );
	}

	public void setValue( String name, Collection<Value> list ) {
		change( name, getValue( name ).setValue( list ) );
	}

	protected void change( int index, boolean changed ) {
		String name = getName(index);
		change( name, changed );
	}

	protected void change(String field, boolean changed) {
		// Setting an equal value is not a change: no touch and no notification.
		if ( !changed ) {
			return;
		}
		touch();
		// Notifications run only when enabled and when the datastore has actions activated, or
		// when there is no datastore.
		if ( notify && actionsActivated() ) {
			notifyChange( field );
		}
		// Change tracking matches the field name and optionally the type, and logs a fatal message
		// with a stack trace. It is set through trackChanges.
		if ( (trackChangeField != null) &&
				((trackChangeType == null) || StringUtils.equal( trackChangeType, getType(), true, true, false))
				&& StringUtils.equal( trackChangeField, field, true, true, false ) ) {
			String msg = "Field " + getType() + "." + trackChangeField + " was changed to '" + get(trackChangeField) + "' in: " + this;
			BSM.fatal( new RuntimeException(), msg );
		}
	}

	public static void trackChanges( String documentType, String field ) {
		trackChangeType = documentType;
		trackChangeField = field;
	}

	public static void stopTrackChanges() {
		trackChangeType = null;
		trackChangeField = null;
	}

	/**
	 * Sets a document property. "AccessRights", "UseAccessRights", "CreateAccessRights" and
	 * "GeneralAccessRights" are also applied to the access rights of the document.
	 */
	public void setProperty( String name, Value value ) {
		// AccessRights is stored as rights, not as a plain property, and returns before any data
		// upgrade.
		if (name.equals( "AccessRights" )) {
			try {
				logger.warn("Please use setAccessRights(...)", new RuntimeException() );
				data.setAccessRights( new IndividualAccessRights( value.stringValue() ));
			} catch ( ParseException ex ) {
				logger.error( ex.getMessage(), ex );
			}
			return;
		}
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "setProperty: " + getType() + " - " + name + "=" + value );
					} catch ( DataNotFoundException ex ) {
						logger.fatal( "Cannot set property for unloaded field, because document has been deleted in the meantime.", ex );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				logger.debug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.setProperty( name, value );
		// These casts rely on the upgrade above having made data a FlexibleDocumentData.
		if (name.equals( "UseAccessRights" )) {
			((FlexibleDocumentData) data).setUseAccessRights(value.booleanValue());
		}
		if (name.equals( "CreateAccessRights" )) {
			try {
				((FlexibleDocumentData) data).setCreateAccessRights(new CreateAccessRights(value.stringValue()));
			} catch ( ParseException ex ) {
				logger.error( ex.getMessage(), ex );
			}
		}
		if (name.equals( "GeneralAccessRights" )) {
			try {
				((FlexibleDocumentData) data).setGeneralAccessRights(new GeneralAccessRights(value.stringValue()));
			} catch ( ParseException ex ) {
				logger.error( ex.getMessage(), ex );
			}
		}
	}

	/**
	 * Gets a document property. Access rights properties are taken from the access rights of the document.
	 */
	public Value getProperty( String name ) {
		// Names ending in AccessRights are read from the document's rights objects; other
		// AccessRights names fall back to the stored property.
		if ( name.endsWith( "AccessRights" ) ) {
			if ( name.equals( "AccessRights" ) ) {
				IndividualAccessRights accessRights = data.getAccessRights();
				if ( accessRights != null ) {
					return new Value( accessRights.format() );
				} else {
					return null;
				}
			}
			if ( name.equals( "UseAccessRights" ) ) {
				return new Value( data.getUseAccessRights() );
			}
			if ( name.equals( "GeneralAccessRights" ) ) {
				GeneralAccessRights accessRights = data.getGeneralAccessRights();
				if ( accessRights != null ) {
					return new Value( accessRights.format() );
				} else {
					return null;
				}
			}
			if ( name.equals( "CreateAccessRights" ) ) {
				CreateAccessRights accessRights = data.getCreateAccessRights();
				if ( accessRights != null ) {
					return new Value( accessRights.format() );
				} else {
					return null;
				}
			}
		}
		return data.getProperty( name );
	}

	/**
	 * Remove a property from the document.
	 *
	 * @param property name of property to remove
	 */
	public void removeProperty( String property ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "removeProperty: " + getType() + " - " + property );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot remove property of unloaded values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.removeProperty( property );

	}

	/**
	 * sets a property to a field. If you set property to null, it is removed.
	 */
	public void setProperty( String field, String property, Value value ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "setProperty: " + getType() + "." + field + " - " + property + "=" + value );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot set property of unloaded values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.setSProperty(field, property, value);
	}

	/**
	 * sets a property to a field. If you set property to null, it is removed.
	 */
	public void setProperty( int index, String property, Value value ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "setProperty: " + getType() + "." + getName(index) + " - " + property + "=" + value );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot set property of unloaded values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.setIProperty(index, property, value);
	}

	/**
	 * gets a property to a field. If there is no such property, null is returned.
	 */
	public Value getProperty( String name, String property ) {
		return data.getProperty( name, property );
	}

	public Value getProperty( String name, FieldProperty property ) {
		return data.getProperty( name, property.name() );
	}

	/**
	 * gets a property to a field. If there is no such property, null is returned.
	 */
	public Value getProperty( int index, String propertyName ) {
		return data.getProperty( index, propertyName );
	}

	/**
	 * gets a property to a field. If there is no such property, then defaultValue is returned.
	 */
	public Value getProperty( String name, String property, Value defaultValue ) {
		Value result = data.getProperty( name, property );
		if (result == null) {
			return defaultValue;
		} else {
			return result;
		}
	}

	/**
	 * gets a property to a field. If there is no such property, then defaultValue is returned.
	 * @param index zero-based index
	 * @param property one of using FieldProperty
	 * @param defaultValue the value to return if property is not defined
	 * @return property value or null
	 */
	public Value getProperty( int index, FieldProperty property, Value defaultValue ) {
		return getProperty( index, property.name(), defaultValue );
	}

	/**
	 * gets a property to a field. If there is no such property, then defaultValue is returned.
	 */
	public Value getProperty( int index, String propertyName, Value defaultValue ) {
		Value result = data.getProperty( index, propertyName );
		if (result == null) {
			return defaultValue;
		} else {
			return result;
		}
	}

	/**
	 * removes a field property for specified field. If there is no such property, nothing happens.
	 */
	public void removeProperty( int index, String property ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "removeProperty: " + getType() + "." + getName(index) + " - " + property );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot remove properties of unloaded values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.removeProperty( index, property );
	}

	/**
	 * Retrieve all properties of a document
	 */
	public Map<String, Value> getProperties() {
		return data.getProperties();
	}

	/**
	 * Set several document properties at once.
	 */
	public void setProperties( Map<String, Value> properties ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "setProperties: " + getType() );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot set properties of unloaded values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.setProperties( properties );
	}

	/**
	 * Returns a map of all properties bound to a field.
	 * @param index field index 0..n-1
	 * @return the properties of the field
	 */
	public Map<String, Value> getProperties( int index ) {
		return data.getIProperties(index);
	}

	/**
	 * Returns a map of all properties bound to a field.
	 *
	 * @return the properties of the field
	 */
	public Map<String, Value> getProperties( String field ) {
		return data.getSProperties( field );
	}

	/**
	 * Activate/deactivate notification of changes. Default is ON.
	 */
	public void setNotifyOn( boolean on ) {
		notify = on;
	}

	public boolean isNotifyOn() {
		return notify;
	}

	public StopNotify stopNotify() {
		// The returned object remembers whether notification was on, so restartNotify only turns
		// it back on if it was active. Nested stop/restart pairs therefore keep the outer setting.
		StopNotify stopNotify = new StopNotify( this, notify );
		notify = false;
		return stopNotify;
	}

	public boolean restartNotify( StopNotify stopNotify ) {
		if ( stopNotify.wasActive() ) {
			notify = true;
		}
		return notify;
	}

	/**
	 * Should be called by the framework when a field has changed. Performs the OnChange action,
	 * AutoNumberOnChange, field inheritance and InitializeOnChange of the field.
	 */
	public void notifyChange( String field ) {
		if ( application == null ) {
			return;
		}
		// While buffering, only the field name is recorded and no action runs;
		// releaseNotifications(true) replays them in order.
		if ( notificationBuffer == null ) {
			Value onChange = getProperty( field, "OnChange" );
			if ( ( onChange != null ) && ( onChange.stringValue() != null ) && ( onChange.stringValue().length() > 0 ) ) {
				try {
					application.performDocumentAction( this, onChange.stringValue() );
				} catch ( Exception ex ) {
					ExceptionFormatter.handle( application, ex );
				}
			}

			Value autoNumberOnChange = getProperty( field, "AutoNumberOnChange" );
			if ( autoNumberOnChange != null ) {
				try {
					autoNumber( autoNumberOnChange.stringValue() );
				} catch (Exception ex) {
					ExceptionFormatter.handle( application, ex );
				}
			}
			
			// Fields whose Inheritance points through this field are refreshed from the newly
			// linked document. Failures are swallowed, so a broken link does not block the edit.
			Map<String, String> inheritedFields = findInheritedFiels( field );
			if (inheritedFields != null) {
				if (inheritedFields.size() > 0) {
					try {
						Document sourceDocument = followLink( field, false );
						for ( Map.Entry<String, String> entry: inheritedFields.entrySet() ) {
							String targetField = entry.getKey();
							String inheritance = entry.getValue();
							try {
								DatedValue inheritedValue = getLinkedValue( sourceDocument, inheritance, false, false, null, null, false);
								setValue( targetField, inheritedValue.getValue() );
							} catch (DataNotFoundException | AccessException notPossible) {
								// ignore
							}
						}
					} catch (Exception ex2) {
						// vanish!
					}
				}
			}
			
			Value initializeOnChange = getProperty( field, "InitializeOnChange" );
			if ( initializeOnChange != null ) {
				EvaluationContext context = new EvaluationContext();
				context.addDocument( this );
				initialize( initializeOnChange.stringValue(), context );
			}
		} else {
			notificationBuffer.add( field );
		}
	}
	
	/**
	 * Finds all fields "targetField" that inherit from another field "sourceField"
	 * which is passed as argument to this method.
	 * 
	 * @param sourceField the field to be inspected. Any inherited fields, if found, have 
	 * to be updated.
	 * @return key value pairs found in the document template
	 */
	private Map<String, String> findInheritedFiels(String sourceField) {
		final DocumentTemplate template = getTemplate();
		if (template != null) {
			return template.findInheritedFields( sourceField );
		} else {
			// no template:
			return DocumentUtils.findInheritedFields( this, sourceField );
		}
	}

	/**
	 * While notifications are buffered, changed fields are collected
	 * until releaseNotifications() is called.
	 */
	public void bufferNotifications() {
		// release buffered notifications before
		releaseNotifications( false );
		notificationBuffer = new ArrayList<String>();
	}

	/**
	 * Send all notifications buffered since the call of bufferNotifications() and stop buffering
	 */
	public void releaseNotifications( boolean send ) {
		if ( send ) {
			List<String> bufferedEvents = notificationBuffer;
			// The buffer is cleared before replaying, so notifyChange runs the actions instead of
			// buffering again.
			notificationBuffer = null;
			for ( int i = 0; ( bufferedEvents != null ) && ( i < bufferedEvents.size() ); i++ ) {
				this.notifyChange( bufferedEvents.get( i ) );
			}
		} else {
			notificationBuffer = null;
		}
	}

	/**
	 * Returns the localized type, if an application is available
	 */
	public String getTypeCaption() {
		String typeName = null;
		if ( application != null ) {
			typeName = Loc.name( getType() ).toString( application );
		} else {
			typeName = getType();
		}
		return typeName;
	}

	/**
	 * Returns a caption for this document. Often, this is a useful shortname referencing this document.
	 */
	public String getCaption() {
		return getDisplayName( true );
	}

	/**
	 * If withType if set to false, then the type (e.g. "Contact") is not displayed.
	 *
	 * @param withType if false, the document type is not included in display name
	 *
	 * @see #getDisplayName(boolean)
	 */
	public String getCaption( boolean withType ) {
		return getDisplayName( withType );
	}

	/**
	 * equivalent to {@link #getDisplayName(boolean)} with parameter withType=true.
	 *
	 * @return display name of this document
	 */
	public String getDisplayName() {
		return getDisplayName( true );
	}

	/**
	 * getDisplayName makes from localized values a generic identifier string for one document. This is the name
	 * to display in navigations and in short descriptions.
	 * <p> the exact value is caclulated as follows: </p>
	 *
	 * <ol>
	 * <li>
	 * Start with display name as empty string "".
	 * </li><li>
	 * If parameter withType is set to true - which is the common case - then use the document type. E.g. "Invoice".
	 * </li><li>
	 * If the document has a field named "bsmdisplayname" defined, use its value instead.
	 * </li><li>
	 * Otherwise attach values of all descriptive fields that are non-null.
	 * </li><li>
	 * If the document is flagged, then append the flag marker e.g. " (X) ".
	 * </li>
	 * </ol>
	 * @param withType if set to false, then the type is not included in the display name
	 */
	public String getDisplayName( boolean withType ) {
		String displayName = null;
		if (withType) {
			if ( application != null ) {
				displayName = Loc.name( getType() ).toString( application );
			} else {
				displayName = getType();
			}
		} else {
			displayName = "";
		}
		// A bsmdisplayname field replaces both the type and the descriptive values; only the flag
		// marker is still appended.
		if ( hasValue( "bsmdisplayname" ) ) {
			displayName = stringValue( "bsmdisplayname" );
			if (displayName == null) {
				displayName = "";
			}
		} else {
			List<String> descriptiveNames = new ArrayList<String>();
			DocumentTemplate template = getTemplate();
			if (template != null) {
				descriptiveNames = template.getDescriptiveNames( false );
			} else {
				descriptiveNames = DocumentUtils.getDescriptiveNames( this, false );
			}
			for ( String descriptiveName : descriptiveNames ) {
				int index = getIndex( descriptiveName );
				if ( index != -1 ) {
					Value value = getValue( index );
					// Descriptive fields with a null string are skipped. A link field whose link
					// is null adds only a space, which trim removes at the end.
					if ( value.stringValue() != null ) {
						if ( value.getType() == Value.DOCUMENT_LINK ) {
							DocumentLink link = value.documentLinkValue();
							if (link != null) {
								displayName += " " + ((application != null)
										? application.getCaption( getClientId(), link , false )
										: link.toString());
							} else {
								// don't show empty documentlinks in short description!
								displayName += " ";
							}
						} else if ( application == null ) {
							displayName += " " + value;
						} else {
							displayName += " " + getLocalizedValue( index, value );
						}
					}
				}
			}
		}
		FlagType flag = Flags.getFlag(this);
		if (flag != null && (flag != FlagType.NOFLAG)) {
			displayName += " (" + flag.getChar() + ")";
		}
		if ( displayName != null ) {
			return displayName.trim();
		} else {
			return displayName;
		}
	}

	/**
	 * @see #getCaption()
	 */
	@Override
	public String toString() {
		String string = getDisplayName();
		// The primary key is appended to tell apart documents with equal display names, for
		// example "Invoice 42 bsmid:17".
		if (primaryKey != null) {
			string += " bsmid:" + primaryKey;
		}
		return string;
	}

	/**
	 * toString() is only used for a short description.
	 * Use this method to get the default object representation (class name and hash code) of this instance.
	 *
	 * @return the default object representation of this instance
	 */
	public String toAdressString() {
		return super.toString();
	}

	@Override
	public String debug() {
		return debug(0);
	}

	public String debug( int style ) {
		String result = toString() + "\n"+ toAdressString() + " ("+hashCode()+")\n";
		result += "state=" + getChangeState() + "\n";
		result += "loadStatus=" + getLoadStatus() + "\n";
		result += "accessRights=" + getAccessRights() + "\n";
		result += "datastore=" + datastoreName + "\n";
		result += "client=" + getClientId() + "\n";
		if (style > 0) {
			Map<String, Value> properties = data.getProperties();
			if ( properties != null ) {
				for ( String key : properties.keySet() ) {
					result += "    " + key + "=" + properties.get( key ).stringValue() + "\n";
				}
			}
		}
		for ( int i = 0; i < size(); i++ ) {
			result += "  " + i + " " + getName( i ) + "=";
			if ( getValue( i ).getType() == Value.STRING ) {
				result += "\"" + getValue( i ).stringValue() + "\"";
			} else if ( getValue( i ).getType() == Value.BOOLEAN ) {
				result += booleanValue( i );
			} else if ( getValue( i ).getType() == Value.INTEGER ) {
				result += longValue( i );
			} else if ( getValue( i ).getType() == Value.FLOAT ) {
				result += floatValue( i );
			} else {
				result += stringValue( i );
			}
			if ( getValue( i ).getType() == Value.DOCUMENT_LINK ) {
				if ( getValue( i ).documentLinkValue() != null ) {
					result += "  (" + application.getCaption( getValue( i ).documentLinkValue() ) + ")";
				}
			}
			result += "\n";
			if (style > 0) {
				Map<String, Value> properties = data.getIProperties( i );
				if ( properties != null ) {
					for ( String key : properties.keySet() ) {
						result += "    " + key + "=" + properties.get( key ).stringValue() + "\n";
					}
				}
			}
		}
		return result;
	}

	public String debugData() {
		if ( data instanceof SimpleDocumentData ) {
			return ( (SimpleDocumentData) data ).debug();
		}
		return null;
	}

	public String debugChanged() {
		StringList result = new StringList("\n");
		result.add(getDisplayName(true));
		result.add(getChangeState().name());
		result.add("changed fields:");
		Document oldDocument = null;
		try {
			// The stored version is loaded to show old values next to the changed ones. Without
			// it, old values print as empty.
			oldDocument = application.load( new DocumentLink( this ) );
		} catch (DataNotFoundException notPossible) {
			// ignore
		}
		for ( int i=0; i<size(); i++ ) {
			Value newValue = getValue(i);
			if (newValue.hasChanged()) {
				Value oldValue = (oldDocument != null) ? oldDocument.getValue(getName(i)) : null;
				result.add((i) + " "
						+ getName(i)
						+ " old > new: '"
						+ (J.isNull(oldValue) ? "" : oldValue)
						+ "' > '" + newValue + "'");
			}
		}
		return result.toString();
	}

	/**
	 * Assures, that all data is really loaded, even fields that are not marked as early available or are part of the
	 * primary key. A call is performed in any case, even if the current load status is already FULLY_LOADED.
	 * A call to loadFully() recovers a "early-loaded" document into a fully loaded document.
	 *
	 * @throws DataNotFoundException
	 */
	public void loadFully() throws DataNotFoundException {
		loadFully(null);
	}

	/**
	 * Assures, that all data is really loaded, even fields that are not marked as early available or are part of the
	 * primary key. A call is performed in any case, even if the current load status is already FULLY_LOADED.
	 * A call to loadFully() recovers a "early-loaded" document into a fully loaded document.
	 *
	 * @param message if specified, it is written to the early load log.
	 *
	 * @throws DataNotFoundException
	 */
	public void loadFully( String message ) throws DataNotFoundException {
		// loadFully needs a datastore name; a transient document cannot be completed from storage.
		if (datastoreName == null) {
			throw new NullPointerException("Assertion failed: document has no datastore");
		}
		int profilerLevel = application.profilerEnter( ProfilePoint.LOAD_FULLY, 0, message );
		if ( message != null ) {
			BsmLogger.earlyload.fatal( message );
		}
		Datastore datastore = getDatastore();
		DocumentData earlyData = data;
		// The change state is kept, because loading marks values as unchanged. A document edited
		// while early loaded stays CHANGED.
		byte state = getState(); // preserve state while early loading
		// A fresh, fully shaped data object is built from the same template. Only key values are
		// copied into it, so the datastore can find the row by key.
		data = new SimpleDocumentData( earlyData.getTemplate(), false, getClientId() );
		try {
			for (int i=0; i<data.size(); i++) {
				if (data.isIKey( i )) {
					// copy primary key:
					try {
						data.getI(i).setValue( earlyData.getI(i) );
					} catch (EarlyLoadException ex) {
						// doesn't occur
						application.log( ex, "Assertion failed: EarlyLoadException should not occur when accessing keys" );
					}
				}
			}
			datastore.load( this );
			// The loaded values are merged into the existing early data object instead of
			// replacing it. Changes already made to early-load fields stay in place.
			earlyData.expand( data );
			data = earlyData;
			// Only the values that were not early loaded are marked unchanged. Edits to early
			// fields before the load keep their changed flag.
			setUnchangedNotEarlyLoaded();
			setState( state ); // restore state while early loading
		} catch ( DataNotFoundException ex ) {
			// On failure the early data is restored, so the document stays usable in its
			// early-loaded form.
			data = earlyData; // restore
			throw ex;
		} finally {
			application.profilerLeave( profilerLevel );
		}
	}

	public boolean containsFreetext( String freetext, boolean caseSensitive  ) {
		return DocumentUtils.containsFreetext( this, freetext, caseSensitive );
	}

	/**
	 * matchCondition returns how often this document matches a condition.
	 *
	 * @param fieldname name of the field to check or null to check all fields.
	 * @param comparator one of SelectionCriteria.EQUAL etc.
	 * @param value your reference value to check against
	 * @param caseSensitive
	 */
	public int matchCondition( String fieldname, byte comparator, Value value, boolean caseSensitive ) {
		// no selection matches always
		if ( comparator == 10 ) {
			return 1;
		}
		int index = getIndex(fieldname);
		// A named field that does not exist matches nothing. A null or empty name checks every
		// field and counts the matches.
		if ((fieldname != null) && (fieldname.length() > 0) && (index == -1)) {
			// no field found:
			return 0;
		}
		if ( ( fieldname != null ) && ( index != -1 ) ) {
			return ( matchCondition( index, comparator, value, caseSensitive ) ) ? 1 : 0;
		} else {
			int result = 0;
			for ( int i = 0; i < size(); i++ ) {
				if ( matchCondition( i, comparator, value, caseSensitive ) ) {
					result++;
				}
			}
			return result;
		}
	}

	public boolean matchCondition( int index, byte comparator, Value value, boolean caseSensitive ) {
		return ValueUtils.matchCondition( getValue( index ), comparator, value, caseSensitive);
	}

	/**
	 * Are there any flaws in the document? Runs the ValidityChecking action of the document.
	 */
	public void validate() {
		// The flag guards against recursion when the ValidityChecking action itself calls
		// validate.
		if (validating) {
			return;
		}
		validating = true;
		// Validity is reset on each run, so earlier marks do not survive a new check.
		setValidity( null );
		Value validityChecking = getProperty( "ValidityChecking" );
		if ( ( validityChecking != null ) && ( !validityChecking.isNull() ) && ( validityChecking.stringValue() != null ) ) {
			try {
				application.performDocumentAction( this, validityChecking.stringValue() );
			} catch ( Exception ex ) {
				ExceptionFormatter.handle( application, ex );
				// A failing check script is recorded as a document-level warning (level 1), which
				// does not block save.
				DocumentValidity validity = new DocumentValidity(
						this,
						DocumentValidityTypes.WARNINGS,
						Loc.error( "ValidityCheck - Failure" ).toString( application ));
				setValidity( validity );
			}
		}
		validating = false;
	}

	/**
	 * Saves a document. Beforehand, it is validated. If the validity for this document is an error, nothing is saved (except force is set to true).
	 * If force is set to true, the document is inserted or updated in any case.
	 *
	 * @return true iff the document has really been inserted or updated
	 */
	public boolean save( boolean force ) throws DatastoreException, ApplicationException {
		return save( force, true );
	}

	/**
	 * Saves a document. Beforehand, it is validated. If the validity for this document is an error, nothing is saved (except force is set to true).
	 * If force is set to true, the document is inserted or updated in any case.
	 *
	 * @return true iff the document has really been inserted or updated
	 */
	public boolean save( boolean force, UpdateHints updateHints ) throws DatastoreException, ApplicationException {
		return save( force, true, updateHints );
	}

	/**
	 * Saves a document. Beforehand, it is validated. If the validity for this document is an error, nothing is saved (except force is set to true).
	 * If force is set to true, the document is inserted or updated in any case.
	 *
	 * @return true iff the document has really been inserted or updated
	 */
	public boolean save( boolean force, boolean checkValidity ) throws DatastoreException, ApplicationException {
		return save( force, checkValidity, UpdateHints.CHANGED_ONLY );
	}

	/**
	 * Saves a document. Beforehand, it is validated. If the validity for this document is an error, nothing is saved (except force is set to true).
	 * If force is set to true, the document is inserted or updated in any case.
	 *
	 * @param force
	 * @param checkValidity
	 * @param updateHints what should be updated if document is not new
	 * @return true iff the document has really been inserted or updated
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public boolean save( boolean force, boolean checkValidity, UpdateHints updateHints ) throws DatastoreException, ApplicationException {
		return save( force, checkValidity, updateHints, null );
	}

	/**
	 * Saves a document. Beforehand, it is validated. If the validity for this document is an error, nothing is saved (except force is set to true).
	 * If force is set to true, the document is inserted or updated in any case.
	 *
	 * @param force
	 * @param checkValidity
	 * @param updateHints what should be updated if document is not new
	 * @param actionListenerExceptions if not null, then exceptions raised by action listener  must be passed to this catcher
	 * @return true iff the document has really been inserted or updated
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public boolean save( boolean force, boolean checkValidity, UpdateHints updateHints, ExceptionHandler actionListenerExceptions ) throws DatastoreException, ApplicationException {
		// The link is built before anything else so the same key marks this document in the
		// application's saving list for the whole call; every exit path below, normal or
		// exceptional, must pass the same link to doneSaving.
		final DocumentLink link2this = new DocumentLink( this );
		// save() may be called again while this document is being saved
		if (application.isSaving( link2this )) {
			return true;
		} else if (application.isDeleting(this)) {
			// if this document is being deleted, do not save it
			return false;
		}
		application.saving( link2this );
		char saved = ' ';
		try {
			ChangeValueEvent changeValueEvent = null;
			ChangeValueEventManager changeValueEventManager = Server.getChangeValueEventManager();
			// The change-value event is only prepared for documents that already exist. It
			// captures the state before the update and is dispatched only after the datastore
			// write and the After actions have run.
			if ((changeValueEventManager != null) && (getState() != NEW)) {
				changeValueEvent = changeValueEventManager.beforeUpdate( this );
			}
			// AfterUpdate is read early so the old version can be loaded before the update. It is
			// read again further down because BeforeUpdate may change the property.
			Value afterUpdate = getProperty( "AfterUpdate" );
			Document documentBeforeUpdate = null;
			if ( application.debug() >= 3 ) {
				application.log( 2, "check validity for " + this );
			}
			if ( checkValidity ) {
				validate();
			}
			// The save goes ahead when validity is not checked, when it is forced, or when the
			// validity level is null, 0 or 1; any higher level blocks the write. For example, a
			// level of 2 set by markError stops an unforced, validated save.
			if (
					(!checkValidity)
					||
					(force)
					||
					(
							(!force)
							&&
							( ( getValidity() == null )
									||
									( getValidity().getValidity() == DocumentValidityTypes.VALID )
									||
									( getValidity().getValidity() == DocumentValidityTypes.WARNINGS ) ) ) ) {
				if ( getDatastore() == null ) {
					throw new NoDatastoreException();
				}
				if ( getState() == NEW ) {
					if ( application.debug() >= 3 ) {
						application.log( "insert( \"" + this + "\" );" );
					}
					if ( application.debug() >= 4 ) {
						application.log( debug( 0 ));
					}
					Value beforeInsert = getProperty( "BeforeInsert" );
					if ( beforeInsert != null ) {
						try {
							application.performDocumentAction( this, beforeInsert.stringValue() );
						} catch ( Throwable ex ) {
							handle( actionListenerExceptions, ex );
						}
					}
					// Figure totals are initialized before the insert, so an inserted document
					// already carries its initial figure values.
					initializeFigures();
					if ( getDatastore().insert( this ) ) {
						saved = 'i';
					}
					// Back links are only added after a successful insert call, so the target
					// documents can refer to an existing document.
					for ( BackLink backLink: BackLink.getBackLinks( this) ) {
						backLink.add( application, false, null );
					}
				} else {
					if ( application.debug() >= 3 ) {
						application.log( "update( \"" + this + "\" );" );
					}
					if ( application.debug() >= 4 ) {
						application.log( debug( 0 ));
					}
					if ( afterUpdate != null ) {
						// perform action after update on the copy of old document
						try {
							DocumentLink link = new DocumentLink( this );
							link.setDocument( null );
							link.setAccessControl( false );
							// A separate copy is loaded from the datastore without access control,
							// so the AfterUpdate action can compare against the stored state
							// through getDocumentBeforeUpdate.
							documentBeforeUpdate = application.getDocument( this.getClientId(), link, false );
						} catch ( Exception ex ) {
							application.log( ex );
						}
					}
					Value beforeUpdate = getProperty( "BeforeUpdate" );
					if ( beforeUpdate != null ) {
						try {
							application.performDocumentAction( this, beforeUpdate.stringValue() );
						} catch ( Throwable ex ) {
							handle(actionListenerExceptions, ex);
						}
					}
					List<BackLink> removedBackLinks = null;
					List<BackLink> addedBackLinks = null;
					// Back links are compared against the stored version, not against this
					// instance, because this instance already holds the new values.
					if (anyBackLinksDefined()) {
						List<BackLink> oldLinks = null;
						// to figure out what BackLinks have to be removed, let's load the old version
						// of the document from datastore:
						if (getChangeState().isPersistent()) {
							// The old copy is made with notify off and then reloaded. Copying does
							// not run AfterCreate, and reloading overwrites the copied values with
							// the stored ones.
							Document old = new Document(this, true, false);
							old.setNotifyOn( false );
							old.reload();
							oldLinks = BackLink.getBackLinks( old );
						} else {
							oldLinks = Collections.emptyList();
						}
						List<BackLink> newLinks = BackLink.getBackLinks( this);
						for ( BackLink backLink: BackLink.getRemovedLinks( oldLinks, newLinks) ) {
							// Only links in fields whose value actually changed are acted on.
							// Links that differ only because of an unchanged field are left alone.
							if ( getValue( backLink.getLinkField() ).hasChanged() ) {
								if ( removedBackLinks == null ) {
									removedBackLinks = new ArrayList<BackLink>();
								}
								removedBackLinks.add( backLink );
							}
						}
						for ( BackLink backLink: BackLink.getAddedLinks( oldLinks, newLinks) ) {
							if ( getValue( backLink.getLinkField() ).hasChanged() ) {
								if ( addedBackLinks == null ) {
									addedBackLinks = new ArrayList<BackLink>();
								}
								addedBackLinks.add( backLink );
							}
						}
					}
					// check AfterUpdate property again, maybe another action has changed it
					afterUpdate = getProperty( "AfterUpdate" );
					// The outcome of insert or update decides the return value; 'i' and 'u' also
					// select which After action runs.
					if ( getDatastore().update( this, updateHints ) ) {
						saved = 'u';
					}
					if ( removedBackLinks != null ) {
						for ( BackLink backLink: removedBackLinks ) {
							backLink.remove( application );
						}
					}
					if ( addedBackLinks != null ) {
						for ( BackLink backLink: addedBackLinks ) {
							backLink.add( application, false, null );
						}
					}
				}
			}
			// Auto numbers are only committed when something was written, so a failed or skipped
			// save does not use up a number.
			if ( saved != ' ' ) {
				autoNumberSave();
			}
			// The document leaves the saving list before the After actions run, so an After action
			// may save this document again as a real save.
			application.doneSaving( link2this );
			if (saved == 'i') {
				Value afterInsert = getProperty( "AfterInsert" );
				if ( afterInsert != null ) {
					try {
						application.performDocumentAction( this, afterInsert.stringValue() );
					} catch (Throwable ex) {
						handle(actionListenerExceptions, ex);
					}
				}
			} else if ( saved == 'u' ) {
				if ( afterUpdate != null ) {
					// perform action after update on the copy of old document
					this.documentBeforeUpdate = documentBeforeUpdate;
					try {
						application.performDocumentAction( this, afterUpdate.stringValue() );
					} catch (Throwable ex) {
						handle(actionListenerExceptions, ex);
					}
					this.documentBeforeUpdate = null;
				}
			}
			if (changeValueEvent != null) {
				Server.getChangeValueEventManager().getDispatcher().dispatch( changeValueEvent );
			}
		} // if exception pass on to caller, but don't forget to remove from 'saving' list!
		catch ( DatastoreException ex ) {
			this.documentBeforeUpdate = null;
			application.doneSaving( link2this );
			throw ex;
		} catch ( ApplicationException ex ) {
			this.documentBeforeUpdate = null;
			application.doneSaving( link2this );
			throw ex;
		} catch ( Throwable ex ) {
			this.documentBeforeUpdate = null;
			application.doneSaving( link2this );
			ExceptionFormatter.handle( application, ex );
			// Any other throwable is reported and then wrapped, so callers only ever see
			// DatastoreException or ApplicationException.
			throw new ApplicationException(ex);
		}
		return saved != ' ';
	}

	/**
	 * Without a handler the action's exception is rethrown and aborts the surrounding save or
	 * delete. With a handler the handler decides, and the operation continues unless the handler
	 * throws.
	 */
	private void handle( ExceptionHandler actionListenerExceptions, Throwable ex ) throws Throwable {
		try {
			if (actionListenerExceptions == null) {
				throw ex;
			} else {
				actionListenerExceptions.catchException( ( ex ) );
			}
		} catch (Throwable ex1) {
			throw ex1;
		}
	}


	public ValueList[] getForwardDeleteDocuments() {
		return getForwardDeleteDocuments(null);
	}

	/**
	 * Get forward delete documents, an indirectly include documents that
	 * must be deleted, too.
	 *
	 * @param result
	 */
	public ValueList[] getForwardDeleteDocuments(ValueList result) {
		// Index 1 of the result holds only links found directly in this document; index 0 collects
		// the recursive closure shared across calls.
		ValueList direct = new ValueList( application );
		for (int i=0; i<size(); i++) {
			byte type = getType(i);
			if ((type == Value.DOCUMENT_LINK) || (type == Value.COLLECTION)) {
				Value forwardDelete = getProperty(i, "ForwardDelete");
				Value deleteDocuments = getProperty(i, "DeleteDocuments");
				if ( ((forwardDelete != null) && (forwardDelete.booleanValue()))
						||
						((deleteDocuments != null) && (deleteDocuments.booleanValue()))
				) {
					Value value = getValue(i);
					if ((type == Value.DOCUMENT_LINK) && (value.documentLinkValue() != null)) {
						try {
							if (result == null) {
								result = new ValueList( application );
							}
							// Recursion only follows a link the first time it enters the shared
							// result, which stops cycles of ForwardDelete links.
							boolean addRecursive = !result.contains( value );
							result.add( value, ValueList.DISCARD_DUPLICATE);
							direct.add( value, ValueList.DISCARD_DUPLICATE);
							if (addRecursive) {
								DocumentLink link = new DocumentLink( value.documentLinkValue() );
								link.setAccessControl( false );
								Document document = application.getDocument( this.getClientId(), link, false );
								value.setValue( new DocumentLink( document ) );
								document.getForwardDeleteDocuments( result );
							}
						} catch (DatastoreException ex) {
							// vanish
						} catch (AccessException ex) {
							// vanish
						}
					} else if ((type == Value.COLLECTION) && (value.collectionValue() != null)) {
						ValueList collection = value.collectionValue();
						for (int j=0; j<collection.size(); j++) {
							Value currentValue = collection.get(j);
							if ((currentValue.getType() == Value.DOCUMENT_LINK) && (currentValue.documentLinkValue() != null)) {
								try {
									if (result == null) {
										result = new ValueList( application );
									}
									boolean addRecursive = !result.contains( currentValue );
									result.add( currentValue, ValueList.DISCARD_DUPLICATE);
									direct.add( currentValue, ValueList.DISCARD_DUPLICATE);
									if (addRecursive) {
										DocumentLink link = new DocumentLink( currentValue.documentLinkValue() );
										link.setAccessControl( false );
										Document document = application.getDocument( this.getClientId(), link, false );
										// The entry is reset to an empty link value before the
										// loaded link is set.
										currentValue.setValue(8);
										currentValue.setValue( new DocumentLink( document ));
										document.getForwardDeleteDocuments( result );
									}
								} catch (DatastoreException ex) {
									// vanish
								} catch (AccessException ex) {
									// vanish
								}
							}
						}
					}
				}
			}
		}
		Map<String, Value> properties = getProperties();
		if (properties != null) {
			for (String propertyName: properties.keySet()) {
				// Only properties named RI_... define queries whose results must be deleted too;
				// they run without access control.
				if (! propertyName.startsWith("RI_")) {
					continue;
				}
				String queryName = getProperty(propertyName).stringValue();
				Query query = application.getQueryManager().getQuery(application.getClientId(), queryName);
				if (query != null) {
					query.setContext(this);
					query.setSpecialProperty("SQL_LoadAll", new Value(true));
					query.setAccessControl(false); // uncritical since only docs to be deleted are queried
					CollectionDocument documents = application.performQuery(query);
					for (int i=0; i<documents.getDocumentCount(); i++) {
						if (result == null) {
							result = new ValueList( application );
						}
						Document document = documents.getDocument( i );
						boolean addRecursive = !result.contains( Value.create( new DocumentLink( document )));
						result.add(Value.create( new DocumentLink( document )), ValueList.DISCARD_DUPLICATE);
						direct.add(Value.create( new DocumentLink( document )), ValueList.DISCARD_DUPLICATE);
						if (addRecursive) {
							document.getForwardDeleteDocuments( result );
						}
					}
				} else {
					application.log(new RuntimeException("Assertion failed: query '"+queryName+"' as defined in '"+getType()+"' is undefined"));
				}
			}
		}
		ValueList[] returnValue = new ValueList[2];
		returnValue[0] = result;
		returnValue[1] = direct;
		return returnValue;
	}

	/**
	 * Use RIwarn_X Property key in a document template.
	 * <br>
	 * RI stands for Referential Integrity. The value of each such property is the name of a query,
	 * which is performed with this document as context.
	 *
	 * @return the documents found by all RIwarn queries
	 */
	public CollectionDocument getRIwarn() {
		return getRI("RIwarn");
	}

	/**
	 * Use RIerror_X Property key in a document template.
	 * <br>
	 * RI stands for Referential Integrity. The value of each such property is the name of a query,
	 * which is performed with this document as context.
	 *
	 * @return the documents found by all RIerror queries
	 */
	public CollectionDocument getRIerror() {
		return getRI("RIerror");
	}

	public CollectionDocument getRI( String type ) {
		CollectionDocument result = new CollectionDocument(application, false);
		Map<String, Value> properties = getProperties();
		if (properties != null) {
			for (String propertyName: properties.keySet()) {
				// Properties named type_X, for example RIwarn_X, name the queries to run.
				if (! propertyName.startsWith(type + "_")) {
					continue;
				}
				String queryName = getProperty(propertyName).stringValue();
				Query query = application.getQueryManager().getQuery(application.getClientId(), queryName);
				if (query != null) {
					query.setContext(this);
					query.setSpecialProperty("SQL_LoadAll", new Value(true));
					query.setAccessControl(false);
					result.add(application.performQuery(query), false);
				} else {
					application.log(new RuntimeException("Assertion failed: query '"+queryName+"' as defined in '"+getType()+"' is undefined"));
				}
			}
		}
		return result;
	}


	/**
	 * This method deletes both, the document and any linked documents that are marked to be deleted
	 * (see ForwardDelete property).
	 *
	 * @param archiveName
	 * @return true iff the document was really deleted
	 */
	public boolean delete(String archiveName) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		return delete( true, archiveName );
	}

	/**
	 * This method deletes both, the document and any linked documents that are marked to be deleted
	 * (see ForwardDelete property).
	 *
	 * @return true iff the document was really deleted
	 */
	public boolean remove() throws
			DatastoreException,
			AccessException,
			ApplicationException {
				return delete( ArchiveManagerContainer.DEFAULT  );
	}

	/**
	 * Alias for {@link #delete(String)}
	 *
	 * @param archiveName
	 * @return true iff the document was really deleted
	 * @throws com.cyteto.v20.datastore.DatastoreException
	 * @throws com.cyteto.v20.access.AccessException
	 * @throws ApplicationException
	 */
	public boolean remove(String archiveName) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		return delete( archiveName );
	}

	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 *
	 * @return true iff the document was really deleted
	 */
	public boolean remove( boolean topLevel ) throws
			DatastoreException,
			AccessException,
			ApplicationException {
				return delete( topLevel, ArchiveManagerContainer.DEFAULT  );
	}

	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 * @param archiveName
	 * @return true iff the document was really deleted
	 */
	public boolean remove(boolean topLevel, String archiveName) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		return delete( topLevel, archiveName );
	}

	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 * @param force if true, access rights are not checked.
	 * @param archiveName
	 * @return true iff the document was really deleted
	 */
	public boolean remove(boolean topLevel, boolean force, String archiveName ) throws
			DatastoreException,
			AccessException,
			ApplicationException {
				return delete( topLevel, force, archiveName  );
	}

	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 * @param force if true, access rights are not checked.
	 *
	 * @return true iff the document was really deleted
	 */
	public boolean remove( boolean topLevel, boolean force ) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		return delete( topLevel, force, ArchiveManagerContainer.DEFAULT  );
	}

	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 * @param archiveName
	 * @return true iff the document was really deleted
	 */
	public boolean delete(boolean topLevel, String archiveName) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		return delete( topLevel, false, archiveName  );
	}

	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 * @param force if true, access rights are not checked.
	 * @param archiveName
	 * @return true iff the document was really deleted
	 */
	public boolean delete( boolean topLevel, boolean force, String archiveName ) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		return delete( topLevel, force, archiveName, (ExceptionHandler) null);
	}


	/**
	 * This method deletes the document. Linked documents that are marked to be deleted
	 * (see ForwardDelete property) are deleted, too, if topLevel is set.
	 *
	 * @param topLevel if true, then linked documents marked to be deleted are deleted, too.
	 * @param force if true, access rights are not checked.
	 * @param archiveName
	 * @param actionListenerExceptions if not null, then exceptions raised by action listener are caught and passed onto catcher
	 * @return true iff the document was really deleted
	 * @throws ApplicationException
	 */
	public boolean delete(
			boolean topLevel,
			boolean force,
			String archiveName,
			ExceptionHandler actionListenerExceptions) throws
			DatastoreException,
			AccessException,
			ApplicationException {
		// A delete already in progress for this document returns true. Recursive deletes through
		// forward-delete links or actions therefore do not loop.
		if (application.isDeleting(this)) {
			return true;
		}
		try {
			application.deleting( this );
			// The document is registered with the archive before the persistence check, and the
			// finally block unregisters it on every path.
			ArchiveManager.registerAsDeleting(this, archiveName);

			// A document that was never stored has nothing to delete; false reports that no delete
			// happened.
			if ( getChangeState().notPersistent() ) {
				application.doneDeleting( this );
				return false;
			}
			// Dependent deletes are checked in the DEPENDENT_DELETE context, top-level deletes in
			// DEFAULT. An archive with delete override turns them into ARCHIVE or
			// DEPENDENT_ARCHIVE respectively.
			AccessContext context = AccessContext.DEPENDENT_DELETE;
			if ( topLevel ) {
				context = AccessContext.DEFAULT;
			}
			ArchiveManagerContainer archives = null;
			Server server = Server.getServer();
			if (server != null) {
				archives = Server.getServer().getComponentOfType( ArchiveManagerContainer.class );
			}
			if ( archives != null ) {
				ArchiveManager archiveManager = archives.get(archiveName);
				if (archiveManager != null) {
					if (archiveManager.getConfig().getDeleteOverride()) {
						if( context == AccessContext.DEFAULT ) {
							context = AccessContext.ARCHIVE;
						} else {
							context = AccessContext.DEPENDENT_ARCHIVE;
						}
					}
				}
			}
			// Access of 4 or more is required to delete unless force is set. The deleting mark is
			// cleared before throwing.
			if ( ( !force )
					&& ( application.getAccessManager() != null )
					&& ( application.getAccessManager().getAccess( this, context, null ) < FULL )
			) {
				application.doneDeleting( this );
				throw new AccessException( this );
			}
			final DocumentLink thisDocumentLink = new DocumentLink( this );
			Value beforeDelete = getProperty( "BeforeDelete" );
			Value afterDelete = getProperty( "AfterDelete" );
			if ( beforeDelete != null ) {
				try {
					application.performDocumentAction( this, beforeDelete.stringValue() );
				} catch (Throwable ex) {
					handle(actionListenerExceptions, ex);
				}
			}
			// BeforeDelete runs before this check, so it also runs for a document whose datastore
			// is no longer available.
			if ( getDatastore() == null ) {
				application.doneDeleting(this);
				return false;
			}
			if ( topLevel ) {
				// A sub-transaction groups the dependent deletes inside the caller's transaction,
				// if there is one.
				if ( application.currentTransaction() != null ) {
					application.currentTransaction().newSubTransaction();
				}
				// Index 0 holds the full, recursive set of forward-delete documents, not just the
				// direct ones.
				ValueList deletableSubs = getForwardDeleteDocuments()[0];
				if ( ( deletableSubs != null ) && ( deletableSubs.size() > 0 ) ) {
					for ( int s = 0; s < deletableSubs.size(); s++ ) {
						final DocumentLink link = deletableSubs.get( s ).documentLinkValue();
						link.setAccessControl( false );
						// Each sub document is loaded once here, so checkDocument returns an
						// instance in the loops below. Documents that no longer exist are skipped.
						if ( link.checkDocument() == null ) {
							try {
								application.getDocument( this.getClientId(), link, false );
							} catch ( DataNotFoundException ex ) {
								// ignore
							}
						}
					}
					if (archives != null) {
						ValueList preparable = new ValueList(deletableSubs);
						// The archive is prepared with all subs plus this document before anything
						// is deleted.
						preparable.add(new Value( new DocumentLink( this ) ));
						archives.prepareForDelete( archiveName, application, this, preparable );
					}
					try {
						for ( Value s : deletableSubs ) {
							// All subs are marked as deleting first. A sub reached again from
							// another sub is then treated as already being deleted.
							final Document sub = s.documentLinkValue().checkDocument();
							if (sub != null) {
								ArchiveManager.registerAsDeleting(sub, archiveName);
							}
						}
						// Subs are deleted in reverse order, so documents found deeper in the
						// recursion go first.
						for ( int s = deletableSubs.size() - 1; s >= 0; s-- ) {
							final Document sub = deletableSubs.get( s ).documentLinkValue().checkDocument();
							// don't delete document twice!
							if (sub != null && (!(deletableSubs.get(s).documentLinkValue().equals(thisDocumentLink)))) {
								try {
									// Each sub is reloaded so its own BeforeDelete and back links
									// see the stored state.
									sub.reload();

									// recursive call for links:
									sub.delete( false, force, archiveName );
								} catch (DataNotFoundException ex) {
									// ignore
								}
							}
						}
					} finally {
						for ( Value s : deletableSubs ) {
							final Document sub = s.documentLinkValue().checkDocument();
							if (sub != null) {
								ArchiveManager.unregisterAsDeleting(sub);
							}
						}
					}
				}
			}
			if ( application.debug() >= 3 ) {
				application.log( 2, "delete( \"" + this + "\" );" );
			}
			if ( application.debug() >= 4 ) {
				application.log( 3, debug( 0 ));
			}
			// The AdditionalInformation document is looked up before the delete, because the
			// lookup uses this document's link as its key.
			Document additionalInformation = getAdditionalInformation();
			if (this.getProperty( "FlyerFolder" ) != null) {
				final Flyer flyer = this.getApplication().getComponentOfType( Flyer.class );
				if (flyer != null) {
					boolean useAccessControl = !force;
					final Folder folder = flyer.getFolder(this, false, useAccessControl);
					if (folder != null) {
						folder.delete();
					}
				}
			}
			List<BackLink> backlinks = BackLink.getBackLinks( this);
			// With SqlDatastore2, back links are removed before the row is deleted and failures
			// are only logged. With other datastores they are removed afterwards.
			boolean sql2 = getDatastore() instanceof SqlDatastore2;
			if ( sql2 ) {
				try {
					for ( BackLink backLink: backlinks ) {
						backLink.remove( application );
					}
				} catch (Exception ex) {
					application.log( ex );
				}
			}
			getDatastore().delete( this, archiveName );
			if ( additionalInformation != null ) {
				additionalInformation.getDatastore().delete( additionalInformation, archiveName );
			}
			// remove document from UserPreferences if necessary:
			UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
			// Stored user preferences that point to this document are cleared.
			userPreferences.removeAll( new DocumentLink( this ) );

			if ( !sql2 ) {
				for ( BackLink backLink: backlinks ) {
					backLink.remove( application );
				}
			}
			if ( afterDelete != null ) {
				try {
					application.performDocumentAction( this, afterDelete.stringValue() );
				} catch (Throwable ex) {
					handle(actionListenerExceptions, ex);
				}
			}
		} catch ( Throwable ex ) {
			// A constraint violation is wrapped directly. For other errors, an
			// ApplicationException or AccessException found at the root is rethrown unwrapped, so
			// callers can tell a refused delete from a technical failure.
			if (ex instanceof ConstraintViolationException) {
				throw new ApplicationException(ex);
			}
			Throwable rootCause = ExceptionUtils.findRootCause(ex);
			if (rootCause instanceof ApplicationException) {
				throw (ApplicationException) rootCause;
			} else if (rootCause instanceof AccessException) {
				throw (AccessException) rootCause;
			}
			ExceptionFormatter.handle( application, ex );
			throw new ApplicationException( ex );
		} finally {
			application.doneDeleting( this );
			ArchiveManager.unregisterAsDeleting(this);
		}
		// True is also returned when the datastore was present and the delete completed, even if
		// After actions reported errors to a handler.
		return true;
	}

	public void setValidity( DocumentValidity validity ) {
		this.validity = validity;
	}

	public DocumentValidity getValidity() {
		return getValidity( false );
	}

	public DocumentValidity getValidity( boolean create ) {
		if ( ( validity == null ) && create ) {
			validity = new DocumentValidity( this );
		}
		return validity;
	}

	public void acceptChange() {
		setValidity(null);
		Value acceptChange = getProperty( "AcceptChange" );
		if ( acceptChange != null ) {
			try {
				application.performDocumentAction( this, acceptChange.stringValue() );
			} catch ( Exception ex ) {
				ExceptionFormatter.handle( application, ex );
			}
		}
	}

	public void setChanged() {
		for ( int i = 0; i < data.size(); i++ ) {
			if (isLoaded(i)) {
				// Only loaded values are touched. Unloaded values of an early document would throw
				// on access.
				try {
					data.getI( i ).setChanged();
				} catch (EarlyLoadException ex) {
					// will not occur
				}
			}
		}
	}

	public void setUnchanged() {
		for ( int i = 0; i < data.size(); i++ ) {
			if (isLoaded(i)) {
				try {
					data.getI( i ).setUnchanged();
				} catch (EarlyLoadException ex) {
					// will not occur
				}
			}
		}
		data.setAccessRightsUnchanged();
	}

	public void setUnchangedNotEarlyLoaded() {
		for ( int i = 0; i < data.size(); i++ ) {
			if (isLoaded(i)) {
				if (!isEarlyLoad( i )) {
					try {
						data.getI( i ).setUnchanged();
					} catch (EarlyLoadException ex) {
						// document was loaded fully before, so will have no early load exception
					}
				}
			}
		}
		data.setAccessRightsUnchanged();
	}

	public String stringValue( int index ) {
		return getValue( index ).stringValue();
	}

	public long longValue( int index ) {
		return getValue( index ).longValue();
	}

	public int intValue( int index ) {
		return getValue( index ).intValue();
	}

	public double doubleValue( int index ) {
		return getValue( index ).doubleValue();
	}

	public double floatValue( int index ) {
		return getValue( index ).floatValue();
	}

	public Color colorValue( int index ) {
		return getValue( index ).colorValue();
	}

	public boolean booleanValue( int index ) {
		return getValue( index ).booleanValue();
	}

	public DateTime dateTimeValue( int index ) {
		return getValue( index ).dateTimeValue();
	}

	public DateTime dateValue( int index ) {
		return getValue( index ).dateValue();
	}

	public DateTime timeValue( int index ) {
		return getValue( index ).timeValue();
	}

	public ValueList collectionValue( int index ) {
		return getValue( index ).collectionValue();
	}

	public List<Value> listValue( int index ) {
		return getValue( index ).listValue();
	}

	public DocumentLink documentLinkValue( int index ) {
		return getValue( index ).documentLinkValue();
	}

	public String stringValue( String field ) {
		return getValue( field ).stringValue();
	}

	public long longValue( String field ) {
		return getValue( field ).longValue();
	}

	public int intValue( String field ) {
		return getValue( field ).intValue();
	}

	public double doubleValue( String field ) {
		return getValue( field ).doubleValue();
	}

	public double floatValue( String field ) {
		return getValue( field ).floatValue();
	}

	public Color colorValue( String field ) {
		return getValue( field ).colorValue();
	}

	public boolean booleanValue( String field ) {
		return getValue( field ).booleanValue();
	}

	public DateTime dateTimeValue( String field ) {
		return getValue( field ).dateTimeValue();
	}

	public DateTime dateValue( String field ) {
		return getValue( field ).dateValue();
	}

	public DateTime timeValue( String field ) {
		return getValue( field ).timeValue();
	}

	public ValueList collectionValue( String field ) {
		return getValue( field ).collectionValue();
	}

	public List<Value> listValue( String field ) {
		return getValue( field ).listValue();
	}

	public DocumentLink documentLinkValue( String field ) {
		return getValue( field ).documentLinkValue();
	}

	/**
	 * Returns true iff doc has the same fields and values like this document.
	 * <p>
	 * Please note, that transient fields are also compared. Furthermore,
	 * early load fields are included, too.
	 * </p>
	 */
	public boolean equalValues( Document doc ) {
		if ( size() != doc.size() ) {
			return false;
		}
		for ( int i = 0; i < doc.size(); i++ ) {
			if ( isKey( i ) != doc.isKey( getName( i ) ) ) {
				return false;
			}
			if ( getValue( doc.getName(i) ) == null ) {
				return false;
			}
			if ( !getValue( doc.getName( i ) ).compareTo( Value.EQUAL, doc.getValue( i ) ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true iff this document contains all fields with their content of doc, but may contain even more fields.
	 */
	public boolean contains( Document doc ) {
		for ( int i = 0; i < doc.size(); i++ ) {
			if ( getIndex( doc.getName( i ) ) == -1 ) {
				return false;
			}
			if ( getValue( doc.getName( i ) ) == null ) {
				if ( getValue( i ) != null ) {
					return false;
				}
			} else if ( !getValue( doc.getName( i ) ).compareTo( Value.EQUAL, doc.getValue( i ) ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares this document to another one. Only keys are compared, all their names and values.
	 * If this document or document doc has a field missing in the other or has another value,
	 * then false is returned. Which field is not equal is not detected yet.
	 * It is also checked, if a field is marked as key or not.
	 */
	public boolean equalKeys( Document document ) {
		for ( int i = 0; i < size(); i++ ) {
			if ( isKey( i ) ) {
				String name = getName( i );
				if ( !document.hasValue( name ) ) {
					return false;
				}
				if ( !document.isKey( name ) ) {
					return false;
				}
				if ( !document.getValue( name ).compareTo( Value.EQUAL, getValue( i ) ) ) {
					return false;
				}
			}
		}
		for ( int i = 0; i < document.size(); i++ ) {
			if ( document.isKey( i ) ) {
				String name = document.getName( i );
				if ( !hasValue( name ) ) {
					return false;
				}
				if ( !isKey( name ) ) {
					return false;
				}
				if ( !getValue( name ).compareTo( Value.EQUAL, document.getValue( i ) ) ) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * If document has a field "Foo" that is a collection, then the type of collection items is
	 * returned, which is defined by the property "DefaultType".
	 * If no such property is defined, but the AllowedDocumentType property, a DOCUMENTLINK type is returned.
	 * Otherwise type 0 is returned.
	 *
	 * @param index the zero based position i.e. first field has zero index
	 * @return the expected type inside the collection.
	 */
	public byte getDefaultType( int index ) {
		Value value = getValue( index );
		if ( value.getType() == Value.COLLECTION ) {
			// -1 marks no DefaultType. AllowedDocumentType then means links (8); otherwise the
			// type falls back to 0.
			byte type = -1;
			Value defaultType = getProperty( index, "DefaultType" );
			if ( defaultType != null ) {
				type = Value.type( defaultType.stringValue() );
			} else {
				defaultType = getProperty( index, "AllowedDocumentType" );
				if ((defaultType != null)
						&& (defaultType.stringValue() != null)) {
					return Value.DOCUMENT_LINK;
				}
			}
			if ( type == -1 ) {
				type = Value.STRING;
			}
			return type;
		} else {
			return value.getType();
		}
	}

	/**
	 * Usage of navigator? If the field's value is a collection or a document link, it is navigatable
	 * by default.
	 * If you want to overwrite this, just add a boolean property "Navigation" to the value.
	 * You may add a "Navigation" property to the document, too. Here, the only allowed values are "NONE" and "ALL".
	 */
	public boolean isNavigatable( int index ) {
		// A field's own Navigation property wins. The document property only accepts ALL or NONE,
		// and any other value falls back to link and collection fields being navigatable.
		Value navigation = getProperty( index, "Navigation" );
		if ( navigation != null ) {
			return navigation.booleanValue();
		} else {
			navigation = getProperty( "Navigation" );
			if ( navigation != null ) {
				if ( navigation.stringValue().equals( "ALL" ) ) {
					return true;
				} else if ( navigation.stringValue().equals( "NONE" ) ) {
					return false;
				}
			}
			if ( ( getValue( index ).getType() == Value.DOCUMENT_LINK )
					|| ( getValue( index ).getType() == Value.COLLECTION ) ) {
				return true;
			}
			return false;
		}
	}

	/**
	 * @see #isNavigatable(int)
	 * @see #getNavigatable
	 */
	public int getNavigatableCount() {
		int result = 0;
		for ( int i = 0; i < size(); i++ ) {
			if ( isNavigatable( i ) ) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns the n'th navigatable field number.
	 * E.g. if fields 0, 2 and 3 are navigatable, getNavigatable(0) returns 0
	 * and getNavigatable(2) returns 3.
	 * If there is no such field, -1 is returned.
	 *
	 * @see #isNavigatable(int)
	 * @see #getNavigatableCount
	 */
	public int getNavigatable( int n ) {
		int counter = 0;
		for ( int i = 0; i < size(); i++ ) {
			if ( isNavigatable( i ) ) {
				if ( counter == n ) {
					return i;
				}
				counter++;
			}
		}
		return -1;
	}

	public Value getNavigatableValue( int n ) {
		return getValue( getNavigatable( n ) );
	}

	/**
	 * Reloads the document from the datastore.
	 */
	public void reload() throws DatastoreException {
		// Values held aside for wrong types are dropped, since the stored values replace them.
		clearWrongTypeValues();
		// An early document reloads by loading fully, which keeps its change state. A full
		// document reloads and is marked saved and unchanged.
		if ( data.isEarlyLoad() ) {
			loadFully( "reload: " + getType() );
		} else {
			if ( datastoreName == null ) {
				throw new NoDatastoreException();
			}
			Datastore datastore = getDatastore();
			if (datastore != null) {
				datastore.reload( this );
			}
			setChangeState( ChangeState.Saved );
			setUnchanged();
		}
		if ( application instanceof Gui5Application) {
			( (Gui5Application) application).getCommitBuffer().wasReloaded( this );
		}
		Value afterReload = getProperty( "AfterReload" );
		if ( ( afterReload != null ) && (application != null) ) {
			try {
				application.performDocumentAction( this, afterReload.stringValue() );
			} catch (Exception ex) {
				application.log( ex );
			}
		}
	}

	public void setNonPersistentValues() {
		try {
			recalculateFigures( new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ), true, false );
		} catch (Exception ex) {
			application.log( ex );
		}
		try {
			FieldFlyerUtils.setFlyerFolderInfo( this );
		} catch (Exception ex) {
			application.log( ex );
		}
		try {
			for ( int i = 0; i < size(); i++ ) {
				Value property = getProperty( i, "AutoFillCollection" );
				// Only transient collection fields are auto-filled. The fill is marked unchanged
				// and the state restored, so viewing does not make the document dirty.
				boolean autoFillCollection = property != null && property.booleanValue() && getType( i ) == Value.COLLECTION && !isPersistent( i );
				if ( autoFillCollection ) {
					ValueList collection = getField( i ).getAvailableValues( application );
					ChangeState state = getChangeState();
					setValue( i, collection );
					getValue( i ).setUnchanged();
					setChangeState( state );
				}
			}
		} catch (Exception ex) {
			application.log(ex);
		}
	}

	/**
	 * Use this method to output the document for end-user.
	 *
	 * @see #getLocalizedValue(int,Value,Translator)
	 */
	@Override
	public String getLocalizedValue( String fieldname ) {
		return getLocalizedValue( getIndex( fieldname ) );
	}

	/**
	 * Use this method to output the document for end-user.
	 *
	 * @see #getLocalizedValue(int,Value,Translator)
	 */
	public String getLocalizedValue( int index ) {
		return getLocalizedValue( index, getValue( index ) );
	}

	/**
	 * Returns a localized representation of the value passed as parameter.
	 *
	 * @see #getLocalizedValue(int,Value,Translator)
	 */
	public String getLocalizedValue( String fieldname, Value value ) {
		return getLocalizedValue( getIndex( fieldname ), value );
	}

	/**
	 * Returns a localized representation of the value passed as parameter.
	 *
	 * @see #getLocalizedValue(int,Value,Translator)
	 */
	public String getLocalizedValue( int index, Value value ) {
		return getLocalizedValue( index, value, application );
	}

	/**
	 * Returns a localized representation of the value passed as parameter,
	 * formatted according to the field at the given index.
	 */
	public String getLocalizedValue( int index, Value value, Translator translator ) {
		return DocumentUtils.formatAndLocalize( translator, value, new DocumentBasedField(this, index) );
	}

	/**
	 * @see #getLocalizedValue(int,Value,Translator)
	 */
	public String getLocalizedValue( int index, Value value, String language ) {
		return DocumentUtils.formatAndLocalize( language, value, new DocumentBasedField(this, index));
	}

	public String getValueForLocalization( int index, String localization, Application application ) {
		return DocumentUtils.delocalizeValue( localization, new DocumentBasedField(this, index), application);
	}

	/**
	 * Uses translator of the application.
	 */
	public String getCaption( String fieldName ) {
		return getCaption( getIndex( fieldName ) );
	}

	/**
	 * Uses translator of the application.
	 */
	public String getCaption( int index ) {
		return getCaption( index, application );
	}

	/**
	 * Gets the caption of a field as defined by "Caption" property of the template. If there is no such Caption property,
	 * the field name is used instead.
	 *
	 * @param index field number
	 * @param translator used for localization. if this parameter is not null, then the translate method of the translator translates the
	 * returned value.
	 * @return the caption or the field name
	 */
	public String getCaption( int index, Translator translator ) {
		String caption = null;
		final Value altCaption = getProperty( index, "Caption" );
		if ( altCaption != null ) {
			caption = altCaption.stringValue();
		} else {
			caption = getName( index );
		}
		// A null translator returns the raw caption or field name.
		return translator == null ? caption : translator.getCaption( "Document", caption );
	}

	/**
	 * If fieldname contains a "." , then the document links are followed.
	 *
	 * @param fieldname field name possibly containing "."
	 * @param isTemplate is the first part of the name a template name?
	 * @param localized is the first field name localized?
	 *
	 * @return the caption or null when the field or a linked document is not found
	 */
	public String getCaption( String fieldname, boolean isTemplate, boolean localized) {
		// A dotted name is resolved by following links to the document owning the last segment.
		if (fieldname.indexOf(".") == -1) {
			int index = getIndex( fieldname, localized );
			return index == -1 ? null : getCaption( index );
		} else {
			try {
				Document document = followLinks( fieldname, isTemplate, localized, false, false );
				if ( document == null ) {
					return null;
				}
				return document.getCaption( fieldname.substring( fieldname.lastIndexOf( "." )+1 ), isTemplate, localized );
			} catch ( DataNotFoundException ex ) {
				return null;
			} catch ( AccessException ex ) {
				return null;
			}
		}
	}

	public Value getLinkedValue( Document document, String fieldName, boolean isTemplate ) throws AccessException, DataNotFoundException {
		return getLinkedValue( document, fieldName, isTemplate, false );
	}

	public Value getLinkedValue( Document document, String fieldName, boolean isTemplate, boolean localized ) throws AccessException, DataNotFoundException {
		DatedValue value = getLinkedValue( document, fieldName, isTemplate, localized, null, null, true );
		return value == null ? null : value.getValue();
	}

	/**
	 * Gets the value of the field addressed by a path like "Address.ZipCode".
	 *
	 * @param document the document holding the field. If null, the path in fieldName is followed from this document.
	 * @param fieldName the field name; the part after the last "." is the field name in the target document
	 * @param isTemplate is the source document given as a Template?
	 * @param localized Use a localized <code>fieldName</code>
	 * @return the value or null, if the field or document is not found
	 * @throws com.cyteto.v20.access.AccessException
	 * @throws com.cyteto.v20.datastore.DataNotFoundException
	 */
	public DatedValue getLinkedValue( Document document, String fieldName, boolean isTemplate, boolean localized,
			FigureParam figureParam, FigureAgeDefinition maxAge, boolean useAccessControl ) throws AccessException, DataNotFoundException {
		if ( document == null ) {
			document = followLinks( fieldName, isTemplate, localized, false, useAccessControl );
		}
		if ( document == null ) {
			return null;
		}
		// Only the part after the last dot names the field in the target document.
		int fieldIndex = document.getIndex( fieldName.substring( fieldName.lastIndexOf( "." )+1 ), localized );
		if (fieldIndex == -1) {
			application.log( 0, "Cannot get linked value. Document '" + document + "'" +
					" does not have a '" + fieldName.substring( fieldName.lastIndexOf( "." )+1 ) + "'" +
					" field." );
			return null;
		} else {
			if (useAccessControl) {
				final int access = document.getAccess(fieldIndex);
				// Access of 2 or more allows reading. Access 1 allows reading only descriptive
				// fields, such as the ones shown in a link caption.
				final boolean hasAccess = (access >= READ) || ((access == EXISTENCE) && document.isDescriptive(fieldIndex));
				if (!hasAccess) {
					throw new AccessException( new LocalizedString( "Access", "Access denied to field '$0' of document '$1'", document.getName( fieldIndex ), document ) );
				}
			}
			return document.getValue( fieldIndex, figureParam, maxAge );
		}
	}

	/**
	 * @param fieldIndex
	 * @param figureParam for getting total AND section figure
	 * @param maxAge
	 * @return the value of the field, for figure fields the figure value
	 */
	public DatedValue getValue( int fieldIndex, FigureParam figureParam, FigureAgeDefinition maxAge ) {
		return getValue( fieldIndex, figureParam, maxAge, true );
	}

	public DatedValue getValue( int fieldIndex, FigureParam figureParam, FigureAgeDefinition maxAge, boolean recalculateOutdated ) {
		// Figure values are only used when a figure parameter is given and the field has a Figure
		// property. Otherwise the stored value is returned with no date.
		if ( ( figureParam != null ) && ( J.notNull( getProperty( fieldIndex, "Figure" ) ))) {
			// A total request for a field with CalculateTotalFigure false falls back to the stored
			// value, except in report display mode.
			if ( getProperty( fieldIndex, "CalculateTotalFigure", new Value(true) ).booleanValue() || (!figureParam.isTotal())
					|| ((maxAge.getAgeMode() != null) && (maxAge.getAgeMode().equals(FigureAgeMode.REPORT_DISPLAY)))) {
				Result figure = getFigure( application.getFiguresManager(), fieldIndex, figureParam.forDocument( this ), maxAge, recalculateOutdated );
				if ( figure != null ) {
					if ( figure.getType().isValid() ) {
						return figure.getValue();
					} else {
						return new SimpleDatedValue( new Value( Loc.system( "Error" ).toString( application )), null );
					}
				}
			}
			return new SimpleDatedValue( getValue( fieldIndex ), null);
		} else {
			return new SimpleDatedValue( getValue( fieldIndex ), null);
		}
	}

	public int getLinkedIndex( Document document, String fieldName, boolean isTemplate, boolean localized ) throws AccessException, DataNotFoundException {
		if ( document == null ) {
			document = followLinks( fieldName, isTemplate, localized, false, true );
		}
		if ( document == null ) {
			return -1;
		}
		return document.getIndex( fieldName.substring( fieldName.lastIndexOf( "." )+1 ), localized );
	}

	public void autoNumbersAfterCreate() {
		autoNumbersAfterCreate( true );
	}

	public void autoNumbersAfterCreate( boolean initializeFields ) {
		for ( int i = 0; i < size(); i++ ) {
			Value autoNumberAfterCreate = getProperty( i, "AutoNumberAfterCreate" );
			if ( ( autoNumberAfterCreate != null ) && autoNumberAfterCreate.booleanValue()) {
				try {
					autoNumber( i );
				} catch (Exception ex) {
					ExceptionFormatter.handle( application, ex );
				}
			}
			if ( initializeFields ) {
				initialize( i, null );
			}
		}
	}


	/**
	 * @param name name of field to be initialized or of a field of a related document.
	 */
	public void initialize( String name ) {
		initialize( name, null );
	}

	/**
	 * Initializes one ore several comma separated fieldnames.
	 *
	 * @param name name of field to be initialized or of a field of a related document.
	 * @param context the context in which InitialValue scripts are evaluated. Use this context to add additional objects
	 * that can be used in the InitialValue script.
	 */
	public void initialize( String name, EvaluationContext context ) {
		// Field lists may be separated by spaces or commas.
		if ( ( name.indexOf( ' ' ) == -1 ) && ( name.indexOf( ',' ) == -1 ) ) {
			initializeField( name, context );
		} else {
			StringTokenizer i = new StringTokenizer( name, " ," );
			while ( i.hasMoreTokens() ) {
				String nextName = i.nextToken();
				initializeField( nextName, context );
			}
		}
	}

	private void initializeField( String fieldName, EvaluationContext context ) {
		// A dotted name initializes a field in the linked document or documents, which are then
		// saved.
		int index = fieldName.indexOf( '.' );
		if ( index == -1 ) {
			int fieldIndex = getIndex( fieldName );
			if ( fieldIndex != -1 ) {
				initialize( fieldIndex, context );
			} else {
				application.log("Field '" + fieldName + "' not found in document " + this
						+ " (template property: InitializeOnChange=\"" + fieldName + "\")"
				);
			}
		} else {
			// name contains a dot. Do initialization in linked document(s):
			String linkedFieldName = fieldName.substring( 0, index );
			String fieldToInitialize = fieldName.substring( index + 1 );
			int fieldIndex = getIndex( linkedFieldName );
			if ( fieldIndex != -1 ) {
				if ( getType( linkedFieldName ) == Value.DOCUMENT_LINK ) {
					try {
						Document doc = application.load( documentLinkValue( linkedFieldName ) );
						if ( doc != null ) {
							doc.initialize( fieldToInitialize, context );
							doc.save( false );
						}
					} catch ( Exception ex ) {
						BSM.fatal( ex, "Error creating InitialValue=\"" + fieldName + "\"' of template '" + getType() + "'" );
					}
				} else if ( getType( linkedFieldName ) == Value.COLLECTION ) {
					for ( Value link: collectionValue( linkedFieldName ) ) {
						try {
							Document sub = application.load( link.documentLinkValue() );
							if ( sub != null ) {
								sub.initialize( fieldToInitialize, context );
								sub.save( false );
							}
						} catch ( Exception ex ) {
							BSM.fatal( ex, "Error creating InitialValue=\"" + fieldName + "\"' of template '" + getType() + "'" );
						}
					}
				}
			} else {
				application.log("Field '" + linkedFieldName + "' not found in document " + this
						+ " (template property: InitializeOnChange=\"" + fieldName + "\")"
				);
			}
		}
	}

	private void initialize( int index, EvaluationContext context ) {
		Value initialValueProperty = getProperty( index, "InitialValue" );

		if (application != null) {
			// A client-specific InitialValue_<clientId> overrides the general InitialValue.
			Value initalValuePropertyClient = getProperty(index, "InitialValue_" + application.getClientId());
			if (J.notNull(initalValuePropertyClient)) {
				initialValueProperty = initalValuePropertyClient;
			}
		}

		Value initialValueOverwriteProperty = getProperty( index, "InitialValueOverwrite" );
		// With InitialValueOverwrite false an existing non-null value is kept.
		if ((J.notNull(initialValueOverwriteProperty)) && (!initialValueOverwriteProperty.booleanValue())) {
			// overwriting not allowed, if value is not null:
			if (!getValue(index).isNull()) {
				return;
			}
		}
		if ( J.notNull(initialValueProperty) ) {
			String text = initialValueProperty.stringValue();
			// A bshclass: prefix runs a script file from the scripts directory; its result becomes
			// the value.
			if ( text.startsWith( "bshclass:" )) {
				text = StringUtils.after( text, "bshclass:" ).trim();
				ContextParameters param = new ContextParameters( this );
				param.setSource( getName( index ));
				param.setEvaluationContext( context );
				String fileName = Fullname.fullname( "scripts/"+text );
				try {
					BshUtils.runAsClass( new File( fileName ), param );
					setValue( index, param.getResultValue() );
				} catch ( Exception ex ) {
					BSM.fatal( ex, "Error calculating initial value for field '"+getName(index)+"' in document: " + this );
				}
			} else {
				final FigureAgeDefinition maxAge = new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY );
				final Map<String, Value> variables = application == null ? null : application.getApplicationValues();
				final FigureParam param = BasicParam.total( this, false );
				// A value starting with "^.|" is taken as an encoded document link, not as an
				// expression.
				if (text.startsWith("^.|")) {
					// a document link is expected as "initial value"
					try {
						setValue( index, new DocumentLink(text) );
					} catch (MalformedDocumentLinkException ex) {
						BSM.fatal( ex, "Invalid document link '" + text + "' in InitialValue of field '" + getName(index) + "' of template '" + getType() +"'" );
					}
				} else {
					try {
						Expression expression = Expression.parse( text );
						DatedValue initialValue = expression.eval( context, param, false, maxAge, variables );
						if ( initialValue != null ) {
							Value value = initialValue.getValue();
							// For collection fields the result is wrapped: a collection is copied
							// entry by entry, a single non-null value becomes a one-entry list.
							if ( getType( index ) != Value.COLLECTION ) {
								setValue( index, value );
							} else {
								ValueList initialCollection = new ValueList();
								if ( value.getType() == Value.COLLECTION ) {
									for ( Value collectionEntrie: value.collectionValue() ) {
										initialCollection.add( collectionEntrie,  ValueList.DISCARD_DUPLICATE );
									}
								} else if ( J.notNull(value) ) {
									initialCollection.add( value,  ValueList.DISCARD_DUPLICATE );
								}
								setValue( index, initialCollection );
							}
						}
					} catch ( com.cyteto.v20.parser.report.ParseException ex ) {
						BSM.fatal( ex, "Error in InitialValue=\"" + text + "\" of field '" + getName(index) + "' of template '" + getType() + "'" );
					} catch ( AccessException ex ) {
						BSM.fatal( ex, "Error creating InitialValue=\"" + text + "\" of field '" + getName(index) + "' of template '" + getType() + "'" );
					}
				}
			}
		} else {
			final Value property = getProperty( index, "Figure" );
			// A figure field without InitialValue is recalculated with age 0 and CURRENT mode, but
			// only for stored documents.
			if (( !J.isNull( property ) ) && (getChangeState().isPersistent()) ) {
				final FigureAgeDefinition maxAge = new FigureAgeDefinition( 0.0, FigureAgeMode.CURRENT );
				recalculateFigure( getName( index ), maxAge, false, true, false );
			}
		}
	}

	/**
	 * Generates a number for the field according to its AutoNumber property.
	 * Key fields of documents that are not new are skipped.
	 *
	 * @param fieldname is either one or several comma separated fieldnames
	 * @throws NumberExceededException
	 * @throws AutoNumberException
	 * @throws com.cyteto.v20.datastore.DatastoreException
	 */
	public void autoNumber( String fieldname ) throws NumberExceededException, AutoNumberException, DatastoreException {
		autoNumber( fieldname, false, null );
	}

	/**
	 * Generates a number for the field according to its AutoNumber property.
	 * Key fields of documents that are not new are skipped.
	 *
	 * @param fieldname is either one or several comma separated fieldnames
	 * @param generateNext passed on to the number generation
	 * @throws NumberExceededException
	 * @throws AutoNumberException
	 * @throws com.cyteto.v20.datastore.DatastoreException
	 */
	public void autoNumber( String fieldname, boolean generateNext ) throws NumberExceededException, AutoNumberException, DatastoreException {
		autoNumber( fieldname, generateNext, null );
	}

	/**
	 * Generates a number for the field according to its AutoNumber property.
	 * Key fields of documents that are not new are skipped.
	 *
	 * @param fieldname is either one or several comma separated fieldnames
	 * @param generateNext passed on to the number generation
	 * @param lastNumber The value you want to use for AutoNumber of this Document
	 * @throws NumberExceededException
	 * @throws AutoNumberException
	 * @throws com.cyteto.v20.datastore.DatastoreException
	 */
	public void autoNumber( String fieldname, boolean generateNext, String lastNumber ) throws NumberExceededException, AutoNumberException, DatastoreException {
		// Comma lists are split and each name is numbered on its own.
		if (fieldname.indexOf( "," ) != -1) {
			for (String name: fieldname.split( "," )) {
				autoNumber( name, generateNext, lastNumber );
			}
		} else {
			if (!hasValue( fieldname )) {
				return;
			}
			int index = getIndex( fieldname );
			// do the following check only when update an existing document
			if ((getState() != NEW) && isKey( index )) {
				return;
			}
			Value property = getProperty( index, "AutoNumber" );
			String type = null;
			if ( property != null ) {
				type = property.stringValue();
			}
			AutoNumbers autoNumbers = application.getComponentOfType( AutoNumbers.class );
			autoNumbers.generateNumber( this, type, fieldname, generateNext, lastNumber );
		}
	}

	public void autoNumber( int index ) throws NumberExceededException, AutoNumberException, DatastoreException {
		autoNumber( getName( index ) );
	}

	public boolean hasAutoNumber( int index ) {
		return getProperty( index, "AutoNumber" ) != null;
	}

	protected void autoNumberSave() throws DatastoreException, ApplicationException {
		AutoNumbers autoNumbers = application.getAutoNumbers();
		for ( int i = 0; ( autoNumbers != null ) && ( i < size() ); i++ ) {
			if ( getProperty( i, "AutoNumber" ) != null ) {
				autoNumbers.saveNumber( this, getProperty( i, "AutoNumber" ).stringValue(), getName( i ) );
			}
		}
	}


	/**
	 * Clears the whole document. All fields will be removed.
	 */
	public void clear() {
		// Fields are removed from the front until none remain.
		while ( data.size() > 0 ) {
			data.remove( 0 );
		}
		this.touch();
		earlyLoadCount = -1;
	}

	/**
	 * @param create if true, then the AdditionalInformation is created if none exists yet.
	 * @return the AdditionalInformation document or null.
	 */
	public Document getAdditionalInformation( boolean create ) {
		Document additionalInformation = getAdditionalInformation();
		if ( ( additionalInformation == null ) && create ) {
			if ( additionalInformation == null ) {
				if ( datastoreName == null ) {
					if ( !application.hasTemplate( "AdditionalInformation" ) ) {
						return null;
					}
					additionalInformation = application.createDocument( "AdditionalInformation" );
				} else {
					if ( !application.hasTemplate( datastoreName, "AdditionalInformation" ) ) {
						return null;
					}
					additionalInformation = application.createDocument( datastoreName, "AdditionalInformation" );
				}
				additionalInformation.setAccessRights( getAccessRights() );
			}
			additionalInformation.setValue( "Document", new DocumentLink( this ));
			return additionalInformation;
		}
		return additionalInformation;
	}

	/**
	 * @return true iff document has an AdditionalInformation
	 */
	public boolean hasAdditionalInformation() {
		return getAdditionalInformation() != null;
	}

	protected Document getAdditionalInformation() {
		// The AdditionalInformation document is keyed by a link to this document. Loading it fills
		// the link's cached document, or leaves it null if none exists.
		DocumentLink link2additionalInformation = new DocumentLink();
		if ( datastoreName != null ) {
			link2additionalInformation.setDatastore( datastoreName );
		} else {
			link2additionalInformation.setDatastore( application.getCurrentDatastoreName() );
		}
		link2additionalInformation.setDocumentType( "AdditionalInformation" );
		link2additionalInformation.addKey( new Value( new DocumentLink( this ) ) );
		link2additionalInformation.setAccessControl( false );
		try {
			application.getDocument( this.getClientId(), link2additionalInformation, false );
		} catch ( AccessException ex ) {
			ExceptionFormatter.handle( ex );
		} catch ( DataNotFoundException ex ) {
			// ignore
		}
		return link2additionalInformation.checkDocument();
	}

	/**
	 * uses compare. This only returns false if a difference was found.
	 */
	@Override
	public boolean equals( Object object ) {
		if (object == null) {
			return false;
		}
		if (object instanceof Document) {
			return compare( this, (Document) object ) == null;
		} else {
			// Comparing with a non-Document throws instead of returning false.
			throw new NullPointerException( "Cannot compare Document with " + object.getClass() );
		}
	}

	/**
	 * compares all fields of two documents by name and value.
	 *
	 * @return null, if both documents are equal, otherwise the differences
	 */
	public static DocumentDifference compare(Document left, Document right) {
		if ((left == null) || (right == null)) {
			throw new NullPointerException( "Cannot compare a document to <null>" );
		}
		DocumentDifference result = null;
		for (int i=0; i<left.size(); i++) {
			String name = left.getName( i );
			if (! right.hasValue( name )) {
				if (result == null) {
					result = new DocumentDifference();
				}
				result.addDifference( DocumentDifference.RIGHT_FIELD_MISSING, name );
			} else {
				// Fields are compared by name, so order does not matter. Codes: 2 is missing on
				// the right, 3 is a different value, 1 is missing on the left.
				if (!left.getValue( i ).compareTo( Value.EQUAL, right.getValue( name ) )) {
					if (result == null) {
						result = new DocumentDifference();
					}
					result.addDifference( DocumentDifference.VALUES_DIFFERENT, name );
				}
			}
		}
		for (int i=0; i<right.size(); i++) {
			String name = right.getName( i );
			if (! left.hasValue( name )) {
				if (result == null) {
					result = new DocumentDifference();
				}
				result.addDifference( DocumentDifference.LEFT_FIELD_MISSING, name );
			}
		}
		return result;
	}

	public boolean actionsActivated() {
		// Transient documents always run actions. A named datastore that is no longer available
		// runs none.
		if ( datastoreName == null ) {
			return true;
		}
		Datastore datastore = getDatastore();
		if (datastore == null) {
			// it might be that datastore has been removed from server:
			return false;
		}
		return datastore.actionsActivated();
	}

	public void moveField( String field, String target ) {
		if ( data instanceof SimpleDocumentData ) {
			try {
				if ( getLoadStatus() != FULLY_LOADED && getChangeState().isPersistent()) {
					try {
						loadFully( "moveField: " + getType() + "." + field );
					} catch ( DataNotFoundException ex ) {
						application.log( ex, "Cannot move unloaded values, because document has been deleted in the meantime." );
					}
				}
				data = new FlexibleDocumentData( data, DocumentData.COPY_ALL );
				application.logDebug("Upgrade to FlexibleDocumentData");
			} catch (EarlyLoadException e) {
				// can't occur
			}
		}
		data.move(field, target);
	}

	/**
	 * Removes the referenced document instances from all loaded document links.
	 */
	public void unlinkDocumentLinks() {
		boolean savedNotify = notify;
		notify = false;
		for ( int i = 0; i < size(); i++ ) {
			if ( isLoaded( i ) ) {
				if ( getValue( i ).getType() == Value.DOCUMENT_LINK ) {
					DocumentLink currentLink = documentLinkValue( i );
					if ( ( currentLink != null ) && ( currentLink.checkDocument() != null ) ) {
						currentLink.setDocument( null );
						setValue( i, currentLink );
					}
				} else if ( getValue( i ).getType() == Value.COLLECTION ) {
					final ValueList collection = collectionValue( i );
					if ( collection != null ) {
						collection.unlink();
					}
				}
			}
		}
		notify = savedNotify;
	}

	/**
	 * Detaches this document from its application, template and linked documents.
	 */
	public void unlink() {
		unlinkDocumentLinks();
		data.unlink();
		application = null;
		validity = null;
	}

	public void relink( Application newApplication ) {
		Datastore newDatastore = null;
		if ( datastoreName != null ) {
			newDatastore = newApplication.getDatastore( datastoreName );
		}
		unlink();
		if ( newDatastore != null ) {
			link( newDatastore );
		} else {
			link( newApplication );
		}
	}

	public void link( Datastore datastore ) {
		datastoreName = datastore == null ? null : datastore.getName();
		link( datastore.getApplication() );
	}

	private void link( Application application ) {
		this.application = application;
		Value useTemplateProperty = null;
		// UseTemplate is only consulted for flexible data; template-based data always relinks to a
		// template.
		if (!( data instanceof SimpleDocumentData )) {
			useTemplateProperty = this.getProperty( "UseTemplate" );
		}
		if ( ( useTemplateProperty == null )
				|| ( useTemplateProperty.booleanValue() ) ) {
			DocumentTemplate template = null;
			if ( datastoreName != null ) {
				template = Templates.getTemplate(
						application,
						datastoreName,
						getType() );
			}
			data.link( template );
		}
	}


	/**
	 * Follows the document links of a path like "Address.City".
	 *
	 * @param fieldName
	 * @param isTemplate is the source document given as a Template?
	 * @param localized  is the document fieldname localized?
	 * @param followLast if true, then also the last link is followed
	 * @return the last document in a "path" or null if the path could not be followed
	 * @throws com.cyteto.v20.datastore.DataNotFoundException
	 * @throws com.cyteto.v20.access.AccessException
	 */
	public Document followLinks( String fieldName, boolean isTemplate, boolean localized, boolean followLast, boolean useAccessControl ) throws DataNotFoundException, AccessException {
		Document currentDocument = this;
		if (fieldName.indexOf( '.' ) != -1) {
			// it is a "path" to the field i.e. something like "Address.MasterData.City":
			StringTokenizer parts = new StringTokenizer( fieldName, "." );
			int partCount = parts.countTokens();
			int i=0;
			while (parts.hasMoreTokens()) {
				// With followLast false the last segment is a field name, so the walk stops before
				// it.
				if ((!followLast) && (i == partCount-1)) {
					return currentDocument;
				}
				String part = parts.nextToken();
				int fieldIndex = currentDocument.getIndex( part, localized, application );
				DatedValue datedValue = null;
				if ( fieldIndex != -1 ) {
					// Values are read through figures with maximum age, so figure-based link
					// fields also resolve.
					datedValue = currentDocument.getValue( fieldIndex, BasicParam.total( currentDocument, false ), new FigureAgeDefinition( Double.MAX_VALUE ));
				}
				Value value = datedValue == null ? null : datedValue.getValue();
				if ( value == null ) {
					application.log( 1, "Cannot follow path '" + fieldName + "' from" +
							" source document '" + this + "'. Field " + part + " is not available." );
					return null;
				} else if ( value.getType() != Value.DOCUMENT_LINK ) {
					if ( !value.isNull() ) {
						application.log( 1, "Cannot follow path '" + fieldName + "' from" +
								" source document '" + this + "'. Value " + part + " is not a document link." );
					}
					return null;
				} else {
					if ( value.isNull() ) {
						return null;
					}
					DocumentLink link = value.documentLinkValue();
					link.setAccessControl( useAccessControl );
					Document nextDocument = application.getDocument( link );
					if ( nextDocument == null ) {
						if ( isTemplate ) {
							application.log( 1, "Cannot follow path '" + fieldName + "' from" +
									" source document '" + this + "'. In the document " + currentDocument + " the field '" + part + "'" +
									" does not have a AllowedDocumentType property." );
						}
						return null;
					}
					currentDocument = nextDocument;
				}
				i++;
			}
			if (followLast) {
				return currentDocument;
			} else {
				return null;
			}
		} else {
			// it is a local document field:
			if (followLast) {
				return followLink( fieldName, isTemplate, localized, useAccessControl);
			}
			return currentDocument;
		}
	}

	public Document followLink( String fieldName ) throws DataNotFoundException, AccessException {
		return followLink( fieldName, false, false, true );
	}

	public Document followLink( String fieldName, boolean useAccessControl ) throws DataNotFoundException, AccessException {
		return followLink( getIndex( fieldName ), useAccessControl );
	}

	public Document followLink( String fieldName, boolean isTemplate, boolean localized, boolean useAccessControl ) throws DataNotFoundException, AccessException {
		int index = getIndex( fieldName, localized, application );
		if ( hasValue( index ) ) {
			return followLink( index, useAccessControl );
		} else {
			return null;
		}
	}

	public Document followLink( int fieldIndex ) throws DataNotFoundException, AccessException {
		return followLink( fieldIndex, true );
	}

	public Document followLink( int fieldIndex, boolean useAccessControl ) throws DataNotFoundException, AccessException {
		if ( !getValue( fieldIndex ).isNull() ) {
			DocumentLink link = documentLinkValue( fieldIndex );
			link.setAccessControl( useAccessControl );
			return application.getDocument( this.getClientId(), link, false );
		} else {
			return null;
		}
	}

	private boolean isLoaded( int index ) {
		if (getLoadStatus() == FULLY_LOADED) {
			return true;
		} else {
			// whe value is not loaded from datastore,
			// the value can only be returned, if it is an early load value:
			return isEarlyLoad( index );
		}
	}

	public boolean checkStructure( boolean addMissingFields, boolean removeSurplusFields  ) {
		return checkStructure( addMissingFields, removeSurplusFields, false );
	}


	/**
	 * Checks, if all fields from the template are present. If addMissingFields is set, then the missing fields in the
	 * document are added. If removeSurplusFields is set, then superflous field in the document are deleted.
	 * @param addMissingFields if set, then missing fields (as defined by template) are adde to document, too.
	 * @param removeSurplusFields if set, then surplus fields are deleted.
	 * @param inheritProperties if set, then properties defined in template are also set in the document
	 * @return true, if the structure has changed in the doccument.
	 *
	 * @see com.cyteto.v20.document.template.DocumentField#getPropertiesMap()
	 */
	public boolean checkStructure( boolean addMissingFields, boolean removeSurplusFields, boolean inheritProperties  ) {
		final DocumentTemplate template = data.getTemplate();
		if ( template == null ) {
			return false;
		}
		// A template marked DynamicFieldCount keeps extra fields.
		if ( getProperty( "DynamicFieldCount" ) != null ) {
			if ( getProperty( "DynamicFieldCount" ).booleanValue()) {
				removeSurplusFields = false;
			}
		}
		boolean changes = false;
		if ( addMissingFields ) {
			for ( int i = 0; i < template.size(); i++ ) {
				final DocumentField field = template.getField( i );
				if ( !hasValue( field.getName() ) ) {
					try {
						addValue( field.getName(), new Value( field.getDefaultValue() ), template.isKey( i ) );
						final Integer size = field.getSize();
						if ( size != null ) {
							setProperty( field.getName(), "Size", new Value( size.intValue() ) );
						}
						changes = true;
					} catch ( DuplicateValueException ex ) {
						// should not occur, since we prechecked
					}
				}
			}
		}
		if ( removeSurplusFields ) {
			Set<String> removeables = new HashSet<String>();
			for ( int i = 0; i < size(); i++ ) {
				if ( !template.hasValue( getName( i ) ) ) {
					removeables.add( getName( i ) );
				}
			}
			for ( String removeable: removeables ) {
				removeValue( removeable );
				changes = true;
			}
		}
		if ( addMissingFields && removeSurplusFields ) {
			boolean finished = false;
			// Fields are moved one at a time until each field follows the same predecessor as in
			// the template. Each move restarts the scan.
			while ( !finished ) {
				boolean anyMove = false;
				for ( int i = 0; i < size(); i++ ) {
					String prevName = null;
					if ( i > 0 ) {
						prevName = getName( i-1 );
					}
					int templatePrevIndex = template.getIndex( getName( i ) ) -1;
					String templatePrevName = null;
					if (templatePrevIndex >= 0) {
						templatePrevName = template.getName( templatePrevIndex );
					}
					if ( !StringUtils.equal( prevName, templatePrevName, true, true, false )) {
						moveField( getName( i ), templatePrevName );
						changes = true;
						anyMove = true;
						break;
					}
				}
				if ( !anyMove ) {
					finished = true;
				}
			}
		}
		if ( inheritProperties ) {
			// check document properties:
			for ( Map.Entry<String, Value> entry: template.getProperties().entrySet() ) {
				String name = entry.getKey();
				Value value = entry.getValue();
				final Value existing = this.getProperty( name );
				if ( existing == null || !value.equals( existing ) ) {
					this.setProperty( name, value );
					changes = true;
				}
			}
			// check field properties:
			for ( int f = 0; f < size(); f++ ) {
				String field = getName(f);
				if (template.hasValue( field )) {
					Map<String, Value> properties = template.getField( field ).getPropertiesMap();
					if (properties != null) {
						for (Map.Entry<String, Value> entry: properties.entrySet()) {
							String name = entry.getKey();
							Value value = entry.getValue();
							final Value existing = getProperty( field, name );
							if ( existing == null || !value.equals( existing ) ) {
								this.setProperty( field, name, value );
								changes = true;
							}
						}
					}
				}
			}
		}
		return changes;
	}


	/**
	 * Per field: overwrites each field, if a field with the same name exists in given original document.
	 * @param original
	 */
	public void updateFrom( Document original ) {
		boolean notifyWasOn = notify;
		notify = false;
		for (int i=0; i<original.size(); i++) {
			if (hasValue( original.getName( i )) ) {
				setValue( original.getName( i ), original.getValue( i ) );
			}
		}
		notify = notifyWasOn;
	}

	public boolean anyBackLinksDefined() {
		for ( int i = 0; i < size(); i++ ) {
			final Value backLink = getProperty( i, "BackLink" );
			if ( backLink != null ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * use a field that is of type DOCUMENTLINK to build a new document with AllowedDocumentType properties
	 * of that field. The BackLink of the new document is set to this document.
	 *
	 * @param name field name
	 * @return a new document
	 */
	public Document createNew(String name) {
		return createNew( getIndex( name ) );
	}

	public Document createNew(int index) {
		return createNew( index, true );
	}

	/**
	 * use a field that is of type DOCUMENTLINK to build a new document with AllowedDocumentType properties
	 * of that field.
	 *
	 * @param index field index
	 * @param setBacklink if set to true, set BackLink value in new document (pointing to this document)
	 * @return a new document
	 */
	public Document createNew(int index, boolean setBacklink ) {
		Value allowedDocumentType = getProperty( index, "AllowedDocumentType" );
		if ( allowedDocumentType == null ) {
			throw new NullPointerException( "Assertion failed: To create a linked document in " + getType() + " the 'AllowedDocumentType' must be defined in field " + getName( index ) );
		}
		// An AllowedDocumentType like "Store.Type" also selects the datastore.
		String datastoreName = this.datastoreName;
		String documentType = allowedDocumentType.stringValue();
		int sep = documentType.indexOf( '.' );
		if ( sep != -1 ) {
			datastoreName = documentType.substring( 0, sep );
			documentType = documentType.substring( sep+1 );
		}
		Document document = application.createDocument( datastoreName, documentType );
		if (setBacklink) {
			Value backLink = getProperty(index, "BackLink");
			if (backLink == null) {
				backLink = getProperty(index, "ParentLink");
			}
			// BackLink is preferred over ParentLink. A link field is set, a collection field gets
			// this document appended, and the state is reset to New.
			if (backLink != null) {
				Value value = document.getValue(backLink.stringValue());
				if (value.getType() == Value.DOCUMENT_LINK) {
					document.setValue(backLink.stringValue(), new DocumentLink(this));
				} else {
					document.collectionValue(backLink.stringValue()).add(new Value(new DocumentLink(this)));
				}
				document.setChangeState(ChangeState.New);
			}
		}
		return document;
	}

	/**
	 * Does nothing.
	 */
	public void dispose() {
		// do nothing.
	}

	/**
	 * Returns the version of this document loaded before the last update,
	 * if an AfterUpdate action is defined.
	 */
	public Document getDocumentBeforeUpdate() {
		return documentBeforeUpdate;
	}

	/**
	 * Creates the standard link to this document.
	 */
	public DocumentLink createDocumentLink() {
		DocumentLink result = null;
		Long primaryKey = getPrimaryKey();
		// With a primary key the standard link uses it; otherwise the link is built from the key
		// fields.
		if ( primaryKey != null ) {
			result = new DocumentLink(datastoreName, type, primaryKey.longValue());
			result.setDocument( this );
		} else {
			result = createNonStandardLink();
		}
		return result;
	}

	public boolean isPersistent( int index ) {
		return data.isPersistent( index );
	}

	public DocumentData getData() {
		return data;
	}

	public FieldProperties getFieldProperties(int index) {
		return data.getFieldProperties(index);
	}

	public IndividualAccessRights getAccessRights() {
		return data.getAccessRights();
	}

	public void setAccessRights( IndividualAccessRights accessRights ) {
		data.setAccessRights( accessRights );
	}

	public void setInitialAccessRights( IndividualAccessRights accessRights ) {
		data.setInitialAccessRights( accessRights );
	}

	public GeneralAccessRights getGeneralAccessRights() {
		return data.getGeneralAccessRights();
	}

	public CreateAccessRights getCreateAccessRights() {
		return data.getCreateAccessRights();
	}

	public boolean getUseAccessRights() {
		return data.getUseAccessRights();
	}

	public List<Integer> getKeyIndexes() {
		return data.getKeyIndexes();
	}

	public boolean rightsHaveChanged() {
		return data.rightsHaveChanged();
	}

	public void add(DocumentField field, Value value) {
		// A null value becomes an empty value of the field's type.
		if (value == null) {
			value = new Value(field.getType());
		}
		addValue(field.getName(), value, field.isKey());
		int index = getIndex(field.getName());
		for (Map.Entry<String, Value> entry: field.getPropertiesMap().entrySet()) {
			setProperty(index, entry.getKey(), entry.getValue());
		}
	}

	public DocumentId getId() {
		return createDocumentLink().getId();
	}

	/**
	 * Returns an iterator of all fieldnames
	 */
	@Override
	public Iterator<String> getNames() {
		return data.getNames();
	}

	@Override
	public boolean isFreetextSearchable(final String name) {
		Value noFreetextSearch = getProperty( name, "NoFreetextSearch" );
		if ( noFreetextSearch != null ) {
			if ( noFreetextSearch.booleanValue() ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean searchDisplayedFieldsOnly() {
		Value searchDisplayedFieldsOnly = getProperty( "SearchDisplayedFieldsOnly" );
		if ( searchDisplayedFieldsOnly != null ) {
			if ( searchDisplayedFieldsOnly.booleanValue() ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInSearchResult( String name ) {
		// have to use template, since fields in document might not be initialized yet
		return getTemplate().getShowInSearchResult().contains( name );
	}

	/**
	 * Set a value by name or add a new value with given name.
	 *
	 * @param name name of value to set or add
	 */
	@Override
	public void set(String name, Value value) {
		set(name, value, false);
	}

	/**
	 * Set a value by name or add a new value with given name and isKey value.
	 * If isKey is set to true but the value already exists, the isKey value
	 * is ignored.
	 *
	 * @param name name of value to set or add
	 */
	@Override
	public void set(String name, Value value, boolean isKey) {
		if (has(name)) {
			setValue(name, value);
		} else {
			addValue(name, value, isKey);
		}
	}

	/**
	 * Create another instance of the current Document.
	 *
	 * @return new, independent Document
	 */
	@Override
	public DataItem duplicate() {
		return new Document(this, true, false);
	}

	/**
	 * Get some description to display, such as the document name.
	 *
	 * @return description
	 */
	@Override
	public String getDescription() {
		return getDisplayName();
	}

	/**
	 * Returns itself.
	 *
	 * @return the Document
	 */
	@Override
	public DataItem getItem() {
		return this;
	}

	/**
	 * Returns <code>null</code>.
	 *
	 * @return because a Document does not have a value but once consists of several field values, you get <code>null</code>
	 */
	@Override
	public Value getValue() {
		return null;
	}

	/**
	 * Get this document.
	 *
	 * @param application  unused
	 * @return this Document
	 * @throws DataNotFoundException unused
	 */
	public Document getDocument( Application application ) throws DataNotFoundException {
		return this;
	}

	/**
	 * Get the document type.
	 *
	 * @return document type, same as {@link #getType()}
	 */
	public String getDocumentType() {
		return getType();
	}

	public Result getFigure( FiguresManager figures, int fieldIndex, FigureParam figureParam, FigureAgeDefinition maxAge, boolean recalculateOutdated ) {
		final Value figureName = getProperty( fieldIndex, "Figure" );
		// IsPersistent and CacheFigure default to true.
		boolean persistent = getProperty( fieldIndex, "IsPersistent", new Value( true ) ).booleanValue();   // Default is true
		boolean cacheFigure = getProperty( fieldIndex, "CacheFigure", new Value( true ) ).booleanValue();  // Default is true
		if ( ( figureName != null ) && ( !figureName.isNull() ) ) {
			try {
				final FigureId figureId = figures.getId( figureName.stringValue() );
				return figures.getFigure( this.getClientId(), figureId, figureParam, maxAge, recalculateOutdated, !persistent, cacheFigure  );
			} catch ( InvalidIdException ex ) {
				application.log( ex );
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public String getClientId() {
		return data.getClientId();
	}

	@Override
	public void setClientId( String clientId ) {
		data.setClientId(clientId);
	}

	/**
	 * See {@link #setProperty(String, String, Value)}
	 *
	 * @param fieldName   the name of the field whose property to set
	 * @param property    name of the property
	 * @param value       value of the property
	 */
	public void setProperty( String fieldName, String property, String value ) {
		setProperty( fieldName, property, new Value( value ) );
	}

	/**
	 * See {@link #setProperty(String, String, Value)}
	 *
	 * @param fieldName   the name of the field whose property to set
	 * @param property    name of the property
	 * @param value       value of the property
	 */
	public void setProperty( String fieldName, String property, boolean value ) {
		setProperty( fieldName, property, new Value( value ) );
	}

	/**
	 * See {@link #setProperty(String, String, Value)}
	 *
	 * @param fieldName   the name of the field whose property to set
	 * @param property    name of the property
	 * @param value       value of the property
	 */
	public void setProperty( String fieldName, String property, int value ) {
		setProperty( fieldName, property, new Value( value ) );
	}

	/**
	 * See {@link #setProperty(String, Value)}
	 *
	 * @param property    name of the property
	 * @param value       value of the property
	 */
	public void setProperty( String property, String value ) {
		setProperty( property, new Value( value ) );
	}

	/**
	 * See {@link #setProperty(String, Value)}
	 *
	 * @param property    name of the property
	 * @param value       value of the property
	 */
	public void setProperty( String property, boolean value ) {
		setProperty( property, new Value( value ) );
	}

	/**
	 * See {@link #setProperty(String, Value)}
	 *
	 * @param property    name of the property
	 * @param value       value of the property
	 */
	public void setProperty( String property, int value ) {
		setProperty( property, new Value( value ) );
	}

	/**
	 * See {@link #addValue(String, Value)}
	 * @param fieldName
	 * @param initialValue
	 */
	public void addValue( String fieldName, String initialValue ) {
		addValue( fieldName, new Value( initialValue ), false );
	}

	/**
	 * See {@link #addValue(String, Value)} - if isKey is set true, then it is a field of the primary key.
	 * @param fieldName
	 * @param initialValue
	 */
	public void addValue( String fieldName, String initialValue, boolean isKey ) {
		addValue( fieldName, new Value( initialValue ), isKey );
	}

	/**
	 * gets a field by position in document. No check is performed regarding document type and template.
	 */
	public DocumentField getField( int index ) {
		return new DocumentBasedField( this, index );
	}

	/**
	 * gets a field by name in document. No check is performed regarding document type and template.
	 */
	public DocumentField getField( String name ) {
		int index = getIndex( name );
		if (index == -1) {
			throw new RuntimeException("Field '" + name + "' not found in document " + this);
		}
		return new DocumentBasedField( this, index );
	}

	/**
	 * if true, then the document does not need to be saved.
	 */
	public boolean getUntouched() {
		return !needSave();
	}

	/**
	 * If there is unsaved content, the application should store the data in some
	 * kind or datastore so that data is not lost.
	 *
	 * @return true if data has been changed and as a consequence should be saved
	 */
	public boolean needSave() {
		return getChangeState().needSave();
	}

	/**
	 * Sets the change state of this document to untouched.
	 */
	public void setUntouched() {
		setChangeState( getChangeState().setUntouched() );
	}

	/**
	 * Does a field exist inside a linked document?
	 *
	 * @param fieldName   must contain a "."
	 *
	 * @return true iff referenced document's field exists
	 */
	@Override
	public boolean hasLinked( String fieldName ) {
		try {
			Document linkedDocument = followLinks( fieldName, false, false, false, false );
			if (linkedDocument == null) {
				return false;
			} else {
				int dot =fieldName.lastIndexOf( '.' );
				if (dot != -1) {
					fieldName = fieldName.substring( dot+1 );
				}
				return linkedDocument.has( fieldName );
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Get a value of a referenced document.
	 *
	 * @param fieldName   name of referenced field prefixed with references to referenced document followed by '.', e.g. "Address.Name"
	 *
	 * @return the value or <code>null</code>
	 */
	@Override
	public Value getLinked( String fieldName ) {
		return getLinked( fieldName, true );
	}

	public Value getLinked( String fieldName, boolean useAccessControl ) {
		DatedValue datedValue = null;
		try {
			datedValue = this.getLinkedValue( null, fieldName, false, false, null, null, useAccessControl );
		} catch (Exception notExpected) {
			// we cannot do anything, so intentionally forget the exception
		}
		return datedValue != null ? datedValue.getValue() : null;
	}

	/**
	 * Returns the current value of the state field e.g. "New", "For Approval" or "Canceled".
	 * If the state field is not defined or if its value is not set, then null is returned.
	 */
	public LocalizedString getStateValue() {
		final String stateField = DocumentUtils.getStateField( this );
		if ( stateField != null ) {
			ValueFormatContainer valueFormatContainer = application.getComponentOfType( ValueFormatContainer.class );
			ValueBasedFormats formats = valueFormatContainer.getVisualFormat(application, getTemplate(), stateField);
			if (formats != null) {
				ValueBasedFormat format = formats.evaluate( getValue(stateField), application.getApplicationValues() );
				if (format != null && format.getText() != null) {
					// use state field's category and not the one from formats!!!
					return new LocalizedString( getField( stateField ).getCaptionsCategory(), format.getText() );
				}
			}
			String state = getLocalizedValue( stateField );
			if ( state != null ) {
				return new LocalizedString( null, state );
			}
		}
		return null;
	}

	/**
	 *  Returns the color defined for the current state.
	 */
	public java.awt.Color getStateColor() {
		final String stateField = DocumentUtils.getStateField( this );
		if ( stateField != null ) {
			ValueFormatContainer valueFormatContainer = application.getComponentOfType( ValueFormatContainer.class );
			ValueBasedFormats formats = valueFormatContainer.getVisualFormat(application, getTemplate(), stateField);
			if (formats != null) {
				ValueBasedFormat format = formats.evaluate( getValue(stateField), application.getApplicationValues() );
				if ( format != null ) {
					return format.getBackgroundColor();
				}
			}
		}
		return null;
	}

	/**
	 * @param age prefered age of document. If 0, an up-to-date figure value is always calculated
	 * no matter how often the field is asked for.
	 * @param onlyVisible only visible fields get a figure calculated.
	 * @param recalculateOutdated if set, figures that have an age older than age, are recalculated and stored.
	 * @param recalculateForReport if true, then report dependent figures are recalculate, too. 
	 * @return true iff all figures are up to date.
	 */
	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated, boolean recalculateForReport ) {
		if ( !Server.hasStarted() ) {
			return true;
		}
		boolean allFiguresUptodate = true;
		final byte oldState = getState();
		final FiguresManager figuresManager = application.getFiguresManager();
		Logger logger = null;
		if (application.debug() > 0) {
			logger = Logger.getLogger( "usage" );
		}
		int size = size();
		FigureParam figureParam = new BasicParam( this, FigureRange.TOTAL, null, null, false );
		for ( int i = 0; i < size; i++ ) {
			if ( !recalculateFigureImpl( i, age, onlyVisible, recalculateOutdated, recalculateForReport , figuresManager, logger, figureParam )) {
				allFiguresUptodate = false;
			}
		}
		setState( oldState );
		return allFiguresUptodate;
	}
	
	@Override
	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
		return recalculateFigures( age, onlyVisible, recalculateOutdated, false );
	}

	/**
	 * Single field Figure re-calculation of a document, to be used when a condition
	 * based figure is changed.
	 *
	 * @param fieldName name of the field to be recalculated
	 * @param age prefered age of document. If 0, an up-to-date figure value is always
	 *            calculated no matter how often the field is asked for.
	 * @param onlyVisible only visible fields get a figure calculated.
	 * @param recalculateOutdated if set, figures that have an age older than age,
	 *                            are recalculated and stored.
	 *
	 * @return true iff the figure is up to date.
	 */
	@Override
	public boolean recalculateFigure( final String fieldName, FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated, boolean recalculateForReport ) {
		if ( !Server.hasStarted() ) {
			return true;
		}
		final FiguresManager figuresManager = application.getFiguresManager();
		Logger logger = null;
		if ( application.debug() > 0 ) {
			logger = Logger.getLogger("usage");
		}
		FigureParam figureParam = new BasicParam( this, FigureRange.TOTAL, null, null, false );
		return recalculateFigureImpl( getIndex( fieldName ), age, onlyVisible, recalculateOutdated, recalculateForReport , figuresManager, logger, figureParam);
	}

	private boolean recalculateFigureImpl( int fieldIndex,
			FigureAgeDefinition age,
			boolean onlyVisible,
			boolean recalculateOutdated,
			boolean recalculateForReport,
			FiguresManager figuresManager,
			Logger logger,
			FigureParam figureParam ) {
		boolean allFiguresUptodate = true;
		final byte oldState = getState();
		// With onlyVisible, fields hidden by their Visible property are skipped; access rights and
		// conditions are ignored here.
		if ( ( !onlyVisible ) || ( isVisible( fieldIndex, false, false )) ) {
			boolean showFigure = true;
			Value figureAvailabilityName = getProperty( fieldIndex, "FigureAvailability" );
			if (( figureAvailabilityName != null) && !figureAvailabilityName.isNull() ) {
				try {
					FigureAvailability figureAvailability = FigureAvailability.forName( figureAvailabilityName.stringValue() );
					// For reports only NONE hides the figure. Otherwise REPORT figures are hidden
					// too.
					if (recalculateForReport) {
						if (figureAvailability == FigureAvailability.NONE) {
							showFigure = false;
						}
					} else {
						if ((figureAvailability == FigureAvailability.NONE)
								|| (figureAvailability == FigureAvailability.REPORT)) {
							showFigure = false;
						}
					}
				} catch (ClassNotFoundException ex) {
					application.log( ex );
				}
			}
			if (showFigure) {
				final Result result = getFigure( figuresManager, fieldIndex, figureParam, age, recalculateOutdated);
				if ( result != null ) {
					if ( result.getType() == ResultType.InvalidFigureName ) {
						application.log( "Figure " + getProperty( fieldIndex, "Figure" ) + " does not exist" );
					} else if ( result.getType() == ResultType.Error ) {
						application.log( "Figure " + getProperty( fieldIndex, "Figure" ) + " could not be calculated" );
					} else if ( result.getType() == ResultType.Outdated ) {
						allFiguresUptodate = false;
						if ( !recalculateOutdated ) {
							if (logger != null) {
								logger.fatal( "Outdated figure in field " + this + "." + getName( fieldIndex ) );
							}
						}
					} else if ( ( result != null ) && ( result.getType() != ResultType.Outdated ) ) {
						Value calculateTotalFigure = getProperty( fieldIndex, "CalculateTotalFigure" );
						if ( ( calculateTotalFigure == null ) || ( calculateTotalFigure.booleanValue() ) ) {
							setValue( fieldIndex, result.getValue().getValue() );
							// Transient figure fields are marked unchanged, so recalculation does
							// not mark them for saving.
							if ( !isPersistent( fieldIndex ) ) {
								getValue( fieldIndex ).setUnchanged();
							}
							if ( result.getOutdated() ) {
								allFiguresUptodate = false;
								if ( !recalculateOutdated ) {
									if (logger != null) {
										logger.fatal( "Outdated figure in field " + this + "." + getName( fieldIndex ) );
									}
								}
							}
						}
					}
				}
			}
		}
		// The document state is restored, because setting figure values touches it.
		setState( oldState );
		return allFiguresUptodate;
	}

	@Override
	public boolean hasFigures() {
		DocumentTemplate template = getTemplate();
		if ( getTemplate() != null ) {
			return template.hasFigures();
		} else {
			return false;
		}
	}

	public boolean hasSubFigures() {
		DocumentTemplate template = getTemplate();
		if ( getTemplate() != null ) {
			return template.hasSubFigures();
		} else {
			return false;
		}
	}

	/**
	 * Returns document type as first word followed by all non-NULL values marked descriptive.
	 * @param withType include document type?
	 * @return document type and all descriptive values formed as localizeable object
	 */
	public LocalizeableObject getDescription(boolean withType) {
		LocalizeableChain result;
		if (withType) {
			result = new LocalizedString("Document", getType());
		} else {
			result = SimpleLocalizeableChain.empty();
		}
		for (int i=0; i<size(); i++) {
			if (isDescriptive( i ) && (getValue( i ).stringValue() != null)) {
				if (getValue( i ).getType() == Value.DOCUMENT_LINK) {
					DocumentLink link = getValue( i ).documentLinkValue();
					if (link != null) {
						result.append(new LocalizedString(null, "$0", link));
					}
				} else {
					result.append(getDisplayValue(i));
				}
			}
		}
		return result;
	}

	public LocalizeableObject getDisplayValue(int index, boolean figure) {
		final Value value = figure
				? getValueForView(index)
				: getValue(index);
		return getDisplayValue(index, value);
	}

	/**
	 * See {@link #getDisplayValue(int, boolean)}.
	 * @param index
	 * @return the display value of the field
	 */
	public LocalizeableObject getDisplayValue(int index) {
		return getDisplayValue(index, false);
	}

	public LocalizeableObject getDisplayValue(int index, Value value) {
		if (value != null && !value.isNull()) {
			DocumentField field = getField(index);
			if (value.getType() == Value.FLOAT) {
				Value subType = field.getProperty("SubType");
				if (subType != null && subType.stringValue().equals("MONEY")) {
					return new LocalizedString(null, getApplication().formatInDefaultCurrency(value.doubleValue()));
				} else if (subType != null && subType.stringValue().equals("DURATION")) {
					return new LocalizedString(null, StringUtils.printPrecision(value.doubleValue(), 2));
				}
				Value precision = field.getProperty("Precision");
				if (precision != null) {
					return new LocalizedString(null, StringUtils.printPrecision(value.doubleValue(), precision.intValue()));
				}
				return new LocalizedString(null, value.stringValue());
			}
			Value autoTranslate = field.getProperty("AutoTranslate");
			if ((autoTranslate != null && !autoTranslate.booleanValue())
					|| field.getType() == Value.DOCUMENT_LINK || value.getType() == Value.DOCUMENT_LINK) {
				if (value.getType() == Value.DOCUMENT_LINK) {
					if (value.documentLinkValue() != null) {
						boolean showDocumentType = DocumentUtils.showDocumentTypes(field);
						if (showDocumentType) {
							return new LocalizedString(null, "$0", value.documentLinkValue());
						} else {
							return new LocalizedString(null, "$0", value.documentLinkValue().noType());
						}
					}
				}
				return new LocalizedString(null, value.stringValue());
			} else if (value.getType() == Value.COLLECTION) {
				LocalizeableChain result = SimpleLocalizeableChain.empty();
				// Long collections are cut at the configured limit and end with "... (n more
				// Entries)". For example, 25 entries with a limit of 20 show 20 and "... (5".
				final int limit = SystemProperties.getInstance().getMaxNumberOfCollectionEntriesInDisplayValue();
				final ValueList collection = value.collectionValue();
				for (int i=0; i<collection.size(); i++) {
					if (i >= limit) {
						result.append("... (" + (collection.size()-limit));
						result.append(Loc.system("more Entries"));
						result.append(")");
						break;
					}
					result.append(", ", getDisplayValue(index, collection.get(i)));
				}
				return result;
			} else {
				return new LocalizedString(field.getCaptionsCategory(), value.stringValue());
			}
		}
		return SimpleLocalizeableChain.empty();
	}

	/**
	 * If true, then creating a new document is allowed.
	 *
	 * @see #showDelete()
	 */
	public boolean showNew() {
		Value showNewProperty = getProperty("ShowNew");
		if (showNewProperty != null && !showNewProperty.booleanValue()) {
			return false;
		}
		Value showNewConditionProperty = getProperty("ShowNewCondition");
		if ( showNewConditionProperty != null ) {
			final Condition condition = application.getConditionManager().get( getClientId(), showNewConditionProperty.stringValue() );
			if ( condition != null ) {
				final EvaluationResult result = condition.evaluate( new SimpleContext( application, this, null ), ShowMessage.If.Never );
				// With a ShowNewCondition, only a True result allows it; False and undecided both
				// deny.
				return (result.getResult() == ConditionResult.Type.True);
			}
		}
		return true;
	}

	/**
	 * If true, then deleting the document is allowed.
	 *
	 * @see #showNew()
	 */
	public boolean showDelete() {
		Value showDeleteProperty = getProperty("ShowDelete");
		if (showDeleteProperty != null && !showDeleteProperty.booleanValue()) {
			return false;
		}
		Value showDeleteConditionProperty = getProperty("ShowDeleteCondition");
		if ( showDeleteConditionProperty != null ) {
			final Condition condition = application.getConditionManager().get( getClientId(), showDeleteConditionProperty.stringValue() );
			if ( condition != null ) {
				final EvaluationResult result = condition.evaluate( new SimpleContext( application, this, null ), ShowMessage.If.Never );
				return (result.getResult() == ConditionResult.Type.True);
			}
		}
		return true;
	}

	private void initializeFigures() {
		final DocumentTemplate template = data.getTemplate();
		if ((template != null) && (template.hasFigures())) {
			final FiguresManager figures = application.getFiguresManager();
			final byte oldState = getState();
			String clientId = getClientId();
			int size = size();
			for (int i=0; i<size; i++) {
				if (isVisible( i, false, false )) {
					final Value figureName = getProperty( i, "Figure" );
					if (( figureName != null) && !figureName.isNull() ) {
						try {
							final FigureId figureId = figures.getId( figureName.stringValue() );
							figures.initializeTotal( clientId, this, figureId );
						} catch (InvalidIdException ex) {
							application.log( ex );
						}
					}
				}
			}
			setState( oldState );
		}
	}

	public List<Document> followAllLinks(String fieldName) {
		String localFieldName = StringUtils.beforeFirst(fieldName, '.');
		List<Document> nextSteps = new ArrayList<Document>();
		if (getType(localFieldName) == Value.COLLECTION) {
			for (Value value: collectionValue(localFieldName)) {
				if (value.getType() == Value.DOCUMENT_LINK) {
					DocumentLink link = value.documentLinkValue();
					if (link != null) {
						try {
							nextSteps.add(application.load(link));
						} catch (DataNotFoundException ex) {
							// ignore
						}
					}
				}
			}
		} else if (getType(localFieldName) == Value.DOCUMENT_LINK) {
			DocumentLink link = documentLinkValue(localFieldName);
			if (link != null) {
				try {
					nextSteps.add(application.load(link));
				} catch (DataNotFoundException ex) {
					// ignore
				}
			}
		}
		List<Document> result = new ArrayList<Document>();
		if (fieldName.indexOf('.') != -1) {
			String furtherFieldName = StringUtils.afterFirst(fieldName, '.');
			for (Document nextStep:nextSteps) {
				result.addAll(nextStep.followAllLinks(furtherFieldName));
			}
		} else {
			result.addAll(nextSteps);
		}
		return result;
	}

	public String getPropertyString(String property, String defaultValue) {
		Value value = getProperty(property);
		if (value != null) {
			return value.stringValue();
		}
		return defaultValue;
	}

	private class DocumentFieldIterator implements Iterator<DocumentField> {

		private Document document;

		int index = 0;

		int size;

		public DocumentFieldIterator(Document document) {
			this.document = document;
			size = document.size();
		}

		@Override
		public boolean hasNext() {
			return index < size;
		}

		@Override
		public DocumentField next() {
			DocumentField field = document.getField(index);
			index++;
			return field;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	private class DocumentFieldIterable implements Iterable<DocumentField> {

		private Document document;

		public DocumentFieldIterable(Document document) {
			this.document = document;
		}

		@Override
		public Iterator<DocumentField> iterator() {
			return new DocumentFieldIterator(document);
		}

	}

	public Iterable<DocumentField> getFields() {
		return new DocumentFieldIterable(this);
	}

	/**
	 * @see Document#isRequired(Document, String)
	 * 
	 * @param index
	 * @return true iff the field is required
	 */
	public boolean isRequired( int index ) {
		return isRequired( getName( index ) );
	}

	/**
	 * @see Document#isRequired(Document, String)
	 *
	 * @param fieldName
	 * @return true iff the field is required
	 */
	public boolean isRequired( String fieldName ) {
		return isRequired( this, fieldName );
	}

	/**
	 * A field is required if it is a key field, does not allow null, has a MinLength greater than 0
	 * or its mandatory condition evaluates to true.
	 *
	 * @param document base document
	 * @param name
	 * @return true iff the field is required
	 */
	public static boolean isRequired( Document document, String name ) {
		boolean allowNull = document.getProperty( name, "Null", Value.create(true) ).booleanValue();
		int minLength = document.getProperty( name, "MinLength", Value.create(0) ).intValue();
		// Required means: key, Null set false, or MinLength above 0. Only otherwise is the
		// mandatory condition evaluated.
		boolean required = document.isKey( name ) || !allowNull || minLength > 0;
		if ( !required && document.getApplication() != null ) {
			final DocumentField field = document.getField( name );
			String mandatoryCondition = field.getMandatoryCondition();
			if ( mandatoryCondition != null ) {
				final Condition condition = document.getApplication().getConditionManager().get( document.getApplication().getClientId(), mandatoryCondition );
				if ( condition != null ) {
					final EvaluationResult result = condition.evaluate( document, ShowMessage.If.True );
					if ( result.getResult() == ConditionResult.Type.True ) {
						required = true;
					}
				}
			}
		}
		return required;
	}

	public DocumentValidity markError( String field, LocalizeableObject message ) {
		getValidity( true );
		validity.invalidateField( field, DocumentValidityTypes.INVALID, message );
		return validity;
	}

	public DocumentValidity markWarning( String field, LocalizeableObject message ) {
		getValidity( true );
		validity.invalidateField( field, DocumentValidityTypes.WARNINGS, message );
		return validity;
	}

	public DocumentValidity markWarning( LocalizeableObject message ) {
		getValidity( true );
		validity.invalidateDocument( DocumentValidityTypes.WARNINGS, message );
		return validity;
	}

	public DocumentValidity markError( LocalizeableObject message ) {
		getValidity( true );
		validity.invalidateDocument( DocumentValidityTypes.INVALID, message );
		return validity;
	}


	public boolean isValid() {
		if ( validity != null ) {
			final byte level = validity.getValidity();
			// Levels 0 and 1 count as valid, the same levels that let save proceed.
			return ( level == DocumentValidityTypes.VALID ) || ( level == DocumentValidityTypes.WARNINGS );
		} else {
			return true;
		}
	}

	/**
	 * Set value to string of given field.
	 * @param field fieldname of value
	 * @param value new string value
	 */
	public void set( final String field, final String value ) {
		setValue( field, value );
	}

	/**
	 * Set value to boolean of given field.
	 * @param field fieldname of value
	 * @param value new boolean value
	 */
	public void set( final String field, final boolean value ) {
		setValue( field, value );
	}

	/**
	 * Set value to long of given field.
	 * @param field fieldname of value
	 * @param value new long value
	 */
	public void set( final String field, final long value ) {
		setValue( field, value );
	}

	/**
	 * Set value to int of given field.
	 * @param field fieldname of value
	 * @param value new int value
	 */
	public void set( final String field, final int value ) {
		setValue( field, value );
	}

	/**
	 * Set value to float of given field.
	 * @param field fieldname of value
	 * @param value new float value
	 */
	public void set( final String field, final float value ) {
		setValue( field, value );
	}

	/**
	 * Set value to double of given field.
	 * @param field fieldname of value
	 * @param value new double value
	 */
	public void set( final String field, final double value ) {
		setValue( field, value );
	}

	/**
	 * Set value to date of given field.
	 * @param field fieldname of value
	 * @param value new date value
	 */
	public void set( final String field, final DateTime value ) {
		setValue( field, value );
	}

	/**
	 * Set value to collection of given field.
	 * @param field fieldname of value
	 * @param value new collection value
	 */
	public void set( final String field, final ValueList value ) {
		setValue( field, value );
	}

	/**
	 * Set value to documentlink of given field.
	 * @param field fieldname of value
	 * @param value new documentlink value
	 */
	public void set( final String field, final DocumentLink value ) {
		setValue( field, value );
	}

	/**
	 * Load document from documentlink field.
	 * @param field fieldname of value to load
	 * @return linked document or <code>null</code> if fields value is <code>null</code>
	 * @throws DataNotFoundException if document cannot be found
	 */
	public Document load( final String field ) throws DataNotFoundException {
		try {
			return followLink( field, false );
		} catch (AccessException ex) {
			throw new RuntimeException(ex); // cannot occur
		}
	}

	public void resetApplication( Application application ) {
		this.application = application;
		DocumentTemplate template = application.getTemplate( getDatastoreName(), getType() );
		this.data.link( template );
	}

	/**
	 * Calls getValueFor(index, VIEW_DISPLAY, false).
	 *
	 * @param index fieldindex
	 * @return display value of field
	 */
	public Value getValueForView(int index) {
		return getValueFor( index, FigureAgeMode.VIEW_DISPLAY, false );
	}

	/**
	 * Returns the value of the field for display in a view. For figure fields,
	 * the figure value is returned.
	 *
	 * @param index fieldindex
	 * @param recalculateOutdated iff true, outdated figures are recalculated
	 * @return display value of field
	 */
	public Value getValueForView(int index, boolean recalculateOutdated) {
		return getValueFor(index, FigureAgeMode.VIEW_DISPLAY, recalculateOutdated);
	}

	/**
	 * Like getValueForView(int), but with the report display age mode.
	 *
	 * @param index fieldindex
	 * @return display value of field
	 */
	public Value getValueForReport(int index) {
		return getValueFor( index, FigureAgeMode.REPORT_DISPLAY, false );
	}

	/**
	 * @see #getValueForReport(int)
	 */
	public Value getValueForReport(int index, boolean recalculateOutdated) {
		return getValueFor( index, FigureAgeMode.REPORT_DISPLAY, recalculateOutdated );
	}

	public Value getValueFor( int index, FigureAgeMode forWhat, boolean recalculateOutdated ) {
		FigureAgeDefinition maxAge = new FigureAgeDefinition( forWhat );
		final FigureParam figureParam = BasicParam.total( this, false );
		DatedValue datedValue = getValue( index, figureParam, maxAge, recalculateOutdated);
		if (datedValue == null) {
			return getValue( index );
		}
		Value value = datedValue.getValue();
		byte type = getType( index );
		if (value == null) {
			return new Value( type );
		}
		// Figure results of a different type are converted to the field's type.
		if (type != value.getType()) {
			value = new Value(value, type);
		}
		return value;
	}

	public Iterable<String> names() {
		return data;
	}

	public void setAndCheckType(String fieldName, Value value) {
		ValueType expectedType = ValueType.forLegacy( getType( fieldName ));
		ValueType foundType = ValueType.forLegacy( value.getType() );
		// Values of an incompatible type are kept aside in a transient map instead of in the
		// field, so they are never stored but can be shown again.
		if (!expectedType.isAssignableFrom( foundType )) {
			// store value in transient map, it will not be stored in DB:
			Value wrongTypedValue = new Value( value );
			wrongTypedValue.unlink();
			if (wrongTypedValues == null) {
				wrongTypedValues = new HashMap<String, Value>();
			}
			wrongTypedValues.put( fieldName, wrongTypedValue );
		} else {
			set( fieldName, value );
		}
	}

	public Value getWrongTypeValue( String fieldName ) {
		if (wrongTypedValues != null) {
			return wrongTypedValues.get(fieldName);
		} else {
			return null;
		}
	}

	public void clearWrongTypeValues() {
		wrongTypedValues = null;
	}

	public void setProperty( String fieldName, FieldProperty property, Value propertyValue ) {
		setProperty( fieldName, property.name(), propertyValue );
	}

	public void setProperty( String fieldName, FieldProperty property, int propertyValue ) {
		setProperty( fieldName, property.name(), propertyValue );
	}

	public void setProperty( String fieldName, FieldProperty property, String propertyValue ) {
		setProperty( fieldName, property.name(), propertyValue );
	}

	public void setProperty( DocumentProperty property, Value propertyValue ) {
		setProperty( property.name(), propertyValue );
	}

	public void setProperty( DocumentProperty property, String propertyValue ) {
		setProperty( property.name(), propertyValue );
	}

	/**
	 * Set a field property to a constant value.
	 *
	 * @param fieldName    name of field
	 * @param fieldProperty name of field property
	 * @param value        fields new property value
	 */
	public void setProperty( String fieldName, FieldProperty fieldProperty, boolean value ){
		setProperty( fieldName, fieldProperty, new Value( value ) );
	}

	/**
	 * Get the document's primary key.
	 *
	 * @return the primary key
	 */
	public Long getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Set the document's primary key.
	 *
	 * @param primaryKey the primary key to set
	 */
	public void setPrimaryKey(Long primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * Get the old link of this document.
	 *
	 * @return the oldLink
	 */
	public DocumentLink getOldLink() {
		return oldLink;
	}

	/**
	 * Set the old link of this document.
	 *
	 * @param oldLink the oldLink to set
	 */
	public void setOldLink(DocumentLink oldLink) {
		this.oldLink = oldLink;
	}

	public Value getProperty( DocumentProperty property ) {
		return getProperty(property.name());
	}
	
	/**
	 * @return A (non-nullable) link based on constant document type and the keys of the document
	 */
	public DocumentLink createNonStandardLink() {
		DocumentLink result;
		List<Integer> keyIndexes = data.getKeyIndexes();
		if (keyIndexes.size() == 1) {
			result = new DocumentLink(datastoreName, type, getValue(keyIndexes.get(0)));
		} else {
			Value[] keyValues = new Value[keyIndexes.size()];
			for (int i=0; i<keyIndexes.size(); i++) {
				keyValues[i] = getValue(keyIndexes.get(i));
			}
			result = new DocumentLink(datastoreName, type, keyValues);
		}
		result.setDocument(this);
		return result;
	}

	public Set<String> getChangedFields() {
		Set<String> changedFields = new HashSet<String>();
		for (int i=0; i<size(); i++) {
			if (getValue(i).hasChanged()) {
				changedFields.add(getName(i));
			}
		}
		return changedFields;
	}

	public void setQuietly(String name, Value value) {
		boolean oldNotifyOn = isNotifyOn();
		setNotifyOn(false);
		ChangeState oldChangeState = getChangeState();
		// The field's changed flag and the document state are restored afterwards, so a quiet set
		// does not mark the document as needing a save.
		boolean oldChanged = has( name ) && get( name ).hasChanged();

		set(name, value);
		if (!oldChanged) {
			get( name ).setUnchanged();
		}

		setChangeState(oldChangeState);
		setNotifyOn(oldNotifyOn);
	}

	public void setQuietly(Map<String, Value> values) {
		boolean oldNotifyOn = isNotifyOn();
		setNotifyOn(false);
		ChangeState oldChangeState = getChangeState();

		for ( Map.Entry<String, Value> entry: values.entrySet() ) {
			String name = entry.getKey();
			Value value = entry.getValue();
			boolean oldChanged = has( name ) && get( name ).hasChanged();

			set(name, value);
			if (!oldChanged) {
				get( name ).setUnchanged();
			}
		}

		setChangeState(oldChangeState);
		setNotifyOn(oldNotifyOn);
	}

	public Iterable<String> getFieldNames() {
		return data;
	}

	public boolean saveQuietly() throws DatastoreException, ApplicationException {
		StopEvents events = getDatastore().stopEvents();
		try {
			// The save is forced and skips validation while datastore events are stopped. Events
			// restart even if the save throws.
			return save(true, false);
		} finally {
			events.restart();
		}
	}

	public GDocument g() {
		return new GDocument( this );
	}

}
