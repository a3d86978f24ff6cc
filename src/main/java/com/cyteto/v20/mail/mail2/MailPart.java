/*
 * One piece of a mail's content: raw or prepared text with an HTML flag, an attached file, a
 * document link or a URL value.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.File;

public interface MailPart {
	
	
	public String getRawText();
	public String getPreparedText( boolean email );
	
	public boolean getIsHtml();
	
	public File getFile();
	
	public DocumentLink getDocumentLink();
	
	public Value getUrl();

	}
