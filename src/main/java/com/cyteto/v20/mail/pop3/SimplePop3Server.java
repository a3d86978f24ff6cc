/*
 * Holds a POP3 server configuration: host, port, SSL, optional size limit and after-download
 * action. One factory reads it from the mailer configuration document and the other from an
 * employee document. Both default SSL to true and turn an empty size limit into null, which turns
 * off the size check in POP3.parsePart. The action value is compared with the
 * ACTION_ON_MAIL_RECEIPTION constants in POP3.
 */
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.MailerConfig;
import com.cyteto.v20.mail.Pop3Server;

public class SimplePop3Server implements Pop3Server {
	
	private String server;
	private int port;
	private boolean ssl;
	/**
	 * Null means no size limit; otherwise it is a byte count compared with each MIME part's size.
	 */
	private Integer sizeLimit;
	private int afterDownloadAction;

	public SimplePop3Server (String server, int port, boolean ssl, Integer sizeLimit, int afterDownloadAction) {
		super ();
		this.server = server;
		this.port = port;
		this.ssl = ssl;
		this.sizeLimit = sizeLimit;
		this.afterDownloadAction = afterDownloadAction;
	}

	@Override
	public String getServer () {
		return server;
	}

	@Override
	public int getPort () {
		return port;
	}

	@Override
	public boolean getSsl () {
		return ssl;
	}

	@Override
	public Integer getSizeLimit () {
		return sizeLimit;
	}

	@Override
	public int getAfterDownloadAction () {
		return afterDownloadAction;
	}
	
	/**
	 * Creates server configuration from the mailer configuration
	 * @return the server configuration
	 */
	public static Pop3Server createFromMailerConfig (MailerConfig mailerConfig) {
		Document configDocument = mailerConfig.getDocument ();
		
		// The true default applies only when the field is absent; a present field is read even
		// when it is false.
		boolean ssl = true;
		if (configDocument.has ("ExternalMailImportDefaultPop3Ssl")) {
			ssl = configDocument.booleanValue ("ExternalMailImportDefaultPop3Ssl");
		}
		
		final String server = configDocument.stringValue ("ExternalMailImportDefaultPop3Server");
		final int port = configDocument.intValue ("ExternalMailImportDefaultPop3Port");
		final int afterDownloadAction = configDocument.get ("ExternalMailImportDefaultOnReceiptionAction").intValue ();
		Value sizeLimit = configDocument.get ("ExternalMailImportDefaultSizeLimit");
		// An empty value becomes null instead of a number, so parts of any size are accepted.
		return new SimplePop3Server (server, port, ssl, sizeLimit.isNull ()?null:(Integer)sizeLimit.intValue (), afterDownloadAction);		
	}

	/**
	 * Creates server configuration from Employee document
	 * @return the server configuration
	 */
	public static Pop3Server createFromEmployee (Document employee) {
		final String server = employee.stringValue ("Pop3Server");
		
		boolean ssl = true;
		if (employee.has ("Pop3Ssl")) {
			ssl = employee.booleanValue ("Pop3Ssl");
		}
		
		final int port = employee.intValue ("Pop3Port");
		// A value of 0 makes the importer open the folder read-only and set no flags.
		final int afterDownloadAction = employee.getValue ("OnReceiption").intValue ();
		Value sizeLimit = employee.getValue ("ImportSizeLimit");
		return new SimplePop3Server (server, port, ssl, sizeLimit.isNull ()?null:(Integer)sizeLimit.intValue (), afterDownloadAction);
	}

}
