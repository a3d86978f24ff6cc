package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.data.DocumentEntry;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for a document's field storage: fields are reachable by position and by name, and iterating
 * yields the field names in the order getNames gives them.
 */
public abstract class DocumentData implements Serializable, Iterable<String> {


	private static final long serialVersionUID = 1l;


	private IndividualAccessRights accessRights;


	/**
	 * @param accessRights accessRights
	 * @param clientId clientId
	 */
	public DocumentData( IndividualAccessRights accessRights, String clientId ) {
		this.accessRights = accessRights;
		this.clientId = clientId;
	}


	/**
	 * Set only by setAccessRights when the rights really change; setInitialAccessRights and
	 * setAccessRightsUnchanged clear it again.
	 */
	private boolean rightsHaveChanged = false;


	/**
	 * Transient, so a deserialized instance has no template until setTemplate or link supplies
	 * one.
	 */
	protected transient DocumentTemplate template;


	private String clientId;


	/**
	 * Dup keys.
	 */
	public static final byte COPY_KEYS = 1;


	/**
	 * Constant COPY_DEFAULT = {@value #COPY_DEFAULT}.
	 */
	public static final byte COPY_DEFAULT = 0;


	/**
	 * Constant COPY_ALL = {@value #COPY_ALL}.
	 */
	public static final byte COPY_ALL = 2;


	/**
	 * Constant COPY_NONE = {@value #COPY_NONE}.
	 */
	public static final byte COPY_NONE = 3;


	/**
	 * Constant COPY_ALL_PERSISTENT = {@value #COPY_ALL_PERSISTENT}.
	 */
	public static final byte COPY_ALL_PERSISTENT = 4;


	/**
	 * Constant COPY_DEFAULT_PERSISTENT = {@value #COPY_DEFAULT_PERSISTENT}.
	 */
	public static final byte COPY_DEFAULT_PERSISTENT = 5;


	public IndividualAccessRights getAccessRights() {
		return accessRights;
	}


	/**
	 * Replaces the rights and raises the change flag only when the new rights differ from the
	 * current ones, so setting equal rights leaves the flag as it was.
	 */
	public void setAccessRights( IndividualAccessRights accessRights ) {
		if( !ObjectUtils.equal( this.accessRights, accessRights, true ) ) {
			this.accessRights = accessRights;
			rightsHaveChanged = true;
		}
	}


	/**
	 * Used when loading rights that are already stored: replaces them without marking the data as
	 * changed.
	 */
	public void setInitialAccessRights( IndividualAccessRights accessRights ) {
		this.accessRights = accessRights;
		rightsHaveChanged = false;
	}


	public boolean rightsHaveChanged() {
		return rightsHaveChanged;
	}


	/**
	 * Clears the change flag, for example once the changed rights have been written.
	 */
	public void setAccessRightsUnchanged() {
		rightsHaveChanged = false;
	}


	/**
	 * @return clientId
	 */
	public String getClientId() {
		return clientId;
	}


	/**
	 * @param clientId clientId
	 */
	public void setClientId( String clientId ) {
		this.clientId = clientId;
	}


	public abstract GeneralAccessRights getGeneralAccessRights();


	public abstract boolean getUseAccessRights();


	public abstract CreateAccessRights getCreateAccessRights();


	/**
	 * @return size
	 */
	public abstract int size();


	/**
	 * @param precondition precondition
	 * @param postcondition postcondition
	 * @return DocumentData
	 * @exception EarlyLoadException Fehler
	 */
	public abstract DocumentData duplicate( byte precondition, DocumentData postcondition, boolean checkEarlyLoad ) throws EarlyLoadException ;


	public abstract void expand( DocumentData expanded );


	/**
	 * @return isEarlyLoad
	 */
	public abstract boolean isEarlyLoad();


	/**
	 * @return Template
	 */
	public abstract DocumentTemplate getTemplate();


	/**
	 * @param template template
	 */
	public abstract void setTemplate( DocumentTemplate template );


	/**
	 * @param index index
	 * @return FieldProperties
	 */
	public abstract FieldProperties getFieldProperties( int index );


	/**
	 * @param index index
	 * @return IType
	 */
	public abstract byte getIType( int index );


	/**
	 * @param name
	 * @return SType
	 */
	public abstract byte getSType( String name );


	/**
	 * @param name name
	 * @return has
	 */
	public abstract boolean has( String name );


	/**
	 * @param index index
	 * @return has
	 */
	public abstract boolean has( int index );


	/**
	 * @param index index
	 * @return isKey
	 */
	public abstract boolean isIKey( int index );


	/**
	 * @param name name
	 * @return isKey
	 */
	public abstract boolean isSKey( String name );


	/**
	 * @return List
	 */
	public abstract List<Integer> getKeyIndexes();


	/**
	 * @param name name
	 * @param value value
	 * @param isKey isKey
	 * @param isPersistent isPersistent
	 */
	public abstract void add( String name, Value value, boolean isKey, boolean isPersistent );


	/**
	 * @param index index
	 */
	public abstract void remove( int index );


	/**
	 * @param oldName oldName
	 * @param newName newName
	 */
	public abstract void move( String oldName, String newName );


	/**
	 * @param index index
	 * @return isPersistent
	 */
	public abstract boolean isPersistent( int index );


	/**
	 * @param index index
	 * @return Value
	 * @exception EarlyLoadException Fehler
	 */
	public abstract Value getI( int index ) throws EarlyLoadException ;


	/**
	 * @param name
	 * @return Value
	 * @exception EarlyLoadException Fehler
	 */
	public abstract Value getS( String name ) throws EarlyLoadException ;


	/**
	 * @param index index
	 * @return String
	 */
	public abstract String getName( int index );


	/**
	 * @param name
	 * @return index
	 */
	public abstract int getIndex( String name );


	/**
	 * @return Iterator
	 * @exception EarlyLoadException Fehler
	 */
	public abstract Iterator<DocumentEntry> getEntries() throws EarlyLoadException ;


	/**
	 * @param name name
	 * @return Entry
	 * @exception EarlyLoadException Fehler
	 */
	public abstract DocumentEntry getEntry( String name ) throws EarlyLoadException ;


	public abstract Iterator<String> getNames();


	/**
	 * @return Properties
	 */
	public abstract Map<String,Value> getProperties();


	/**
	 * @param propertyName
	 * @return Value
	 */
	public abstract Value getProperty( String propertyName );


	/**
	 * @param fieldName
	 * @param nameOfKey
	 * @return Value
	 */
	public abstract Value getProperty( String fieldName, String nameOfKey );


	/**
	 * @param index index
	 * @param nameOfKey nameOfKey
	 * @return Value
	 */
	public abstract Value getProperty( int index, String nameOfKey );


	/**
	 * @param propertyName propertyName
	 */
	public abstract void removeProperty( String propertyName );


	/**
	 * @param fieldName
	 * @param nameOfKey
	 */
	public abstract void removeProperty( String fieldName, String nameOfKey );


	/**
	 * @param index index
	 * @param nameOfKey nameOfKey
	 */
	public abstract void removeProperty( int index, String nameOfKey );


	/**
	 * @param key key
	 * @param value wert
	 */
	public abstract void setProperty( String key, Value value );


	/**
	 * @param index index
	 * @return all properties of a field
	 */
	public abstract Map<String,Value> getIProperties( int index );


	/**
	 * @param fieldName fieldName
	 * @return all properties of a field
	 */
	public abstract Map<String,Value> getSProperties( String fieldName );


	/**
	 * @param index index
	 * @param key key
	 * @param value wert
	 */
	public abstract void setIProperty( int index, String key, Value value );


	/**
	 * @param fieldName fieldName
	 * @param key key
	 * @param value wert
	 */
	public abstract void setSProperty( String fieldName, String key, Value value );


	/**
	 * @param properties properties
	 */
	public abstract void setProperties( Map<String,Value> properties );


	/**
	 * @return Iterator iterator
	 */
	public Iterator<String> iterator() {
		return getNames();
	}


	/**
	 * Only the default field restore runs here; the transient template stays null afterwards.
	 */
	private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}


	/**
	 * @param linkedTo linkedTo
	 */
	public abstract void link( DocumentTemplate linkedTo );


	public abstract void unlink();


}
