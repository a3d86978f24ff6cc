/*
 * Folder named "INBOX", built by passing the application, that name and false to the MailFolder
 * constructor.
 */
package com.cyteto.v20.mail.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.Definitions;
import com.cyteto.v20.mail.MailFolder;

public class Inbox extends MailFolder
	implements Definitions
	{
	
	// Mail received by the bsm
	public Inbox( Application application, BsmMailer mailServer )
		{
		super( application, "INBOX", false );
		}
		
	}
