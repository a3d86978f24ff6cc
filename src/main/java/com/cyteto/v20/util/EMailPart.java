package com.cyteto.v20.util;

import com.cyteto.v20.gui.cgi.html.URLRewriter;

import java.util.Hashtable;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Enables sending MimeMultiparts together with eMails.
 * Simplifies generation of emails consisting of text, HTML, and attachments.
 */
public class EMailPart {

   private static final Logger logger = Logger.getLogger("bsm.mail");

   protected MimeMultipart data;
   protected boolean inline;
   protected int id;


   /**
    * @param inline if true image and attachments are made part of the mail itself;
    *    if false, all images and attachments are added as attachments
    */
   public EMailPart(Boolean inline) throws EMailException {
      this(inline.booleanValue());
   }


   public EMailPart(boolean inline) throws EMailException {
      try {
         this.inline = inline;
         data = new MimeMultipart();
         // The "related" subtype lets HTML parts refer to the other parts through cid: URLs built
         // from their Content-IDs.
         data.setSubType("related");
         id = 0;
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   /**
    * Produces the cid: URL for a part id; the id is passed through purifyFileName first, so it has
    * to equal the name used when the part was added.
    */
   public static String getURLToID(String id) {
      return "cid:"+StringUtils.purifyFileName(id);
   }


   /**
    * Allocates new ID and adds specified HTML.
    */
   public String addHTML(String html) throws EMailException {
      // The id is taken first and addPart then increases it, so consecutive calls give distinct names.
      // Each generated part advances the counter by one.
      String name = getActualID();
      return addHTML(html, name);
   }


   /**
    * @return the id of the inserted part; if name is null, a generated ID is used
    */
   public String addHTML(String html, String name) throws EMailException {
      if (name == null) {
         return addHTML(html);
      }
      try {
         MimeBodyPart mbp = new MimeBodyPart();
         mbp.setText(html);
         mbp.setHeader("Content-Type", "text/html");
         return addPart(mbp, name);
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   /**
    * @return the current ID that is used for the next call of addXXXX().
    *         <b>Attention!</b> If this method is called, then the internal
    *         ID is NOT incremented! This means 2 consecutive calls of this
    *         method will return the same ID.
    */
   public String getActualID() {
      return getIDString(id);
   }


   public String getFutureID() {
      return getIDString(id+1);
   }


   /**
    * Ids combine this object's toString with the counter, e.g. "<object>:3", which keeps them
    * apart from the ids of other EMailPart instances.
    */
   private String getIDString(int id) {
      return toString() + ":" + new Integer(id).toString();
   }


   /**
    * @return the id of inserted mimepart
    */
   public String addPart(MimeBodyPart part, String name) throws EMailException {
      try {
         if (inline) {
            part.setDisposition("inline");
         }
         else {
            part.setDisposition("attachment");
            part.setFileName(name);
         }
         // The Content-ID is wrapped in angle brackets; the returned id strips them again, so for
         // name "x" it returns "x".
         part.setHeader("Content-ID", "<" + name + ">");
         data.addBodyPart(part);
         int count = data.getCount();
         // The Content-ID is read back from the part just added, the last one, rather than
         // returning name directly.
         MimeBodyPart localPart = (MimeBodyPart) data.getBodyPart(count-1);
         id++;
         String cid = localPart.getContentID();
         // cid includes <> around the id, we have to cut them:
         return cid.substring(1, cid.length()-1);
      }
      catch (MessagingException ex) {
         Logger.getLogger("bsm").error("Error adding body part", ex);
         throw new EMailException(ex);
      }
   }


   public String addFile(String filename) throws EMailException {
      String name = getActualID();
      return addFile(filename, name);
   }


   public String addFile(String filename, String name) throws EMailException {
      try {
         MimeBodyPart mbp = new MimeBodyPart();
         FileDataSource fds = new FileDataSource(filename);
         mbp.setDataHandler(new DataHandler(fds));
         // The name argument is used as the part name and Content-ID, so the returned id is the
         // name.
         return addPart(mbp, name);
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   public MimeBodyPart getBodyPart() throws EMailException {
      try {
         // Wraps the whole multipart in one body part so it can be nested in another message or
         // EMailPart (see add).
         MimeBodyPart part = new MimeBodyPart();
         part.setContent(data);
         return part;
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   public MimeBodyPart getBodyPart(int index) throws EMailException {
      try {
         return (MimeBodyPart) data.getBodyPart(index);
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   public int getBodyPartCount() throws EMailException {
      try {
         return data.getCount();
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   public void add(EMailPart part) throws EMailException {
      try {
         data.addBodyPart(part.getBodyPart());
      }
      catch (MessagingException ex) {
         throw new EMailException(ex);
      }
   }


   /**
    * Rewrites URLs found in replaceList and returns any other URL unchanged.
    */
   protected static class Replacer implements URLRewriter {
      protected Hashtable replaceList;

      public Replacer(Hashtable replaceList) {
         this.replaceList = replaceList;
      }

      public String rewrite(String url) {
         String replacement = (String) replaceList.get(url);
         if (replacement == null) {
            return url;
         }
         return replacement;
      }
   }

}
