/*
 * Puts a mail entry in the application menu, with a bold caption while a message is waiting. The
 * constructor reads the mailer's ShowMenu setting. gui4 applications then get only an action that
 * wraps the MailerAction component. Older GUIs get an image, a named action and a SubEntry that
 * this plugin renders, and servlet applications also get an SMSDisplay over the user's inbox. The
 * caption is recomputed from the MailMessage on each read and each up-to-date check.
 */
package com.cyteto.v20.mail;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.action.impl.ActionAdapter;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.mail.impl.Inbox;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class MailerMenuPlugin extends DynamicMenu implements InteractiveTag, MenuEntryRenderer, ApplicationComponent {
  
  private String id;
  /**
   * Set to "MailerMenuPlugin" only on the non-gui4 path, and null otherwise.
   */
  private String entryId;
  /**
   * Built only for a shown menu on a non-gui4 ServletApplication; getPane, and so show and render,
   * depend on it.
   */
  private SMSDisplay smsDisplay;
  private MailMessage mailMessage;
  
  public MailerMenuPlugin( Application application, MailFolderCache mailFolderCache, MailMessage mailMessage ) {
    
    super( null, "MailerMenuPlugin" );
    
    super.setApplication( application );
    this.mailMessage = mailMessage;
    
    boolean showMenu = false;
    
    Document config = BsmMailer.getInstance().getConfig().getDocument();
    // A missing ShowMenu setting counts as true, so the menu appears unless the config sets it to
    // false.
    if( config.hasValue( "ShowMenu" ) ) {
      showMenu = config.booleanValue( "ShowMenu" );
    } else {
      showMenu = true;
    }
    
    if( showMenu ) {
      
      if( application.gui4() ) {
        
        MailerAction mailerAction = application.getComponentOfType( MailerAction.class );
        setAction( new ActionAdapter( mailerAction ) );
        
      } else {
        
        entryId = "MailerMenuPlugin";
        
        setImage( "mail_i1_16_flat.gif" );
        
        setAction( application.getActionManager().getActionOldStyle( "menu.MailerMenuPlugin" ) );
        // The sub-entry hands rendering back to this plugin, which adds the SMS display pane.
        add( new SubEntry( application, this ) );
        
        // only servlet applications get the interactive display
        if( !( application instanceof ServletApplication ) ) return;
        ( (ServletApplication)application ).registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );
        Inbox inbox = mailFolderCache.getInbox( application );
        smsDisplay = new SMSDisplay( (ServletApplication)application, true, inbox );
        
      }
      
    }
    
    // Runs on every path, including ShowMenu false; setCaption itself returns early for an
    // invisible entry.
    setCaption();

  }
  
  
  /**
   * With a waiting message, getMessage returns it and the caption is bold; with none, it returns
   * null and the no-mail text is shown plain.
   */
  private void setCaption() {
    
    if( !getVisible() ) return;
    
    LocalizedString localizedString = mailMessage.getMessage();
    if( localizedString == null ) {
      
      setCaption( mailMessage.getNoMailMessage() );
      setBold( false );

    } else {

      setCaption( localizedString );
      setBold( true );

    }

  }

  
  
  public String getEntryId() {

    return entryId;

  }
  
  
  /**
   * Registers the tag before the pane is shown; the cast assumes a ServletApplication.
   */
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, boolean supportGui4 ) throws GuiRuntimeException {
    
    ( (ServletApplication)application ).addInteractiveTag( this );
    getPane().show( guiRuntime, parentContext, null, supportGui4 );
    
  }


  @Override
  public void handle( Request request ) {    
    
  }


  @Override
  public String getId() {
    
    return id;
    
  }


  @Override
  public void setId( String id ) {
    
    this.id = id;
    
  }


  @Override
  public void render( MenuEntry entry, Object renderingEnvironment ) {

    // Only Pane environments get the display; anything else is logged under the bsm logger and
    // nothing is added.
    if( renderingEnvironment instanceof Pane ) {
      
      if( application != null ) ( (ServletApplication)application ).addInteractiveTag( this );
      Pane parentPane = (Pane)renderingEnvironment;
      parentPane.add( getPane() );
      
    } else {
      
      Logger.getLogger( "bsm" ).error( "Rendering environment " + renderingEnvironment + " of class " + renderingEnvironment.getClass() + " is not supported by MailerMenuPlugin" );
      
    }
    
  }
  
  
  /**
   * Captionless child entry that delegates rendering to the owning plugin.
   */
  private class SubEntry extends SimpleMenuEntry {

    MailerMenuPlugin plugin;
    
    SubEntry( Application application, MailerMenuPlugin plugin ) {
      
      super( plugin, application, null, (LocalizedString)null );
      this.plugin = plugin;
      
    }


    @Override
    public MenuEntryRenderer getRenderer() {

      return plugin;
      
    }

    
  }
  
  
  public Pane getPane() {
    
    return smsDisplay.getPane();
    
  }


  @Override
  public void checkUpToDate() {

    setCaption();
    
  }
  
  /**
   * Refreshes the caption first, so each read follows the current mail state.
   */
  @Override
  public LocalizeableObject getCaption() {
    
    setCaption();

    return super.getCaption();
    
  }
  
}
