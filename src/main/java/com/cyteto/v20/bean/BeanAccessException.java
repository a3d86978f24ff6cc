package com.cyteto.v20.bean;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Thrown, when a bean property may not be read or written.
 */
public class BeanAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String field;
	private LocalizeableObject messageObject;


	/**
	 * @param field the denied field, or null if the whole bean is denied
	 * @param messageObject the reason, may be null
	 */
	public BeanAccessException( String field, LocalizeableObject messageObject ) {
		super( messageObject == null ? "No access to " + field : messageObject.toString() );
		this.field = field;
		this.messageObject = messageObject;
	}


	public String getField() {
		return field;
	}


	public LocalizeableObject getMessageObject() {
		return messageObject;
	}

}
