/*
 * Base exception for datastore failures; the constructors that take no message use a generic
 * localized "Datastore access problem" text.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class DatastoreException extends BaseException {
	public DatastoreException() {
		super(new LocalizedString("Error", "Datastore access problem"));
	}
	
	public DatastoreException( LocalizeableObject message ) {
		super(message);
	}
	
	public DatastoreException( Throwable rootCause ) {
		super(rootCause, new LocalizedString("Error", "Datastore access problem"));
	}
	
	public DatastoreException( Throwable rootCause, LocalizeableObject message ) {
		super(rootCause, message);
	}
}
