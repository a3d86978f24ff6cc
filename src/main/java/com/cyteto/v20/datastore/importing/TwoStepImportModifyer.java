package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.document.Document;

/**
 * This modifyer may be used to modify every document in the first
 * import step ({@link TwoStepImport}).
 */
public interface TwoStepImportModifyer {

	/**
	 * Called on each scalar copy before step 1 imports it; links and collections are not yet set.
	 */
	void modify( Document copy );
}
