/*
 * Wraps another DocumentTemplate and passes almost every query and change straight to it. It adds
 * its own behaviour only for fields and early loading. getField wraps each of the master's fields
 * in an EarlyLoadField and caches it by name. The early-load count and the index mapping come from
 * those wrapped fields' isEarlyLoad flags and are kept after first use. The create methods hand
 * this wrapper, not the master, to each new Document. Equality and hash code use only the
 * datastore name and type, so the wrapper equals any template with the same pair, including its
 * own master.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EarlyLoadTemplate implements DocumentTemplate, Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Target of every delegating method; the setters and add methods change this template, not the
	 * wrapper.
	 */
	private DocumentTemplate master;
	
	
	/**
	 * Wrapped fields by name, filled lazily by getField so each name is wrapped once and repeat
	 * lookups return the same object.
	 */
	private Map<String, DocumentField> earlyLoadFields = new HashMap<>();


	// cache to speed up mappings
	private int[] earlyIndexes;
	/**
	 * -1 means not yet counted; getEarlyLoadCount replaces it with the real count, which may be 0,
	 * on its first call.
	 */
	private int earlyLoadCount = -1;

	
	public EarlyLoadTemplate( DocumentTemplate master ) {
		
		this.master = master;
		
	}
	
	
	@Override
	public boolean hasValue( String field ) {
		return master.hasValue( field );
	}


	@Override
	public boolean has( String field ) {
		return master.has( field );
	}

	
	@Override
	public boolean hasValue( int index ) {
		return master.hasValue( index );
	}


	@Override
	public int size() {
		return master.size();
	}


	@Override
	public String getType() {
		return master.getType();
	}


	@Override
	public DocumentField getField( int index ) {
		// Resolves the index to a name first, so index and name lookups share one cache and return
		// the same EarlyLoadField instance.
		return getField( getName( index ) );
	}


	@Override
	public DocumentField getField( String name ) {
		
		DocumentField earlyLoadField = earlyLoadFields.get( name );
		// Only names the master reports through hasValue are wrapped; any other name returns null
		// and caches nothing, so the master is asked again on the next call.
		if ( earlyLoadField == null && master.hasValue( name ) ) {
			earlyLoadField = new EarlyLoadField( master.getField( name ) );
			earlyLoadFields.put( name, earlyLoadField );
		}
		
		return earlyLoadField;
		
	}


	@Override
	public String getName( int index ) {
		return master.getName( index );
	}


	@Override
	public int getIndex( String name ) {
		return master.getIndex( name );
	}


	@Override
	public String getSQLName() {
		return master.getSQLName();
	}


	@Override
	public int getEarlyLoadCount() {
		
		// Counted once by walking all fields through getField, which also fills the field cache as
		// a side effect.
		if ( earlyLoadCount == -1 ) {
			int earlyLoadCountLocal = 0;
			int size = size();
			for ( int i = 0; i < size; i++ ) {
				if ( getField( i ).isEarlyLoad() ) {
					earlyLoadCountLocal++;
				}
			}
			earlyLoadCount = earlyLoadCountLocal;
		}
		
		return earlyLoadCount;
		
	}


	@Override
	public boolean isKey( int index ) {
		return master.isKey( index );
	}


	@Override
	public boolean isKey( String name ) {
		return master.isKey( name );
	}


	@Override
	public byte getType( int index ) {
		return master.getType( index );
	}


	@Override
	public byte getType( String name ) {
		return master.getType( name );
	}


	@Override
	public List<Integer> getKeyIndexes() {
		return master.getKeyIndexes();
	}


	@Override
	public GeneralAccessRights getGeneralAccessRights() {
		return master.getGeneralAccessRights();
	}


	@Override
	public CreateAccessRights getCreateAccessRights() {
		return master.getCreateAccessRights();
	}


	@Override
	public boolean getUseAccessRights() {
		return master.getUseAccessRights();
	}


	@Override
	public Value getProperty( String property ) {
		return master.getProperty( property );
	}


	@Override
	public Value getProperty( DocumentProperty property ) {
		return master.getProperty( property );
	}


	@Override
	public Map<String, Value> getProperties() {
		return master.getProperties();
	}


	@Override
	public DocumentTemplate followLink( int index ) {
		return master.followLink( index );
	}


	@Override
	public String getDatastore() {
		return master.getDatastore();
	}


	@Override
	public int getIndexForLocalizedField( String fieldName, Translator translator ) {
		return master.getIndexForLocalizedField( fieldName, translator );
	}


	@Override
	public DocumentTemplate
			getLinkedTemplate( FieldPath path, boolean followLast ) throws NoSuchPathException {
		return master.getLinkedTemplate( path, followLast );
	}


	@Override
	public DocumentTemplate getLinkedTemplateLocalized(
			FieldPath path,
			Translator translator,
			boolean followLast ) throws NoSuchPathException {
		return master.getLinkedTemplateLocalized( path, translator, followLast );
	}


	@Override
	public DocumentField getLinkedField( FieldPath path ) throws NoSuchPathException {
		return master.getLinkedField( path );
	}


	@Override
	public DocumentField getLinkedFieldLocalized( FieldPath path, Translator translator )
			throws NoSuchPathException {
		return master.getLinkedFieldLocalized( path, translator );
	}


	@Override
	public Document createNew( Application application, Datastore datastore ) {
		// Each create method passes this wrapper rather than the master, so the document works
		// against the wrapped fields and the early-load mapping; the two flags are false, false
		// here, false, true for createQuietly and true, true for createEarly.
		return new Document( this, application, datastore, false, false );
	}


	@Override
	public Document
			createNew( Application application, Datastore datastore, String clientId ) {
		return new Document( this, application, datastore, false, false, clientId );
	}


	@Override
	public Document createQuietly( Application application, Datastore datastore ) {
		return new Document( this, application, datastore, false, true );
	}


	@Override
	public Document
			createQuietly( Application application, Datastore datastore, String clientId ) {
		return new Document( this, application, datastore, false, true, clientId );
	}


	@Override
	public Document createEarly( Application application, Datastore datastore ) {
		return new Document( this, application, datastore, true, true );
	}


	/**
	 * Mapping from real index to early-load index only.
	 */
	@Override
	public int real2early( int index ) {
		
		// The mapping array is built on first use by either direction and then reused by both.
		if ( earlyIndexes == null ) {
			earlyIndexes = buildEarlyIndexes();
		}
		
		// Holds the early position for early-load fields and -1 for the rest; an index outside 0
		// to size()-1 throws ArrayIndexOutOfBoundsException.
		return earlyIndexes[index];
		
	}
	
	
	/**
	 * Mapping from early-load index to real index only.
	 */
	@Override
	public int early2real( int index ) {
		
		if ( earlyIndexes == null ) {
			earlyIndexes = buildEarlyIndexes();
		}
		
		// Reverse lookup by linear scan: the position whose stored early index matches is the real
		// index.
		for ( int i = 0; i < earlyIndexes.length; i++ ) {
			if ( earlyIndexes[i] == index ) {
				return i;
			}
		}
		
		// No field carries this early index, for example one beyond the early-load count.
		return -1;

	}
	
	
	/**
	 * Numbers early-load fields consecutively in real order, for example early flags true, false,
	 * true, true give [0, -1, 1, 2], so real2early(3) is 2 and early2real(2) is 3.
	 */
	private int[] buildEarlyIndexes() {
		
		int[] array = new int[size()];
		int earlyIndex = 0;
		
		for ( int i = 0; i < size(); i++ ) {
			DocumentField field = getField( i );
			if ( field.isEarlyLoad() ) {
				array[i] = earlyIndex++;
			}
			else {
				array[i] = -1;
			}
		}
		
		return array;
		
	}


	@Override
	public boolean isPersistent() {
		return master.isPersistent();
	}


	@Override
	public void setGeneralAccessRights( GeneralAccessRights generalAccessRights ) {
		master.setGeneralAccessRights( generalAccessRights );
	}


	@Override
	public void setCreateAccessRights( CreateAccessRights createAccessRights ) {
		master.setCreateAccessRights( createAccessRights );
	}


	@Override
	public String getIcon() {
		return master.getIcon();
	}


	@Override
	public boolean isServerBased() {
		return master.isServerBased();
	}


	@Override
	public Iterator<String> getNames() {
		return master.getNames();
	}


	@Override
	public boolean getMultiClient() {
		return master.getMultiClient();
	}


	@Override
	public boolean getInitClient() {
		return master.getInitClient();
	}


	@Override
	public boolean hasFigures() {
		return master.hasFigures();
	}


	@Override
	public boolean hasViewFigures() {
		return master.hasViewFigures();
	}


	@Override
	public boolean hasSubFigures() {
		return master.hasSubFigures();
	}


	@Override
	public Map<String, String> findInheritedFields( String field ) {
		return master.findInheritedFields( field );
	}


	@Override
	public void add( DocumentField field ) {
		master.add( field );
	}


	@Override
	public void addField( String fieldName, Value value, boolean isKey ) {
		master.addField( fieldName, value, isKey );
	}


	@Override
	public List<DocumentField> getPrimaryKeys() {
		return master.getPrimaryKeys();
	}


	@Override
	public List<String> getShowInSearchResult() {
		return master.getShowInSearchResult();
	}


	@Override
	public Iterator<DocumentField> iterator() {
		return master.iterator();
	}


	@Override
	public Color getBackgroundColor() {
		return master.getBackgroundColor();
	}


	@Override
	public String toString() {
		return master.toString();
	}


	@Override
	public List<String> getShowInDropDownList() {
		return master.getShowInDropDownList();
	}


	@Override
	public List<String> getDescriptiveNames( boolean useStateField ) {
		return master.getDescriptiveNames( useStateField );
	}


	@Override
	public int hashCode() {
		// Built from the same datastore and type strings that equals compares, which keeps the two
		// consistent.
		return (getDatastore() + "." + getType()).hashCode();
	}


	@Override
	public boolean equals( Object o ) {
		// Accepts any DocumentTemplate, not only wrappers, and matches on datastore and type
		// alone.
		if ( o instanceof DocumentTemplate ) {
			DocumentTemplate other = (DocumentTemplate) o;
			return J.equal( getDatastore(), other.getDatastore() )
					&& J.equal( getType(), other.getType() );
		}
		return false;
	}

}
