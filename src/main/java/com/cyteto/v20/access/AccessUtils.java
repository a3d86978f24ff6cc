/*
 * Static helpers with no state of their own; they read and write access data through
 * AccessManager, templates and documents. Creation checks and grants meet here. isCreatable reads
 * the user's set of creatable types, listed either bare or qualified by datastore. allowCreate
 * adds a type to the user's default role, saves the role through the access manager and mirrors
 * the type into the user's cached set, so the next check succeeds. Other helpers turn AccessLevel
 * values into Access bytes, classify archive and delete contexts, lower a document's general
 * rights and render every template's rights as an HTML table.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.util.SortedTemplates;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utility functions for user and role
 * management as well as access handling.
 */

public class AccessUtils {

	/**
	 * The group is created only when the lookup by project id and name returns null, so repeated
	 * calls create it at most once.
	 */
	public static void assureGroup(
		AccessManager accessManager,
		String projectId,
		String groupName )
		throws DatastoreException,
		ApplicationException, ApplicationException {

		if ( accessManager.getGroupByName( projectId, groupName ) == null ) {
			accessManager.createGroup( projectId, groupName );
		}
	}


	/**
	 * Builds one row per template, in the sorted order of the current datastore, with a blank
	 * spacer cell before each rights group. A template missing either rights object gets eight
	 * dash cells, so every row matches the nine header columns. The HTML is shown through
	 * application.showMessage rather than returned.
	 */
	public static void showAllGeneralAccessRights(
		Application application ) {

		StringBuffer html = new StringBuffer();
		html.append( "<h2>Datastore: "
			+ application.getCurrentDatastore().getName()
			+ "</h2>\n" );
		html.append( "<table border=\"1\" >\n" );
		html
			.append( "<tr><th></th><th></th><th>GeneralAccessRights</th><th></th><th></th><th>CreateAccessRights</th><th></th><th></th><th></th></tr>" );
		html
			.append( "<tr><th>Name</th><th></th><th>Relative</th><th>Friend</th><th></th><th>Owner</th><th>Relative</th><th>Friend</th><th>Others</th></tr>\n" );
		Iterator<DocumentTemplate> i =
			SortedTemplates.getInstance(
				application ).getSortedTemplates(
					application.getCurrentDatastoreName() ).iterator();
		while ( i.hasNext() ) {
			DocumentTemplate template = i.next();
			html.append( "<tr>" );
			html.append( "<td>"
				+ application.getCaption( "Document",
					template.getType() ) + "</td>" );
			GeneralAccessRights generalAccessRights =
				template.getGeneralAccessRights();
			CreateAccessRights createAccessRights =
				template.getCreateAccessRights();
			if ( generalAccessRights != null && createAccessRights != null ) {
				int garRelative = generalAccessRights.getRelativeAccess();
				int garFriend = generalAccessRights.getFriendAccess();
				int carOwner = createAccessRights.getOwnerAccess();
				int carRelative = createAccessRights.getRelativesAccess();
				int carFriend = createAccessRights.getFriendsAccess();
				int carOthers = createAccessRights.getOthersAccess();
				html.append( "<td></td>" );
				// Each cell shows the number and the caption found under Value.AccessRights for
				// the name AccessManager.getAccessName gives. The int is cast back to byte for
				// that lookup.
				html.append( "<td>"
					+ garRelative
					+ " - "
					+ application.getCaption(
						"Value.AccessRights",
						AccessManager.getAccessName( (byte) garRelative ) )
					+ "</td>" );
				html.append( "<td>"
					+ garFriend
					+ " - "
					+ application.getCaption(
						"Value.AccessRights",
						AccessManager.getAccessName( (byte) garFriend ) )
					+ "</td>" );
				html.append( "<td></td>" );
				html.append( "<td>"
					+ carOwner
					+ " - "
					+ application.getCaption(
						"Value.AccessRights",
						AccessManager.getAccessName( (byte) carOwner ) )
					+ "</td>" );
				html.append( "<td>"
					+ carRelative
					+ " - "
					+ application.getCaption(
						"Value.AccessRights",
						AccessManager.getAccessName( (byte) carRelative ) )
					+ "</td>" );
				html.append( "<td>"
					+ carFriend
					+ " - "
					+ application.getCaption(
						"Value.AccessRights",
						AccessManager.getAccessName( (byte) carFriend ) )
					+ "</td>" );
				html.append( "<td>"
					+ carOthers
					+ " - "
					+ application.getCaption(
						"Value.AccessRights",
						AccessManager.getAccessName( (byte) carOthers ) )
					+ "</td>" );
			}
			else {
				html
					.append( "<td> - </td><td> - </td><td> - </td><td> - </td><td> - </td><td> - </td><td> - </td><td> - </td>" );
			}
			html.append( "</tr>" );
		}
		html.append( "</table>" );
		application.showMessage( html.toString() );

	}


	/**
	 * ARCHIVE itself does not count as dependent here, while isArchiving counts both ARCHIVE and
	 * DEPENDENT_ARCHIVE.
	 */
	public static boolean isDependentContext( AccessContext accessContext ) {

		return accessContext == AccessContext.DEPENDENT_ARCHIVE || accessContext == AccessContext.DEPENDENT_DELETE;

	}


	public static boolean isArchiving( AccessContext accessContext ) {

		return accessContext == AccessContext.ARCHIVE || accessContext == AccessContext.DEPENDENT_ARCHIVE;

	}


	/**
	 * Returns the name of the default role of given user.
	 */

	public static String getRoleName( AccessManager accessManager,
			User user ) {

		// The default role is looked up within the user's own client id. Null is returned when
		// that id resolves to no group.
		Group defaultRole =
			accessManager.getGroupById(
				user.getClientId(),
				user.getDefaultRole() );
		if ( defaultRole != null ) {
			return defaultRole.getName();
		}
		else {
			return null;
		}

	}


	/**
	 * Returns true, if the two given IndividualAccessRights have equal
	 * relatives and friends.
	 */

	public static boolean equalRelativesAndFriends(
		IndividualAccessRights individualAccessRights1,
		IndividualAccessRights individualAccessRights2 ) {

		// equals is called on the first object's relatives and friends, so those must be non-null.
		return individualAccessRights1.getRelatives().equals(
			individualAccessRights2.getRelatives() )
			&& individualAccessRights1.getFriends().equals(
				individualAccessRights2.getFriends() );

	}


	/**
	 * Every level other than the five checked, null included, yields ALL_RIGHTS, the highest
	 * value.
	 */
	public static byte accessConstant( AccessLevel accessLevel ) {

		if ( accessLevel == AccessLevel.ACCESS_DENIED ) {
			return Access.ACCESS_DENIED;
		}
		else if ( accessLevel == AccessLevel.EXISTENCE ) {
			return Access.EXISTENCE;
		}
		else if ( accessLevel == AccessLevel.READ ) {
			return Access.READ;
		}
		else if ( accessLevel == AccessLevel.WRITE ) {
			return Access.WRITE;
		}
		else if ( accessLevel == AccessLevel.FULL ) {
			return Access.FULL;
		}
		else {
			return Access.ALL_RIGHTS;
		}

	}


	/**
	 * Only lowers rights: each existing right becomes the smaller of itself and its limit. With
	 * relative 4 and friend 2 on the document and limits 3 and 3, the result is relative 3 and
	 * friend 2.
	 */
	public static void restrictGeneralRights(
		Document document,
		byte rightRelatives,
		byte rightFriends ) {

		GeneralAccessRights generalAccessRights =
			document.getGeneralAccessRights();
		// Without general rights, the limits become the rights. The two bytes are concatenated as
		// text, so limits 3 and 1 are stored as the Value "31".
		if ( generalAccessRights == null ) {
			document.setProperty(
				"GeneralAccessRights",
				new Value( rightRelatives + "" + rightFriends ) );
		}
		else {
			byte relatives = generalAccessRights.getRelativeAccess();
			byte friends = generalAccessRights.getFriendAccess();
			relatives = relatives > rightRelatives ? rightRelatives : relatives;
			friends = friends > rightFriends ? rightFriends : friends;
			generalAccessRights.setRelativeAccess( relatives );
			generalAccessRights.setFriendAccess( friends );
		}

	}


	public static boolean isCreatable(
		Application application,
		String datastore,
		String documentType ) {

		return isCreatable(
			application.getUser(),
			datastore,
			documentType );

	}


	/**
	 * A bare type entry counts only when the datastore is null or Default; otherwise a
	 * datastore.type entry is needed. For datastore Sales and type Offer, only Sales.Offer
	 * matches. For Default, either Offer or Default.Offer matches.
	 */
	public static boolean isCreatable(
		User user,
		String datastore,
		String documentType ) {

		// The creatable set comes from the AccessManager singleton, not from an application's
		// manager.
		Set<String> creatableDocuments = user.getCreatableDocuments( AccessManager.getInstance() );

		if (( datastore == null || datastore.equals( "Default" )) && creatableDocuments.contains( documentType )) {
			return true;
		}

		if ( datastore != null ) {
			return creatableDocuments.contains( datastore + "." + documentType );
		}

		return false;

	}


	/**
	 * Makes the document type creatable for the current user: it is added to the creatable
	 * documents of the user's default role, which is saved. Nothing is done when the type is
	 * creatable already or the user has no default role.
	 */
	public static void allowCreate(
		Application application,
		String documentType )
		throws DatastoreException {

		User user = application.getUser();
		// Checks with a null datastore, so only a bare type entry counts as already creatable.
		if ( isCreatable( user, null, documentType ) ) {
			return;
		}
		AccessManager accessManager = application.getAccessManager();
		Group role = accessManager.getGroupById( user.getClientId(), user.getDefaultRole() );
		if ( role == null ) {
			return;
		}
		// The addition goes into a new set, so it works even if the role hands out a read-only
		// set. The role sees the change only through setCreatableDocuments.
		Set<String> creatableDocuments = new HashSet<String>( role.getCreatableDocuments() );
		creatableDocuments.add( documentType );
		role.setCreatableDocuments( creatableDocuments );
		// If this update throws, the role in memory already holds the new type, but the user's
		// cached set is not extended.
		accessManager.update( role );
		// the user's creatable documents are cached; the role's new entry is added there too
		user.getCreatableDocuments( accessManager ).add( documentType );

	}

}
