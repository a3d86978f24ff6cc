/*
 * Builds a Mail from two Velocity templates, one for the subject and one for the body, both merged
 * against a caller-supplied TemplateContext. createMail first fetches both templates from the
 * VelocityComponent. It then merges the subject into a string and creates a SimpleMail with the
 * current envelope. Finally it merges the body and adds it as a part. Any exception while fetching
 * or merging is rethrown as TemplateNotFoundException.
 */
package com.cyteto.v20.mail.mail2.velocity;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailTemplate;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.TemplatingException;
import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;
import com.cyteto.v20.templating.velocity.exception.TemplateNotFoundException;

import java.io.StringWriter;

import org.apache.velocity.Template;

public class VelocityMailTemplate
implements
    MailTemplate
{

    /**
     * Replaceable through setEnvelope; each createMail call uses whatever envelope is set at that
     * moment.
     */
    private MailEnvelope envelope;
    
    private VelocityTemplateAdapter subjectTemplate;

    private VelocityTemplateAdapter bodyTemplate;

    private VelocityComponent velocityComponent;
    
    
    
    public VelocityMailTemplate(
        VelocityComponent velocityComponent,
        MailEnvelope envelope,
        VelocityTemplateAdapter subjectTemplate,
        VelocityTemplateAdapter bodyTemplate
    ) {

        this.velocityComponent = velocityComponent;
        
        this.envelope = envelope;
        
        this.subjectTemplate = subjectTemplate;
        
        this.bodyTemplate = bodyTemplate;
        
    }

    
    @Override
    public MailEnvelope getEnvelope() {

        return envelope;
        
    }
    

    
    @Override
    public void setEnvelope( MailEnvelope envelope ) {

        this.envelope = envelope;
        
    }
    

    
    @Override
    public Mail createMail( Application application, TemplateContext context ) throws TemplatingException {

        Template subject = null;
        Template body = null;
        
        // Both templates are fetched before any merging, so a missing body template aborts the
        // call before the subject is rendered.
        try {
            
            subject = velocityComponent.getTemplate( subjectTemplate );
            
            body = velocityComponent.getTemplate( bodyTemplate );
            
        } catch( Exception ex ) {
            
            throw new TemplateNotFoundException( ex );
            
        }
        
        StringWriter text;
        
        try {
            
            text = new StringWriter();
            subject.merge( context, text );

        } catch( Exception ex ) {

            throw new TemplateNotFoundException( ex );
            
        }
        
        // The merged subject becomes the mail subject; the Mail.TYPE_MAIL argument is passed unchanged
        // to SimpleMail.
        Mail mail = new SimpleMail(
            application,
            envelope,
            text.toString(),
            Mail.TYPE_MAIL
        );

        try {
            
            // A fresh writer is needed here; reusing the subject's writer would put the subject
            // text in front of the body.
            text = new StringWriter();
            body.merge( context, text );

        } catch( Exception ex ) {
            
            throw new TemplateNotFoundException( ex );
            
        }

        // The merged body text becomes a single SimpleMailPart of the mail.
        mail.addPart( new SimpleMailPart( text.toString() ) );
        
        return mail;
            
    }
    

    
}
