/*
 * Import modifier whose modify leaves each copied document unchanged.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.datastore.importing.TwoStepImportModifyer;
import com.cyteto.v20.document.Document;

public class ClientModifyer implements TwoStepImportModifyer {

	public void modify( Document copy ) {
	}
}
