package com.cyteto.v20.timedaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.List;

import org.picocontainer.PicoContainer;

/**
 * Holds the TimedActionPlugin components registered in the server's container and hands each
 * action to the plugin that handles it. The server creates it and hands it to the
 * TimedActionManager at start; plugins registered later are found too.
 */
public class TimedActionPluginContainer implements TimedActionPlugins {


  private PicoContainer container;


  public TimedActionPluginContainer( PicoContainer container ) {

    this.container = container;
  }


  /**
   * Returns the first registered plugin that handles the action, or null.
   */
  @Override
  public TimedActionPlugin getPlugin( PlannedAction plannedAction ) {

    for ( TimedActionPlugin plugin : (List<TimedActionPlugin>) container.getComponentInstancesOfType( TimedActionPlugin.class ) ) {
      if ( plugin.doesHandle( plannedAction ) ) {
        return plugin;
      }
    }
    return null;
  }


  /**
   * An action that no plugin handles has no recipients.
   */
  @Override
  public MailRecipient[] getRecipients( Application app, PlannedAction plannedAction, Document mainDocument,
      boolean firstPlanDate, boolean considerDocumentUsers ) {

    TimedActionPlugin plugin = getPlugin( plannedAction );
    if ( plugin == null ) {
      return new MailRecipient[0];
    }
    return plugin.getRecipients( app, plannedAction, mainDocument, firstPlanDate, considerDocumentUsers );
  }


  @Override
  public void performAction( Application app, PlannedAction plannedAction, Document mainDocument,
      MailRecipient[] recipients, CollectedMails collectedMails ) {

    TimedActionPlugin plugin = getPlugin( plannedAction );
    if ( plugin != null ) {
      plugin.performAction( app, plannedAction, mainDocument, recipients, collectedMails );
    }
  }


  @Override
  public void performAction( Application app, PlannedAction plannedAction, Document mainDocument,
      MailRecipient recipient, CollectedMails collectedMails ) {

    TimedActionPlugin plugin = getPlugin( plannedAction );
    if ( plugin != null ) {
      plugin.performAction( app, plannedAction, mainDocument, recipient, collectedMails );
    }
  }


  /**
   * The plugins have no member for this; nothing to hand on.
   */
  @Override
  public void setAvailableActions( Application app, String fidoId ) {
  }


  /**
   * The plugins have no configuration documents of their own.
   */
  @Override
  public Document createConfigurationDocument( Application app, String actionId, String mainDocumentFidoId ) {

    return null;
  }


  @Override
  public void createCollections( Application app ) {
  }

}
