/*
 * Builds a MIME multipart message step by step and then sends it over SMTP. A constructor creates
 * the message and an empty multipart, and each add method appends one body part to it in call
 * order. sendTo sets the sender, recipients and reply-to and attaches the multipart as the
 * content. It then connects through a new session configured from the "mail." system properties
 * and the SmtpServer settings. The Mail-based constructor turns each MailPart into text, HTML,
 * attachment or link parts.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.SmtpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A class to send emails and e-stuff with java.
 * Needs the java mail extensions library to work.
 */
public class EMail {
   
   
   
   /**
    * The constructor creates the message and multipart together, and all add methods share them;
    * the multipart becomes the message content only in sendTo.
    */
   protected MimeMessage msg;
   protected MimeMultipart mp;
   protected SystemConfig systemConfig;

   /**
    * Liest aus einem Mail-Objekt. Bereitet den Text auf
    * und tuts in den Text, nötigenfalls als HTML.
    * 
    * @param mail
    * @param systemConfig
    * @param translator
    * @throws EMailException
    */
   public EMail( Mail mail, SystemConfig systemConfig, Translator translator) throws EMailException {
      // Each MailPart can add up to four body parts, in this order: its text, its file, a document
      // link and a URL link.
      this( mail.getSubject(), systemConfig);
      
      MailPart[] mailParts = mail.getMailParts();
      for (int i=0; i<mailParts.length; i++) {
         MailPart mailPart = mailParts [i];
         
         String partText = mailPart.getPreparedText( true);
         if (partText != null) {
            if (mailPart.getIsHtml())
               addHTML( partText);
            else
               addText( partText);
         }
         
         File file = mailPart.getFile();
         if (file != null) {
            addFile( file);
         }
         
         // Dokument
         DocumentLink link = mailPart.getDocumentLink();
         if (link != null) {
            // The document URL is built with the client access mask of the mail's current owner,
            // and the translator supplies the link caption.
            String url = Server.getServer().createExternalDocumentURL( mail.getCurrentOwner().getClientAccessMask(), link);
            String caption = translator.getCaption( link);
            String linkString = "<a href=\"" + url + "\">" + caption + "</a>";
            
            addHTML( linkString);
         }
         
         // The Value is used through its string form as both the href and the visible link text.
         Value url = mailPart.getUrl();
         if (url != null) {
            String linkString = "<a href=\"" + url + "\">" + url + "</a>";
            
            addHTML( linkString);
         }
      }
      
   }
   
   public EMail( String subject, SystemConfig systemConfig) throws EMailException {
      this.systemConfig = systemConfig;
      
      // Uses the JVM-wide default session only to build the message; sendTo creates its own
      // session for the actual sending.
      Properties props = System.getProperties();
      try {
         Session session = Session.getDefaultInstance( props, null);
         msg = new MimeMessage( session);
         // A null subject is stored as an empty string.
         msg.setSubject( (subject==null)?"":subject);
         mp = new MimeMultipart();
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
   }
     
   
   /*
    * ==================================================================================================
    * Spezifische Besonderheiten des Mail-Transports
    * ================================================================================================== 
    */
   /**
    * Fügt PlainText hinzu.
    * 
    * @param text
    * @throws EMailException
    */
   public void addText( String text) throws EMailException {
      try {
         MimeBodyPart mbp = new MimeBodyPart();
         // Each call adds its own body part; text is never merged into an earlier text part.
         mbp.setText( text);
         mp.addBodyPart( mbp);
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
   }
   
   /**
    * Fügt HTML-Text hinzu, ersetzt automatisch Umbrüche durch HTML-Umbrüche.
    * Ersetzt das Infinity-Zeichen durch die HTML-Zeichenvorlage.
    * 
    * @param text
    * @throws EMailException
    */
   public void addHTML( String text) throws EMailException {
      try {
         MimeBodyPart mbp = new MimeBodyPart();
         
         // Zeilenumbrüche
         text = StringUtils.replace( text, "\n", "<br>");
         // StringUtils.INFINITY is replaced by the HTML entity, and line breaks become br tags.
         text = StringUtils.replace( text, "" + StringUtils.INFINITY, "&infin;");
         
         mbp.setText( text);
         // Set after setText so the part is marked as HTML and not as the plain-text type that
         // setText assigns.
         mbp.setHeader( "Content-Type", "text/html");
         mp.addBodyPart( mbp);
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
   }
   
   public void addFile( String filename) throws EMailException {
      try {
         // Create part for the file
         MimeBodyPart mbp = new MimeBodyPart();
         
         // Attach the file to the message
         FileDataSource fds = new FileDataSource( filename);
         mbp.setDataHandler( new DataHandler( fds));
         // The file name header gets the whole string as passed, path included, unlike
         // addFile(File), which uses only the last path part.
         mbp.setFileName( filename);
         
         // Add part to multiparts
         mp.addBodyPart( mbp);
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
   }
   
   /**
    * Fügt einen Anhang aus dem Inputstream hinzu.
    * 
    * @param inputStream
    * @param fileName
    * @throws EMailException
    */
   public void addFile( InputStream inputStream, String fileName) throws EMailException {
      try {
         // Create part for the file
         MimeBodyPart mbp = new MimeBodyPart();
         // The whole stream is read into memory, and the content type is guessed from the file
         // name by the default type map.
         mbp.setDataHandler( new DataHandler( new ByteArrayDataSource( inputStream, FileTypeMap.getDefaultFileTypeMap().getContentType( fileName))));
         mbp.setFileName( fileName);
         // This method takes over the stream and closes it once it has been read.
         inputStream.close();
         
         // Add part to multiparts
         mp.addBodyPart( mbp);
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
      catch (IOException ex) {
         throw new EMailException( ex);
      }
   }
   
   /**
    * @param plainText
    * @throws EMailException
    */
   public void addTextAttachment( String plainText) throws EMailException {
      // Adds a plain-text body part with no file name, so it behaves like addText.
      MimeBodyPart mbp = new MimeBodyPart();
      try {
         mbp.setText( plainText);
         mp.addBodyPart( mbp);
      } catch (MessagingException e) {
         throw new EMailException( e);
      }
      
   }
   
   
   /**
    * Add a new attachment
    * 
    * @param file
    */
   public void addFile( File file) throws EMailException {
      // Create part for the file
      MimeBodyPart mbp = new MimeBodyPart();
      
      // Attach the file to the message
      FileDataSource fds = new FileDataSource( file);
      try {
         mbp.setDataHandler( new DataHandler( fds));
         mbp.setFileName( file.getName());
         
         // Add one part to multiparts
         mp.addBodyPart( mbp);
      }
      catch (MessagingException e) {
         throw new EMailException( e);
      }
   }
   
   /**
    * Sends to the envelope's own recipients as TO addresses.
    */
   public void sendTo( MailEnvelope envelope, SmtpServer smtp) throws EMailException {
      sendTo( envelope, envelope.getRecipients(), smtp);
   }
   
   /**
    * @param envelope Sender, ReplyTo und CC
    * @param recipients (Only TO-Recipients here)
    * @param smtp Mail-Server to send to
    * @throws EMailException
    */
   public void sendTo( MailEnvelope envelope, MailRecipient[] recipients, SmtpServer smtp) throws EMailException {
      try {
         
         // Set sender email
         String senderEmail = null;
         // The global SMTP address is used when configured; otherwise the envelope sender is used,
         // falling back to the SMTP address with an error log when the sender has none.
         if (smtp.getUseGlobalSenderAddress())
            senderEmail = smtp.getEmail();
         else {
            senderEmail = removeMailto( envelope.getSender().getEMailAddress());
            if (senderEmail == null) {
               senderEmail = smtp.getEmail();
               BsmLogger.logger.error( "No email address defined for '" + envelope.getSender() + "' Using default '" + senderEmail + "'");
            }
         }
         // Needed again because the address from the global-sender path has not been cleaned yet.
         senderEmail = removeMailto( senderEmail);
         msg.setFrom( new InternetAddress( senderEmail));
         
         // Recipients TO
         setRecipients( recipients, Message.RecipientType.TO);
            
         // CC
         setRecipients( envelope.getCC(), Message.RecipientType.CC);
         
         // BCC
         setRecipients( envelope.getBCC(), Message.RecipientType.BCC);
            
         // No recipient TO found?
         if (msg.getRecipients( Message.RecipientType.TO) == null 
               || msg.getRecipients( Message.RecipientType.TO).length == 0) {
            // setRecipients skips null or unparseable addresses and sets nothing for an empty
            // list, so this catches the case where no usable TO address is left; CC or BCC alone
            // are not enough.
            throw new EMailException( new NullPointerException( "No recipient addresses found"));
         }
         
         // Reply-To
         if (envelope.getReplyTo() != null && envelope.getReplyTo().getEMailAddress() != null) {
            // Only one reply-to address is set, cleaned of any mailto prefix.
            Address[] replyTo = new Address [1];
            replyTo [0] = new InternetAddress( removeMailto( envelope.getReplyTo().getEMailAddress()));
                  
            msg.setReplyTo( replyTo);
         }
         
         // The body parts collected by the add methods become the message content here.
         msg.setContent( mp);
         msg.setSentDate( (new DateTime()).getTime());

         String host = smtp.getServer();
         // An empty or blank host stops the send before any connection is made, with a localized
         // error.
         if (host == null || host.trim().equals( "")) {
            throw new EMailException( new MessagingException(), 
                  new LocalizedString( "Error", "Email server not properly configured")); 
         }
         
         int port = smtp.getPort();
         String username = smtp.getUser();
         String password = smtp.getPassword();
         Session session = null;
         
         
         // Setup mail properties defined system wide
         Properties properties = new Properties();
         // Copies only keys that start with "mail."; a value that is not a String would fail the
         // cast.
         for(Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
             String key = "" + entry.getKey();
             if (key.startsWith( "mail.")) {
                 properties.setProperty( key, (String)entry.getValue());
             }
         }
         
         // Set tls explicitly, overriding properties defined system wide
         boolean useTLS = smtp.getUseTls();
         // Set after the copy so it overrides any system-wide starttls setting.
         properties.put( "mail.smtp.starttls.enable", useTLS ? "true":"false");
         
         // Both branches build the session the same way; authentication differs only in the
         // mail.smtp.auth flag.
         if (smtp.getUseAuthentication()) {
            properties.put( "mail.smtp.auth", "true");
            session = Session.getInstance( properties, null);
         }
         else {
            session = Session.getInstance( properties, null);
         }
         Transport transport = session.getTransport( "smtp");
         
         // The user name and password are passed to connect whether or not authentication is
         // enabled.
         transport.connect( host, port, username, password);
         
         try {
            // saveChanges refreshes headers such as Content-Type and Message-ID from the current
            // content before sending.
            msg.saveChanges();
            // transport.close runs even if sending fails, so the connection is not left open.
            transport.sendMessage( msg, msg.getAllRecipients());
         }
         finally {
            transport.close();
         }
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
   }
   
   /*
    * ***************************************************************************************
    * Spezifische Erweiterungen
    * ***************************************************************************************
    */
   /**
    * Entfernt Leerzeichen und ein führendes mailto: aus der Mail-Adresse.
    * 
    * @param mailAddress
    * @return Die bereinigte Adresse oder null
    */
   public static String removeMailto( String mailAddress) {
      if (mailAddress != null) {
         mailAddress = mailAddress.trim();
         if (mailAddress.toLowerCase().startsWith( "mailto:"))
            mailAddress = mailAddress.substring( 7);
         return mailAddress;
      }
      return mailAddress;
   }

   private void setRecipients( MailRecipient[] recipients, Message.RecipientType type) throws MessagingException {
      // Missing or invalid addresses are logged and skipped instead of failing the send; if none
      // are left, this recipient type is not changed on the message.
      List<InternetAddress> emailAdresses = new ArrayList();
      for (int i=0; i<recipients.length; i++) {
         String address = removeMailto( recipients [i].getEMailAddress());
         if (address == null)
            BsmLogger.logger.fatal( "Error, empty email address for recipient '" + recipients [i] + "'");
         else {
            // Add one recipient
            try {
               // Any Throwable from parsing drops only this recipient, and the loop goes on with
               // the rest.
               emailAdresses.add( new InternetAddress( address));
            }
            catch (Throwable ex) {
               BsmLogger.logger.fatal( "Error in resolving email address of recipient '" + recipients [i] + 
                     "' - address was: '" + address + "'", ex);
            }
         }
      }
      if (emailAdresses.size() > 0) {
         msg.setRecipients( type, (InternetAddress[])emailAdresses.toArray( new InternetAddress [emailAdresses.size()]));
      }
   }
   
   /*
    * =====================================================================================================
    * Generische Bodyparts
    * =====================================================================================================
    */
   public void add( EMailPart part) throws EMailException {
      try {
         // The caller's EMailPart supplies the body part, which is appended in the same order as
         // parts from the other add methods.
         mp.addBodyPart( part.getBodyPart());
      }
      catch (MessagingException ex) {
         throw new EMailException( ex);
      }
   }
}
