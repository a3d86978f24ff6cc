package com.cyteto.v20.idml;

/**
 * A token in IDML.
 *
 */
public interface IDMLToken {

   /**
    * Token kinds; the tokenizer matches a link prefix against these names after upper-casing it.
    */
   enum Type {
      TEXT,     // plain text
      BOLD,     // texte surligné
      INTERNAL, // internal link
      WEB,      // external link
      IMAGE,    // image
      DOC,      // download
      STYLE,    // Style elements
      UNSTYLE,  // unstyle previously styled elements
      TABLE, //table start
      ENDTABLE, //table end
      CELL,   //cell des tables
   /**
    * Upper-cased link prefixes such as "file" also resolve to this constant.
    */
   FILE
   }

   /**
    * The token's type.
    */
   Type getType( );


   /**
    * The token's content.
    */
   String getContent( );

   /**
    * An optional caption.
    */
   String getCaption( );

}
