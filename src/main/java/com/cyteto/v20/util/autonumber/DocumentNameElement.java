/*
 * Produces the caption of the pattern's document, or of the document linked from the field named
 * by FIELD, as the auto-number text. The caption includes the document type unless
 * WITHDOCUMENTTYPE is explicitly false, and a missing link gives the ONNULL text, which
 * assureValues defaults to null. isValid accepts every value, and the size is fixed only when
 * LENGTH or reset-on-change is set.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public class DocumentNameElement extends NumberFormatElement {

   /**
    * Valid Attributes: WITHDOCUMENTTYPE, ONNULL, FIELD
    */
   protected static boolean isValidAttribute ( String type, String attribute, String value ) {

      if ( type == null ) {
         return false;
      }
      if ( attribute == null ) {
         return false;
      }
      if ( value == null ) {
         return false;
      }

      type = type.toUpperCase ().trim ();
      attribute = attribute.toUpperCase ().trim ();
      value = value.toUpperCase ();


      // Attribiute==WITHDOCUMENTTYPE
      if ( attribute.equals ( "WITHDOCUMENTTYPE") ) {
         // These three attributes accept any value; every other attribute goes to the shared
         // checks.
         return true;
      }

         // Attribiute==ONNULL
      else if ( attribute.equals ( "ONNULL") ) {
         return true;
      }

         // Attribiute==FIELD
      else if ( attribute.equals ( "FIELD") ) {
         return true;
      }

      else {
         return NumberFormatElement.isValidAttribute ( type, attribute, value );
      }
   }


   public DocumentNameElement ( Document specification ) throws FormatException {

      super ( specification );
   }


   @Override
   protected void assureValues () {
      if ( !specification.hasFILL () ) {
         specification.setFILL ( "_" );
      }
      if ( !specification.hasONNULL () ) {
         specification.setONNULL ( "null" );
      }
   }


   @Override
   public String getValue ( Document actualDocument, String delimeter ) {

      Application application = actualDocument.getApplication ();
      if ( specification.hasFIELD () ) {

         /*
          * We have chosen a field as source. Check if that field consists
          * of a link to a document.
          */
         DocumentLink link = actualDocument.documentLinkValue ( specification.getFIELD () );
         // An empty link field gives the ONNULL text rather than a caption.
         if ( link == null ) {
            return format ( specification.getONNULL (), false, delimeter );
         }

         // The caption with the type is computed first and is replaced only when WITHDOCUMENTTYPE
         // is set and false, so an unset flag keeps the type.
         String value = application.getCaption ( actualDocument.getClientId (), link, true );
         if ( specification.hasWITHDOCUMENTTYPE () && !specification.getWITHDOCUMENTTYPE () ) {
            value = application.getCaption ( link, false );
         }

         return format ( value, false, delimeter );
      }
      else {

         /*
          * We take the document name.
          */
         DocumentLink link = new DocumentLink ( actualDocument );
         String value = application.getCaption ( actualDocument.getClientId (), link, true );
         if ( specification.hasWITHDOCUMENTTYPE () && !specification.getWITHDOCUMENTTYPE () ) {
            value = application.getCaption ( link, false );
         }

         return format ( value, false, delimeter );
      }
   }


   @Override
   public boolean isValid ( String value, Document actualDocument, String delimeter ) {
      // Unlike the field element, this makes no comparison with getValue, even under
      // reset-on-change.
      return true;   // Always true
   }


   /**
    * WITHDOCUMENTTYPE, ONNULL, FIELD
    */
   @Override
   protected boolean isValidAttribute ( String attribute, String value ) {
      return isValidAttribute ( specification.getDocumentType (), attribute, value );
   }


   @Override
   protected boolean isFixedSize () {

      if ( specification.hasLENGTH () ) {
         return true;
      }

      if ( specification.hasONCHANGE () && specification.getONCHANGEisRESET () ) {
         return true;
      }

      return false;
   }

   @Override
   protected int getLength ( Document actualDocument, String delimeter ) {

      // LENGTH wins; under reset-on-change the length of the current caption text is used, and
      // otherwise -1.
      if ( specification.hasLENGTH () ) {
         return specification.getLENGTH ();
      }

      if ( specification.hasONCHANGE () && specification.getONCHANGEisRESET () ) {
         return getValue ( actualDocument, delimeter ).length ();
      }
      else {
         return -1;
      }
   }


   @Override
   protected boolean isFixedValue ( ) {

      return true;
   }


   @Override
   protected boolean allowSaveCurrentNumber ( ) {

      // Under reset-on-change the current number is not saved.
      if ( onChangeReset () ) {
         return false;
      }
      else {
         return true;
      }
   }

}
