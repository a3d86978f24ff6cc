/*
 * Generates auto-number values by running a script under scripts/ instead of keeping a stored
 * counter. generateID builds a script context for the document and target field, runs the script
 * as a class, copies any value the script produced into the field, and turns a script-reported
 * error into an exception. saveID keeps nothing, and the script file name also serves as the name.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;

public class BshAutoNumber extends AutoNumber {

	/**
	 * Path relative to the scripts/ folder, resolved through Fullname.fullname when the script
	 * runs.
	 */
	private String bshFileName;

	public BshAutoNumber( String bshFileName ) {
		this.bshFileName = bshFileName;
	}
	
	@Override
	public String getName() {
		return bshFileName;
	}
	
	@Override
	public void saveID( Document document, String autoNumberField)
			throws DatastoreException, ApplicationException {
		// nothing to save for script generated numbers
	}

	@Override
	public void generateID( Document document, String autoNumberField,
			boolean dontLoadNumbers, String lastNumber,
			boolean increaseCurrentNumber) throws NumberExceededException,
			DatastoreException {

		// prepare script context
		Application application = document.getApplication();
		ContextParameters parameters = new ContextParameters( document );
		AutoNumberScriptContext autoNumberScriptContext = new AutoNumberScriptContext( document, autoNumberField );
		// Registered before the run so that the script can place its value or error message in
		// this shared context.
		parameters.setAutoNumberScriptContext( autoNumberScriptContext );
		
		try {
			BshUtils.runAsClass( new File( Fullname.fullname( "scripts/" + bshFileName ) ), parameters, false );
			Value autoNumberValue = autoNumberScriptContext.getAutoNumberValue();
			// When the script sets no value, the field is left as it was.
			if ( autoNumberValue != null )
				document.setValue( autoNumberField, autoNumberScriptContext.getAutoNumberValue() );
		} catch ( Exception ex ) {
			// A script exception is rethrown with the script's error message when one was set;
			// otherwise it is rethrown wrapped in a RuntimeException.
			LocalizedString errorMessage = autoNumberScriptContext.getErrorMessage();
			if ( errorMessage != null )
				throw new RuntimeException( errorMessage.toString( application ), ex );
			throw new RuntimeException( ex );
		}
		
		// A script that finishes without throwing but sets an error message is reported as
		// NumberExceededException with that localized text.
		if ( autoNumberScriptContext.getErrorMessage() != null )
			throw new NumberExceededException( autoNumberScriptContext.getErrorMessage().toString( application ) );
		
	}
	
	
}
