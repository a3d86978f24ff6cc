package com.cyteto.v20.access;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Some access logic intended to be used in BSM.
 */
public class BsmAccessLogic {

  /**
   * Checks whether a backlink field of a given field is enabled, thus will be changed automatically when the
   * field gets a new parent object or is detached from an old one. This does nothing in updatable documents.
   * @param document A document.
   * @param fieldName A field name.
   * @return A boolean.
   */
  public static boolean fieldIsEnabledForBackLinkChanges( Document document , String fieldName ) {
    // Only documents that are not yet persistent are checked; any other document always yields
    // false.
    if ( document.getChangeState().notPersistent() ) {
      int index = document.getIndex( fieldName );
      byte type = document.getType( index );
      // Field types 8 and 7 are treated as link fields whose target template can be followed.
      if ( type == Value.DOCUMENT_LINK || type == Value.COLLECTION ) {
        DocumentTemplate template = document.getTemplate();
        if ( template != null ) {
          DocumentField field = template.getField( index );
          if ( field != null ) {
            Value backLink = field.getProperty( FieldProperty.BackLink );
            if ( J.notNull( backLink ) ) {
              DocumentTemplate childTemplate = template.followLink( index );
              if ( childTemplate != null ) {
                // The BackLink property holds the field name in the child template; true only when
                // that field exists and is enabled.
                DocumentField childField = childTemplate.getField( backLink.stringValue() );
                if ( childField != null && childField.isEnabled() )
                  return true;
              }
            }
          }
        }
      }
    }
    return false;
  }


  /**
   * Checks whether to allow to create a new document via the plus button in a field which has been
   * caused by a relative link.
   */
  public static boolean allowCreateNewDocumentViaField( Document document , String fieldName ) {
    if ( document != null && fieldName != null ) {
      DocumentField field = document.getField( fieldName );
      // A missing or invisible field never allows creating a document.
      if ( field == null || !document.isVisible( fieldName ) ) {
        return false;
      }
      Buttons buttons = new TemplateBasedButtons( field ).noApp();
      if ( !buttons.getNew() ) {
        return false;
      }
      boolean enabled = document.isEnabled( fieldName );
      Value backLink = field.getProperty( "BackLink" );
      // A disabled field still allows creation when it has no back link.
      return enabled || backLink == null;
    }
    return false;
  }
  
  /**
   * Checks whether a given name is a generic so-called "user group."
   */
  public static boolean isGenericUserGroup( String name ) {
    // Only the part after the last underscore is compared, for example "Sales_UnitMembers" gives
    // "UnitMembers"; names without an underscore are never generic. A null name throws.
    int sep = name.lastIndexOf( '_' );
    if ( sep == -1 )
      return false;
    name = name.substring( sep+1 );
    
    if ( name.equals( "ProjectManagers" ) ||
         name.equals( "ProjectTeam" ) ||
         name.equals( "UnitManager" ) ||
         name.equals( "UnitMember" ) ||
         name.equals( "UnitManagers" ) ||
         name.equals( "UnitMembers" ) )
      return true;
    return false;
  }
  
  
  /**
   * Gets a list of user groups the given user belongs to.
   * @param clientId A client ID.
   * @param userId A user ID.
   * @param removeGenericGroups True to remove so-called generic groups, e.g. groups about units.
   * @return Groups.
   */
  public static Iterable<Group> getGroupsOfUser( String clientId , int userId , boolean removeGenericGroups ) {
    AccessManager accessManager = AccessManager.getInstance();
    User user = accessManager.getUserById( clientId, new Integer( userId ) );
    List<Group> groups = new ArrayList<Group>();
    // Every group of the client is scanned; membership is checked with OWN_USERS, so membership
    // reached only through subgroups is not counted.
    Iterator<Group> g = accessManager.getGroups( clientId );
    while ( g.hasNext() ) {
      Group group = g.next();
      String groupName = group.getName();
      if ( ( !removeGenericGroups || !isGenericUserGroup( groupName ) ) && accessManager.hasUser( group, user, Group.OWN_USERS ) )
        groups.add( group );
    }
    return groups;
  }
  
}
