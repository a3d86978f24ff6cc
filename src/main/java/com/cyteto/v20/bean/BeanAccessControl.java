package com.cyteto.v20.bean;

import com.cyteto.v20.document.Document;

/**
 * Decides, which fields of a document a {@link DocumentBean} may read and write.
 */
public interface BeanAccessControl {

	/**
	 * @throws BeanAccessException if the field may not be read
	 */
	void checkRead( Document document, String field ) throws BeanAccessException;

	/**
	 * @throws BeanAccessException if the field may not be written
	 */
	void checkWrite( Document document, String field ) throws BeanAccessException;

}
