/*
 * Reads a key from a source field and looks up documents of the target field's allowed type in a
 * datastore, matching on an external-key field. It then adds a link to the single match to a
 * collection value. The datastore is the application's default when refDatastore is "Default", and
 * the named one otherwise. Set the parameters through addParameter and the target field through
 * setTargetField before calling buildValue, because both refDatastore and targetfieldName are read
 * there. When no datastore is found, or the query matches anything other than exactly one
 * document, the collection is returned unchanged.
 */
package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;

/*
 * If it is of type Collection, just add the Entry to the Collection (if not existing).
 * Use the qualifier field for a query on the ExternalKey Field. This way we find some contact
 * thats already in the database.
 * 
 *
 */
public class AddExistingContactByExternalKey extends BasePropertyMapper {
	
	public static final String TYPE_EXTERNAL_KEY_SOURCE = "externalKeySource";
	public static final String TYPE_REF_DATASTORE = "refDatastore";
	public static final String TYPE_REF_EXTERNAL_KEY = "refExternalKey";	
	public static final String TYPE_USE_EXISTING_COLLECTION = "useExistingCollection";
	
	private String externalKeySource;
	private String refDocumentType;
	private String refDatastore;
	private String refExternalKey;
	/**
	 * This stays false unless the parameter is given, so buildValue starts from a new empty list.
	 * Boolean.valueOf gives true only for "true", ignoring case.
	 */
	private boolean useExistingCollection;

	
	public AddExistingContactByExternalKey () {
		
	}
	
	
	
	
	public void addParameter(String type, String value) {
		if (type.equals(TYPE_EXTERNAL_KEY_SOURCE)) {
			externalKeySource = value;
		}
		if (type.equals(TYPE_REF_DATASTORE)) {
			refDatastore = value;
		}
		if (type.equals(TYPE_REF_EXTERNAL_KEY)) {
			refExternalKey = value;
		}		
		if (type.equals(TYPE_USE_EXISTING_COLLECTION)) {
			useExistingCollection = Boolean.valueOf(value);
		}		
	}

	
	public Value buildValue(Document source, Document target) {
		
		String keyValue = source.stringValue(externalKeySource);
		ValueList existingEntries;
		if (useExistingCollection) {
			existingEntries = target.collectionValue(targetfieldName);
		} else {
			existingEntries = new ValueList();
		}		
		
		Datastore datastore;
		if (refDatastore.equals("Default")) {
			datastore = source.getApplication().getDefaultDatastore();
		} else {
			datastore = source.getApplication().getDatastore(refDatastore);
		}
		if (datastore ==  null) {
			return new Value (existingEntries);	
		}
		Query q = new Query();
		q.add(Query.exp(refExternalKey, "=", new Value(keyValue)));
		// The document type is not a parameter of this mapper. It is read from the target field's
		// "AllowedDocumentType" property on each call.
		refDocumentType = target.getProperty(targetfieldName, "AllowedDocumentType").toString();

		q.setDocumentType(refDocumentType);
		CollectionDocument docs = datastore.query(q);
		// Zero matches, or two or more, leave the list as it was, so no link is picked by
		// guesswork.
		if (docs.getDocumentCount() != 1) {
			return new Value (existingEntries);	
		}
		DocumentLink identifiedDoc = docs.getDocumentLink(0);		
		
		// When the target's existing entries are reused, this check keeps an already linked
		// document from being added a second time.
		if (!existingEntries.contains(new Value(identifiedDoc))) {
			
			existingEntries.add(new Value(identifiedDoc));
		}
		
		
		return new Value (existingEntries);
	}

	

}
