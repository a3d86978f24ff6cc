/*
 * Sends one mail per data item. act exposes the item's fields to the mail template, adds the
 * application under the name "application", builds the mail and hands it to the configured mailer
 * together with the flow log. Template errors are logged as errors; other exceptions, including
 * any thrown while sending, pass to the caller.
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailTemplate;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;
import com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext;

public class MailActor
  implements Actor {


  private MailTemplate mailTemplate;

  private BsmMailer mailSender;


  public MailActor( BsmMailer mailSender,
                    MailTemplate mailTemplate ) {
    this.mailSender = mailSender;
    this.mailTemplate = mailTemplate;
  }


  @Override
  public void act( DataItem item, FlowContext context ) {

    try {

      // The item wrapper answers field names with the item's values and the name "item" with the
      // whole item.
      TemplateContext ctx =
        new VelocityTemplateContext( new ItemTemplateContext( item ));
      ctx.put( "application", context.getApplication() );
      Mail mail = mailTemplate.createMail(
        context.getApplication(), ctx );

      mailSender.send( mail, context.getLog() );

    }
    catch ( TemplatingException ex ) {
      context.getLog().log( new SimpleLogMessage(
        LogLevel.ERROR,
        new LocalizedString(
          "System",
          "Error while creating mail" ), ex ));
    }

  }


}
