/*
 * Describes a background task for a chart document. The constructor captures the document's
 * application, that application's current user and a name. Most optional getters return null or
 * false. The configuration is a link to the chart document, and the document type is the chart's
 * type. Recipients are built from the internal and external mail flags. When the task finishes,
 * notifyFinished queues an AfterChartAction popup on the captured application, so the user sees
 * the chart and its first result.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.timedaction.BackgroundAction;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.util.ArrayList;
import java.util.List;

public class ChartBackgroundAction implements BackgroundAction {


  private Document chartDocument;
  private Application foreground;
  /**
   * All instances draw ids from one static generator, which supplies the suffix of every name.
   */
  private static final SimpleFastIdGenerator ids = new SimpleFastIdGenerator();
  private String name;
  private User user;


  public ChartBackgroundAction(Document chartDocument) {
    this.chartDocument = chartDocument;
    this.foreground = chartDocument.getApplication();
    // The user is fixed at construction, not looked up again when the task runs.
    this.user = foreground.getUser();
    name = "Background action '" + chartDocument.getDisplayName() + "' - " + ids.newId();
  }
  
  
  public String getName() {
    return name;
  }

  
  /**
   * Matching is by name only. Since each name ends with a fresh id, two actions for the same chart
   * compare unequal.
   */
  public boolean equals(PlannedAction other) {
    return name.equals(other.getName());
  }
  

  public User getUser() {
    return user;
  }


  public List<User> getRecipientUsers() {
    return null;
  }


  public TimedActionExecutionType getExecutionType() {
    return TimedActionExecutionType.User;
  }


  public String getPluginName() {
    return null;
  }


  /**
   * With internal mail on and no e-mail address for the user, the internal recipient is added
   * once.
   */
  public MailRecipient[] getRecipients(Application application, boolean internalMail, boolean externalMail) {
    // Example: internal off, external on and a blank e-mail gives a warning and one internal
    // recipient as a fallback. Both flags on with an address gives two recipients. Both off gives
    // an empty array.
    final List<MailRecipient> recipients = new ArrayList<>();
    if ( internalMail ) {
      recipients.add(new InternalMailRecpient(application.getAccessManager(), user));
    }
    if ( externalMail ) {
      String email = user.getEmail();
      // An address made only of whitespace counts as missing.
      if ( email != null && email.trim().length() > 0 ) {
        recipients.add(new EMailRecipient(email));
      } else {
        BsmLogger.logger.warn("No email address found for user " + user);
        if ( !internalMail ) {
          recipients.add(new InternalMailRecpient(application.getAccessManager(), user));
        }
      }
    }
    return recipients.toArray(new MailRecipient[recipients.size()]);
  }


  public String getMailSubject() {
    return null;
  }


  public String getMailMessage() {
    return null;
  }


  public DocumentLink getAdditionalInformation() {
    return null;
  }


  public String getDocumentType() {
    return chartDocument.getType();
  }


  public DocumentLink getConfiguration() {
    return chartDocument.createDocumentLink();
  }


  public String getAdditionalChartResultDirectory() {
    return null;
  }


  public String getText() {
    return null;
  }


  public void notifyFinished() {
    // The popup goes to the application captured at construction, not to the one passed to
    // getRecipients.
    foreground.addPopup(new AfterChartAction( chartDocument ));
  }


  public String getProfiquery() {
    return null;
  }


  public boolean getIgnoreEmptyResult() {
    return false;
  }


  public String getDescription() {
    return null;
  }


}
