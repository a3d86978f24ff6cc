/*
 * One mail part that can hold text with an HTML flag, an attached file, a document link and a URL
 * value. Each constructor sets only some of these and leaves the rest null. The copy constructor
 * used for replies and mail copies rebuilds every field from another MailPart and can quote its
 * text line by line.
 */
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailId;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class SimpleMailPart implements MailPart {
	
	private String text;
	private File file;
	private DocumentLink documentLink;
	private Value url;
  private boolean isHtml = false;
	
	public SimpleMailPart( String text ) {
    this( text, false );
	  }

  public SimpleMailPart( String text, boolean isHtml ) {
    this.text = text;
    this.isHtml = isHtml;
    }

	/**
	 * A Value of the document-link type is stored as documentLink, so getUrl stays null for that
	 * part; any other Value becomes the url.
	 */
	public SimpleMailPart( Value url ) {
	  // type 8: the value holds a document link
	  if ( url.getType() == Value.DOCUMENT_LINK ) {
	    this.documentLink = url.documentLinkValue();
	    }
	  else {
	    this.url = url;
	    }
		}

  public SimpleMailPart( File file ) {
    this.file = file;
		}
  
  public SimpleMailPart( DocumentLink documentLink ) {
    this.documentLink = documentLink;
    }
  
  public SimpleMailPart( String text, File file ) {
    this.text = text;
    this.file = file;
    }

  public SimpleMailPart( MailPart original, String textIndent, boolean newMail, MailId originalMailId, 
      MailId newMailId ) throws IOException {
    // Link, file and url are rebuilt as new objects. The file is rebuilt from its absolute path,
    // so a relative file comes back absolute.
    this.documentLink = original.getDocumentLink() == null ? null : new DocumentLink( original.getDocumentLink() );
    this.file = original.getFile() == null ? null : new File( original.getFile().getAbsolutePath() );
    this.isHtml = original.getIsHtml();
    // With an indent, a newline is prepended and StringUtils.replace turns "\n" into "\n" plus the
    // indent, so with "> " the text "hi\nyou" becomes "\n> hi\n> you".
    if ( textIndent != null ) {
      this.text = StringUtils.replace( "\n" + original.getRawText(), "\n", "\n" + textIndent );
      }
    else {
      this.text = original.getRawText();
      }
    this.url = original.getUrl() == null ? null : new Value( original.getUrl() );
    }

  public String getRawText() {
    return text;
    }
  
  /**
   * Formatting is left to MailUtils.prepareText, which gets the raw text and whether the target is
   * e-mail; the stored text is not changed.
   */
  public String getPreparedText( boolean email ) {
    return MailUtils.prepareText( text, email );
    }

  public boolean getIsHtml() {
    return isHtml;
    }
  
  public File getFile() {
    return file;
  	}

  public DocumentLink getDocumentLink() {
    return documentLink;
    }
  
  public Value getUrl() {
    return url;
    }

  /**
   * Lists only the fields that are set, adding the labels Attachment, Reference and Link to the
   * file, the document link and the url.
   */
  public String toString() {
    StringList result = new StringList( "\n" );
    if ( text != null ) {
      result.add( text );
      }
    if ( file != null ) {
      result.add( "Attachment: " + file.getAbsolutePath() );
      }
    if ( documentLink != null ) {
      result.add( "Reference: " + documentLink );
      }
    if ( url != null ) {
      result.add( "Link: " + url );
      }
    return result.toString();
    }

  }
