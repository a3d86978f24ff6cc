/*
 * Maps a Group to and from a "Group" document of the given datastore. Built around a Document,
 * getGroup reads the fields, the user links and the role links into a new Group. Built around a
 * Group and a Datastore, getDocument calls createDocument, which creates the document from the
 * type's template and writes the group into it for AccessDocument's insert, update and delete.
 * Member users and groups are stored as document links, keyed by primary key when SqlDatastore2 is
 * active and by id otherwise, and are read back as ids.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.NewGroup;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ObjectToValueAdapter;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.StringToValueAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Mapper for Group.
 */
public class GroupDocument
   extends AccessDocument {

   public static final String DOCUMENT_TYPE = "Group";

   /**
    * Set by the Group constructor, or filled lazily by getGroup for a Document-built instance.
    */
   private Group group;

   public GroupDocument( Group group, Datastore datastore ){

      super( datastore );

      this.group = group;

   }

   public GroupDocument( Document document ){

      super( document );

   }

   /**
    * For a Group-built instance this returns the group passed in; only a Document-built one maps
    * the document, and only once.
    */
   public Group getGroup(){

      if ( group == null ) {

         group = createGroup();

      }

      return group;

   }

   /**
    * Reads the document field directly, so it needs the Document constructor.
    */
   private Group createGroup(){

      String clientId = document.getClientId();

      Group group = new Group( document.intValue( "Id" ),
                               clientId,
                               document.getPrimaryKey() );
      group.setName( document.stringValue( "Name" ) );
      group.setDescription( document.stringValue( "Description" ) );
      group.setRelativeOfTemplates(
         new HashSet<String>( document.collectionValue( "RelativeOfTemplates" ).toStrings() ) );
      group.setFriendOfTemplates(
         new HashSet<String>( document.collectionValue( "FriendOfTemplates" ).toStrings() ) );
      group.setCreatableDocuments(
         new HashSet<String>( document.collectionValue( "CreatableDocuments" ).toStrings() ) );

      Application application = document.getApplication();

      Set<Integer> integerSet = new HashSet<Integer>();
      // Each user link is turned into its non-standard form, whose first key is read as the user
      // id; a link that cannot be resolved is dropped without a log entry.
      for ( Value value : document.collectionValue( "Users" ) ) {

         DocumentLink link = value.documentLinkValue();

         try {

            link = Links.getNonStandardLink( application, clientId, link );
            integerSet.add( Value.toInt( link.getKey( 0 ) ) );

         } catch ( DataNotFoundException ignored ) {}

      }
      group.setUsers( integerSet );

      integerSet = new HashSet<Integer>();

      // Group links go through RoleLink.forLink, which resolves them the same way and returns a
      // null RoleLink when they cannot be resolved.
      for ( Value value : document.collectionValue( "Groups" ) ) {

         DocumentLink link = value.documentLinkValue();
         // Group links that resolve to a null RoleLink have no role id, so they are skipped
         // like a missing RoleLink object.
         RoleLink roleLink = RoleLink.forLink( application, clientId, link );
         if ( roleLink != null && roleLink.getRoleId() != null ) {

            integerSet.add( roleLink.getRoleId() );

         }

      }
      group.setGroups( integerSet );

      group.setIsRole( document.booleanValue( "IsRole" ) );

      // Optional fields are read only when the document has a value; otherwise the Group keeps its
      // own default.
      if ( document.hasValue( "IntroTemplate" ) ) {

         group.setIntroTemplate( document.stringValue( "IntroTemplate" ) );

      }

      if ( document.hasValue( "ForceIntroTemplate" ) ) {

         group.setForceIntroTemplate( document.booleanValue( "ForceIntroTemplate" ) );

      }

      return group;

   }

   protected Document createDocument(){

      // Needs the Datastore constructor, which sets both group and datastore.
      Application application = datastore.getApplication();
      boolean sql2 = SqlDatastore2.isActive();

      String clientId = group.getClientId();
      Document document = Templates.getTemplate( application,
                                                 datastore.getName(),
                                                 DOCUMENT_TYPE ).createNew( application,
                                                                            datastore,
                                                                            clientId );

      // With SqlDatastore2 the document takes the group's primary key; otherwise no key is set
      // here.
      if ( sql2 ) {

         document.setPrimaryKey( group.getPrimaryKey() );

      }

      ObjectToValueAdapter stringAdapter = new StringToValueAdapter();

      // An unsaved NewGroup gets no Id, because the persister reads the Id back after insert and
      // calls assignId. Example: a NewGroup whose getSaved() is false skips this line; the same
      // group after insert has getSaved() true and writes its id.
      if ( !( group instanceof NewGroup ) || ( (NewGroup)group ).getSaved() ) {

         document.setValue( "Id", group.getId().intValue() );

      }

      document.setValue( "Name", group.getName() );
      document.setValue( "Description", group.getDescription() );
      document.setValue( "RelativeOfTemplates", new ValueList( group.getRelativeOfTemplates(), stringAdapter ) );
      document.setValue( "FriendOfTemplates", new ValueList( group.getFriendOfTemplates(), stringAdapter ) );
      document.setValue( "CreatableDocuments", new ValueList( group.getCreatableDocuments(), stringAdapter ) );

      AccessManager accessManager = AccessManager.getInstance();

      ValueList links = new ValueList();
      // Members are looked up in AccessManager by client and id; an id that no longer resolves is
      // left out of the stored list.
      for ( Integer userId : group.getUsers() ) {

         User user = accessManager.getUserById( clientId, userId );

         if ( user != null ) {

            DocumentLink link;

            if ( sql2 ) {

               link = new DocumentLink( "Rights", "User", user.getPrimaryKey().longValue() );

            }
            else {

               link = new DocumentLink( "Rights", "User", new Value( user.getId().intValue() ) );

            }

            links.add( link );

         }

      }
      document.setValue( "Users", links );

      links = new ValueList();
      for ( Integer groupId : group.getGroups() ) {

         // This local shadows the field, which is why the lines after the loop use this.group.
         Group group = accessManager.getGroupById( clientId, groupId );

         if ( group != null ) {

            DocumentLink link;

            if ( sql2 ) {

               link = new DocumentLink( "Rights", "Group", group.getPrimaryKey().longValue() );

            }
            else {

               link = new DocumentLink( "Rights", "Group", new Value( group.getId().intValue() ) );

            }

            links.add( link );

         }

      }
      document.setValue( "Groups", links );

      document.setValue( "IsRole", this.group.isRole() );

      // Written only when the template document reports a value, mirroring the read side.
      if ( document.hasValue( "IntroTemplate" ) ) {

         document.setValue( "IntroTemplate", this.group.getIntroTemplate() );

      }

      if ( document.hasValue( "ForceIntroTemplate" ) ) {

         document.setValue( "ForceIntroTemplate", this.group.getForceIntroTemplate() );

      }

      return document;

   }

}
