package com.cyteto.v20.flyer;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Is thrown if someone wants to delete a folder that is not empty.
 * 
 */
public class FolderNotEmptyException extends ApplicationException {


	private static final long serialVersionUID = 1L;


	private Folder folder;


	public FolderNotEmptyException( Folder folder ) {

		// The message shows the folder's display name in place of $0.
		super( new LocalizedString( "Flyer", "Folder '$0' is not empty",
				folder.getDocument().getDisplayName() ) );
		
		this.folder = folder;

	}


	public Folder getFolder() {

		return this.folder;

	}


}
