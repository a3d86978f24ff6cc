package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDMLToken;
import com.cyteto.v20.util.StringUtils;

/**
 * A basic IDML token.
 *
 */
public class BasicToken implements IDMLToken {

   private Type type;
   private String caption;
   private String content;

   /**
    * Create new token.
    *
    * @param type Type
    * @param content Content
    * @param caption Caption, may be null
    */
   public BasicToken( Type type, String content, String caption ) {

      this.type = type;
      this.content = content;
      this.caption = caption;

   }


   /**
    * Create new token.
    *
    * @param type Type
    * @param content Content
    */
   public BasicToken( Type type, String content ) {
      this( type, content, null );
   }

   @Override
   public Type getType( ) {
      return type;
   }


   @Override
   public String getContent( ) {
      return content;
   }


   @Override
   public String getCaption( ) {
      return caption;
   }


   @Override
   public String toString(){
      return "[ " + type + " | " + content + " | " + caption + " ]";
   }


   @Override
   public boolean equals( Object o ) {
      if( !( o instanceof IDMLToken ) ) return false;
      IDMLToken other = (IDMLToken) o;
      // Content and caption are compared through StringUtils.equal with different flag sets, so
      // the two fields may match under different rules.
      return type == other.getType( ) &&
            StringUtils.equal( content, other.getContent( ), true, true, false ) &&
            StringUtils.equal( caption, other.getCaption( ), true, false, false );
   }

}
