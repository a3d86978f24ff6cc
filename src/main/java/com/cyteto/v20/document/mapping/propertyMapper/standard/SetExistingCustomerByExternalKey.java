package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;

/**
 * Keeps an already set link in the target field.
 * Otherwise queries the referenced datastore for a document of the given type
 * whose external key matches the source value, and links it if exactly one is found.
 *
 */
public class SetExistingCustomerByExternalKey extends BasePropertyMapper {
	
	
	public static final String TYPE_EXTERNAL_KEY_SOURCE="externalKeySource";
	public static final String TYPE_REF_DATASTORE="refDatastore";
	public static final String TYPE_REF_EXTERNAL_KEY="refExternalKey";
	public static final String TYPE_REF_DOCTYPE="refDocumentType";
	
	private String externalKeySource;
	private String refDocumentType;
	private String refDatastore;
	private String refExternalKey;
	private boolean useExistingCollection;

	
	public SetExistingCustomerByExternalKey () {
		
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
		if (type.equals(TYPE_REF_DOCTYPE)) {
			refDocumentType = value;
		}		
	}

	
	public Value buildValue(Document source, Document target) {
		
			// if a to field value exists this is more restrictive
			Value existingDocLink = target.getValue(targetfieldName);
			if (!existingDocLink.isNull()) {
				return existingDocLink;
			}
			// empty document link value
			existingDocLink = new Value(Value.DOCUMENT_LINK);		
		
			String keyValue = source.stringValue(externalKeySource);
			Datastore datastore;
			// The literal "Default" selects the application's default datastore.
			if (refDatastore.equals("Default")) {
				datastore = source.getApplication().getDefaultDatastore();
			} else {
				datastore = source.getApplication().getDatastore(refDatastore);
			}
			if (datastore ==  null) {
				return new Value (existingDocLink);	
			}
			Query q = new Query();
			q.setDocumentType(refDocumentType);
			q.add(Query.exp(refExternalKey, "=", new Value(keyValue)));
			CollectionDocument docs = datastore.query(q);
			// Only an unambiguous single match is linked; zero or several leave the field empty.
			if (docs.getDocumentCount() != 1) {
				return new Value (existingDocLink);	
			}
			
			return new Value (docs.getDocumentLink(0));
			
		}
	
	

}
