/*
 * Records the opening of a document as a history action, keyed by its DocumentLink. The persisted
 * content is the link's text, and unpersisting parses that text into a new link, building the
 * caption and icon through the application. Performing the action shows the linked document again.
 * Whether it is enabled is checked once, lazily, by trying to load the document.
 */
package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;

public class OpenDocumentAction extends AbstractGuiAction {

  private LocalizedString caption;

  private DocumentLink documentLink;

  private String icon;
  
  private Application application;
  
  /**
   * Boxed so that null means not yet checked; getEnabled caches its first result here.
   */
  private Boolean enabled;

  /**
   * Leaves every field null, so only the parsing methods may be used on this instance.
   */
  private OpenDocumentAction () {
  }
  
  public static OpenDocumentAction createUnpersister() {
    return new OpenDocumentAction();
  }

  public OpenDocumentAction ( Document document ) {

    application = document.getApplication();
    
    documentLink = new DocumentLink( document );

    caption = new LocalizedString( "System", "Open $0", document.getDisplayName() );

    DocumentTemplate template = document.getTemplate();
    // Without a template the icon stays null.
    if ( template != null ) {
      icon = template.getIcon();
    }

  }
  
  public OpenDocumentAction ( Application application, DocumentLink documentLink ) {
    this.application = application;
    this.documentLink = documentLink;
    caption = new LocalizedString( "System", "Open $0", application.getCaption( documentLink ) );
    icon = application.getIcon( documentLink );
  }

  @Override
  public LocalizedString getCaption () {
    return caption;
  }

  @Override
  public void perform ( Application application ) throws Exception {
    application.show( documentLink );
  }

  @Override
  public String getIcon () {
    return icon;
  }

  @Override
  protected ActionType getType () {
    return ActionType.OPENDOC;
  }

  @Override
  protected String persistContent () {
    return documentLink.toString();
  }

  @Override
  protected AbstractGuiAction unpersistContent ( Application application, String data )
      throws MalformedDocumentLinkException {
    // Malformed link text propagates the exception, which GuiHistory's iterator logs before
    // skipping the entry.
    return new OpenDocumentAction( application, new DocumentLink( data ) );
  }

  @Override
  public boolean getEnabled () {
    if ( enabled == null ) {
      try {
        application.getDocument( documentLink );
        enabled = true;
      } catch ( Exception ex ) {
        enabled = false;
      }
    }
    return enabled;
  }

}
