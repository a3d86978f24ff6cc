/*
 * A rule mapping a document to an Access level.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

import java.io.Serializable;

public interface AccessRule extends Serializable {

	byte evaluate( Document document );

}
