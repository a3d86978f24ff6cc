/*
 * Callback that receives the template file chosen for a test run or a placeholder listing.
 */
package com.cyteto.v20.openoffice.gui;

import java.io.File;

public interface TemplateSelectedCallback {

	public void call( File file ) throws Exception;
	
}
