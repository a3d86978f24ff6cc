/*
 * Reads the auto-number text from a field of the pattern's document, or of a document reached from
 * it through link fields. The specification's document type, split at dots, gives the path: every
 * token but the last names a link field to follow, and the last names the field to read. getValue
 * may first run an ONLYIF script that returns DEFAULT instead. It then walks the path and
 * substitutes ONBROKENLINK or ONNULL on failure. The text can be rewritten by a POSTEVALUATE
 * script and is finally cut from START, and assureValues supplies the defaults these steps rely
 * on.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.InterpreterException;
import com.cyteto.v20.util.Bool;
import com.cyteto.v20.util.Tokenizer;

import java.util.List;

/**
 * This is an element whose value is read from a field in the
 * document of the pattern.
 */
public class DocumentFieldElement extends NumberFormatElement {

   /**
    * Path tokens, parsed once in the constructor; getValue follows all but the last as links and
    * reads the last as the field.
    */
   protected List< String > fields;


   /**
    * Valid Attributes: Start, ONNULL, ONBROKENLINK, WITHDocumentType, PostEvaluate, OnlyIf, Default
    */
   protected static boolean isValidAttribute ( String type, String attribute, String value,
                                               AutoNumberSpecification specification ) {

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


      // Attribute==Start
      if ( attribute.equals ( "START") ) {
         // START must convert through Value to an int of at least 0.
         int start = new Value ( value ).intValue ();
         if ( start >= 0 ) {
            return true;
         }
         else {
            return false;
         }
      }

         // Attribute==ONNULL
      else if ( attribute.equals ( "ONNULL") ) {
         return true;
      }

         // Attribute==ONBROKENLINK
      else if ( attribute.equals ( "ONBROKENLINK") ) {
         return true;
      }

         // Attribute==WITHDocumentType
      else if ( attribute.equals ( "WITHDOCUMENTTYPE") ) {
         return true;
      }

         // Attribute==POSTEVALUATE
      else if ( attribute.equals ( "POSTEVALUATE") ) {
         return true;
      }

         // Attribute==DEFAULT
      else if ( attribute.equals ( "DEFAULT") ) {
         // DEFAULT and ONLYIF each pass only if the specification already has the other one, so
         // neither is accepted on its own.
         if ( specification.hasONLYIF () ) {
            return true;
         }
         else {
            return false;
         }
      }

         // Attribute==ONLYIF
      else if ( attribute.equals ( "ONLYIF") ) {
         if ( specification.hasDEFAULT () ) {
            return true;
         }
         else {
            return false;
         }
      }

      else {
         // Any other attribute goes to the shared checks in NumberFormatElement.
         return NumberFormatElement.isValidAttribute ( type, attribute, value );
      }
   }


   public DocumentFieldElement ( Document specificationDocument ) throws FormatException {

      super ( specificationDocument );

      // If tokenizing throws, the exception is dropped and fields keeps its default of null.
      try {
         fields = com.cyteto.v20.util.Tokenizer.tokenize ( specification.getDocumentType (), ".", null, false, false );
      }
      catch ( Exception ex ) {

      }

   }


   @Override
   public String getValue ( Document actualDocument, String delimeter ) {

      // Should we decide to write the default value?
      if ( specification.hasONLYIF () ) {
         // The ONLYIF text is wrapped as a condition, so a > 1 becomes if ( a > 1 )
         // writeDefault.value = true;, and it runs with the current document exported as document.
         Application application = specification.getApplication ();
         Interpreter interpreter = application.getInterpreter ();
         interpreter.start ();
         String script = specification.getONLYIF ();
         script = "if ( " + script + " ) writeDefault.value = true;";

         Bool writeDefault = new Bool ( false );
         interpreter.exportObject ( "writeDefault", writeDefault );
         interpreter.exportObject ( "document", actualDocument );

         // A script error goes to the application's handler and leaves writeDefault false, so the
         // field is read as usual; stop runs in both cases.
         try {
            interpreter.run ( "DocumentFieldElement_script", script.toString (), null );
         }
         catch ( InterpreterException ex ) {
            application.handleException ( ex );
         }
         interpreter.stop ();

         if ( writeDefault.value == true ) {
            return format ( specification.getDEFAULT (), false, delimeter );
         }
      }


      Document document = actualDocument;
      Application application = actualDocument.getApplication ();

      // The number of link steps: for a path a.b.c this is 2, following a and then b, and c is
      // read from the last document reached.
      int documentLinks = fields.size () - 1;
      for ( int i = 0; i < documentLinks; i++ ) {

         String documentField = fields.get ( i );

         // THIS or an empty token keeps the current document, so a path like THIS.x reads x from
         // the pattern's own document.
         if ( documentField.toUpperCase ().trim ().equals ( "THIS") ||
              documentField.trim ().equals ( "") ) {
            // Do nothing
         }
         else {

            DocumentLink link = document.documentLinkValue ( documentField );
            if ( link == null ) {
               return format ( specification.getONBROKENLINK (), false, delimeter );
            }
            // Access control is switched off on the link before the fetch, and the document is
            // loaded under the client id of the pattern's document.
            link.setAccessControl ( false );

            try {
               document = application.getDocument ( actualDocument.getClientId (), link, false );
            }
            catch ( DatastoreException ex ) {
               application.handleException ( ex );
               return format ( specification.getONBROKENLINK (), false, delimeter );
            }
            catch ( AccessException ex ) {
               // Ignored, the previous document is kept.
            }
         }

      }

      // With no tokens the field is null. A null or blank field makes the value the caption of the
      // document reached, with or without its type according to WITHDOCUMENTTYPE.
      String field = fields.size () > 0 ? fields.get ( fields.size () - 1 ) : null;
      String value = document.stringValue ( field );

      if ( field == null || field.trim ().equals ( "") ) {

         if ( specification.getWITHDOCUMENTTYPE () ) {
            value = application.getCaption ( document.getClientId (), new DocumentLink ( document ), true );
         }
         else {
            value = application.getCaption ( document.getClientId (), new DocumentLink ( document ), false );
         }
      }
      else {

         // Value type 8 holds a document link
         if ( document.getValue ( field ) != null && document.getValue ( field ).getType () == Value.DOCUMENT_LINK ) {

            // A link field yields the caption of the linked document rather than its stored
            // string.
            if ( specification.getWITHDOCUMENTTYPE () ) {
               value = application.getCaption ( document.documentLinkValue ( field ), true );
            }
            else {
               value = application.getCaption ( document.documentLinkValue ( field ), false );
            }
         }
      }

      if ( value == null ) {
         // ONNULL defaults to the literal text null through assureValues.
         return format ( specification.getONNULL (), false, delimeter );
      }
      // START is applied after POSTEVALUATE, so the script sees the full text.
      int startIndex = specification.getSTARTAsInt ();

      if ( specification.hasPOSTEVALUATE () ) {
         Interpreter interpreter = application.getInterpreter ();
         interpreter.start ();
         String script = specification.getPOSTEVALUATE ();
         // The script gets the text as a Value named value and may change it; the Value's string
         // form afterwards replaces the text.
         Value writeDefault = new Value ( value );
         interpreter.exportObject ( "value", writeDefault );
         interpreter.exportObject ( "document", actualDocument );

         try {
            interpreter.run ( "DocumentFieldElement_script", script.toString (), null );
         }
         catch ( InterpreterException ex ) {
            application.handleException ( ex );
         }
         interpreter.stop ();
         value = writeDefault.stringValue ();
      }

      // A START at or past the end gives an empty string: ABCDEF with START 3 gives DEF, and with
      // START 6 or more it gives an empty string.
      if ( startIndex >= value.length () ) {
         return format ( "", false, delimeter );
      }
      else {

         return format ( value.substring ( startIndex ), false, delimeter );
      }
   }


   @Override
   public boolean isValid ( String value, Document actualDocument, String delimeter ) {

      // With ONCHANGE set to reset, only the value getValue would produce now is accepted;
      // otherwise every value passes.
      if ( specification.hasONCHANGE () && specification.getONCHANGEisRESET () ) {
         if ( getValue ( actualDocument, delimeter ).equals ( value ) ) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         // No ResetOnChange (All is allowed).
         return true;
      }
   }


   @Override
   protected boolean isValidAttribute ( String attribute, String value ) {
      return isValidAttribute ( specification.getDocumentType (), attribute, value, specification );
   }


   @Override
   protected void assureValues () {
      // ONNULL and ONBROKENLINK default to the text null, START defaults to 0 (no cut), and
      // WITHDOCUMENTTYPE defaults to true.
      if ( !specification.hasFILL () ) {
         specification.setFILL ( "_" );
      }
      if ( !specification.hasSTART () ) {
         specification.setSTART ( "0" );
      }
      if ( !specification.hasONNULL () ) {
         specification.setONNULL ( "null" );
      }
      if ( !specification.hasONBROKENLINK () ) {
         specification.setONBROKENLINK ( "null" );
      }
      if ( !specification.hasWITHDOCUMENTTYPE () ) {
         specification.setWITHDOCUMENTTYPE ( true );
      }
   }


   @Override
   protected boolean isFixedSize () {

      // The size is fixed when LENGTH is given, or when reset-on-change makes the length that of
      // the current value.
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

      if ( specification.hasLENGTH () ) {
         return specification.getLENGTH ();
      }

      if ( specification.hasONCHANGE () && specification.getONCHANGEisRESET () ) {
         return getValue ( actualDocument, delimeter ).length ();
      }
      else {
         // -1 is returned when the length is neither configured nor derivable.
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
