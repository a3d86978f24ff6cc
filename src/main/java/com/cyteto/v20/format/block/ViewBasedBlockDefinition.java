/*
 * Extends TemplateContext with the rav file and the name taken from a block document, so that one
 * object carries both the layout file and the user field values that ViewBasedBlock.createNew
 * needs.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * The definition of a view based block.
 */
public class ViewBasedBlockDefinition extends TemplateContext {


   private static final long serialVersionUID = 1L;

   private String ravFile;
   private String name;


   public ViewBasedBlockDefinition ( Document document ) {

      super ( document );

      // The rav file value is later checked for null or blank by createNew.
      setRavFile ( document.stringValue ( "RavFile" ) );
      // Name is read through getValue with a null check, so a document without a Name gives a null
      // name.
      Value name = document.getValue ( "Name" );
      setName ( name != null ? name.stringValue () : null );
   }


   public String getRavFile () {
      return ravFile;
   }


   public void setRavFile ( String ravFile ) {
      this.ravFile = ravFile;
   }


   public String getName () {
      return name;
   }


   public void setName ( String name ) {
      this.name = name;
   }
}
