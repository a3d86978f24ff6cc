/*
 * Holds a POP3 server configuration together with the user name and password taken from an
 * employee document. The factories choose between the default server from the mailer configuration
 * and the employee's own server fields. They return null when there is no server or no user name,
 * and the importer treats that as no account.
 */
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailerConfig;
import com.cyteto.v20.mail.Pop3Account;
import com.cyteto.v20.mail.Pop3Server;

public class SimplePop3Account implements Pop3Account {

	private Pop3Server pop3Server;
	private String user;
	private String password;
	
	
	
	public SimplePop3Account (Pop3Server pop3Server, String user, String password) {
		super ();
		this.pop3Server = pop3Server;
		this.user = user;
		this.password = password;
	}


	@Override
	public Pop3Server getPop3Server () {
		return pop3Server;
	}

	@Override
	public String getUser () {
		return user;
	}

	@Override
	public String getPassword () {
		return password;
	}
	
	/**
	 * Creates account from Employee document
	 * @return the account, or null
	 */
	public static Pop3Account createFromEmployee (Pop3Server pop3Server, Document employee) {
		String user = employee.stringValue ("Pop3Username");
		String password = employee.stringValue ("Pop3Password");
		
		// A null password does not block creation; only a missing server or user name does.
		if (pop3Server == null || user == null) {
			return null;
		}
		else {
			return new SimplePop3Account (pop3Server, user, password);
		}
	}
	
	/**
	 * Creates account from Employee document
	 * @return the account, or null
	 */
	public static Pop3Account createFromEmployee (Document employee) {
		// ImportUseDefault switches from the employee's own server fields to the default server
		// from the mailer configuration, while the user name and password still come from the
		// employee.
		boolean useDefaultConfig = employee.booleanValue ("ImportUseDefault");

		MailerConfig mailerConfig = BsmMailer.getInstance ().getConfig ();
		Pop3Server pop3Server = null;
		
		// use default server?
		if (useDefaultConfig) {
			pop3Server = SimplePop3Server.createFromMailerConfig (mailerConfig);
		}
		else {
			pop3Server = SimplePop3Server.createFromEmployee (employee);
		}
		return createFromEmployee (pop3Server, employee);
		
	}
	
}
