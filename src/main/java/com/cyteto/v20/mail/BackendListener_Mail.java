package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class BackendListener_Mail implements ExtendedActionListener {
	
	
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
	


	/**
	 * Determines which methods are used to act on this change event.
	 */
	@Override
	public void actionPerformed( final ActionEvent action ) 
			throws Exception {
		
		actionHelper.handle( action );
		
	}


	
	/**
	 * Validates the document and stores the resulting validity in it.
	 * @return false if a validity was stored, true otherwise.
	 */
	public boolean validityChecking( final ActionEvent action, 
			final Document document ) {
		
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate( document );
		
		// Ask backend to do its own checking
		
		acceptChange( action, document );
		if( validity == null ) {
			validity = document.getValidity();
		}
		else {
			validity.add( document.getValidity() );
		}
		
		// Null only when neither the validator nor the document reported anything.
		if( validity != null ) {
			
			document.setValidity( validity );
			return false;
			
		}
		
		return true;
		
	}

	
	
	/**
	 * Recipients changed. Lets the mailer view check the recipients if the
	 * document is the one shown in its mail view.
	 */
	public boolean recipientsChanged( final ActionEvent action,
			final Document document ) {
		
		Application application = document.getApplication();
		if( application.getCurrentView() instanceof MailerView ) {
			
			MailerView mailerView = (MailerView)application.getCurrentView();
			MailView mailView = mailerView.getMailView();
			if( mailView != null ) {
				if( document == mailView.getDocument() ) {
					mailerView.checkRecipients();
				}
			}
			
		}
		
		// Always returns true, whether or not the recipients were checked.
		return true;
		
	}


	
	/**
	 * Hook for custom additional checks after a document change.
	 * @param action Action event.
	 * @param document Document.
	 * @return true if the change is accepted.
	 */
	public boolean acceptChange( final ActionEvent action, 
			final Document document ) {
		
		// Dont do any additional checks!
		
		return true;
		
	}
	
	
	
	protected DocumentValidity invalidate( final Document document,
			DocumentValidity validity, final Application application, 
			final String field,
			final LocalizedString message ) {
		
		if( validity == null ) {
			// Created on demand, so callers can start from null and chain calls; always use the
			// returned value.
			validity = new DocumentValidity( document, DocumentValidityTypes.VALID, 
					null );
		}
		// Same as warn except for the level passed, INVALID here and WARNINGS there.
		validity.invalidateField( field, DocumentValidityTypes.INVALID, message );
		return validity;
		
	}

	
	
	protected DocumentValidity warn( final Document document, 
			DocumentValidity validity,
			final Application application, final String field,
			final LocalizedString message ) {
		
		if( validity == null ) {
			validity = new DocumentValidity( document, DocumentValidityTypes.VALID, 
					null );
		}
		validity.invalidateField( field, DocumentValidityTypes.WARNINGS, message );
		return validity;
		
	}


	
}
