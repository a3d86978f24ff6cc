/*
 * Holds a reference to a role group by client id and group id, and converts between that id and
 * the group's document link. A RoleLink is null when it has no role id, either from the start or
 * after its link fails to resolve. getRoleId then returns null, and equals treats every null
 * RoleLink as equal to every other.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.lang.Nullable;

public class RoleLink
   implements Nullable {

   private Integer roleId;
   private DocumentLink roleLink;
   /**
    * Set when roleId is null, and later by getDocumentLink when the group cannot be found.
    */
   private boolean isNull;
   private String clientId;

   /**
    * A null group yields a null RoleLink.
    */
   public RoleLink( Group group ){

      this( group == null ? null : group.getClientId(),
            group == null ? (Integer)null : group.getId() );

   }

   public RoleLink( String clientId, Integer roleId ){

      this.roleId = roleId;
      this.clientId = clientId;
      isNull = roleId == null;

   }

   public boolean isNull(){

      return isNull;

   }

   public Integer getRoleId(){

      if ( isNull ) {

         return null;

      }

      return roleId;

   }

   public boolean equals( Object o ){

      if ( !( o instanceof RoleLink ) ) {

         return false;

      }

      RoleLink other = (RoleLink)o;

      // Two null links are equal and a null and a non-null one are not; otherwise the role ids
      // decide.
      if ( isNull || other.isNull ) {

         return isNull == other.isNull;

      }

      return getRoleId().equals( other.getRoleId() );

   }

   public static RoleLink forLink( Application application, String clientId, DocumentLink groupLink ){

      // A missing link, or a standard link whose non-standard form cannot be resolved, gives a
      // null RoleLink instead of an exception.
      if ( J.isNull( groupLink ) ) {

         return new RoleLink( (Group)null );

      }

      if ( groupLink.isStandardLink() ) {

         try {

            groupLink = Links.getNonStandardLink( application, clientId, groupLink );

         } catch ( DataNotFoundException ex ) {

            return new RoleLink( (Group)null );

         }

      }

      // The first key of the non-standard link is taken as the role id.
      return new RoleLink( clientId, new Value( groupLink.getKey( 0 ) ).intValue() );

   }

   /**
    * The standard link is built once and cached. If the group cannot be found, the RoleLink turns
    * null for good, and this first call returns null as well.
    */
   public DocumentLink getDocumentLink( Application application ){

      if ( isNull ) {

         return null;

      }

      if ( roleLink == null ) {

         roleLink = new DocumentLink( "Rights", "Group", new Value( roleId.intValue() ) );
         // The link built from the id is converted to the standard form only when it is not one
         // already.
         if ( !roleLink.isStandardLink() ) {

            try {

               roleLink = Links.getStandardLink( application, clientId, roleLink );

            } catch ( DataNotFoundException ex ) {

               isNull = true;
               roleLink = null;

            }

         }

      }

      return roleLink;

   }

}
