/*
 * Maps a User to and from a generic Document record in both directions. getUser builds a User from
 * the wrapped document on first call and caches it. createDocument builds a new document from the
 * held User, using the global "User" template. Both directions copy the same named fields and turn
 * dates between DateTime and getTime values. IntroTemplate and ForceIntroTemplate are copied only
 * when the document has them. Per-field change flags are carried over, so the document's flags
 * match the User's own change tracking.
 */
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.NewUser;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

public class UserDocument extends AccessDocument {

	public final static String DOCUMENT_TYPE = "User";

	/**
	 * Set by the User constructor; when built from a Document it stays null until getUser creates
	 * it.
	 */
	private User user;

	public UserDocument( User user, Datastore datastore ) {
		super( datastore );
		this.user = user;
	}

	public UserDocument( Document document ) {
		super( document );
	}

	public User getUser() {

		// Built once and cached, so later edits to the document are not seen by a User already
		// returned.
		if( user == null ) {
			user = createUser();
		}

		return user;
	}

	private User createUser() {

		// Id, client id and primary key come from the document, so the User points back to the
		// same record.
		User user = new User(
			document.intValue( "Id" ),
			document.getClientId(),
			document.getPrimaryKey() );
		user.setName( document.stringValue( "Name" ) );
		user.setLogin( document.stringValue( "Login" ) );
		user.setPassword( document.stringValue( "Password" ) );
		user.setDescription(
			document.stringValue( "Description" ) );
		user.setActive( document.booleanValue( "Active" ) );
		user.setAdministrativeAccess(
			document.booleanValue( "AdministrativeAccess" ) );
		user.setEmail( document.stringValue( "Email" ) );
		user.setLanguage( document.stringValue( "Language" ) );
		user.setLocale( document.stringValue( "Locale" ) );
		user.setIsLoggedIn( document.booleanValue( "IsLoggedIn" ) );
		user.setSSOKey( document.stringValue( "SSOKey" ) );
		user.setClientAccessMask(
			document.stringValue( "ClientAccessMask" ) );

		// A missing date yields null instead of calling getTime on a null DateTime.
		DateTime date = document.dateValue( "PasswordChanged" );
		user.setPasswordChanged(
			date == null ? null : date.getTime() );

		date = document.dateValue( "LastLogin" );
		user.setLastLogin(
			date == null ? null : date.getTime() );

		// The role link is resolved against the document's application and client; an empty link
		// leaves the User's default role untouched.
		RoleLink roleLink = RoleLink.forLink(
			document.getApplication(),
			document.getClientId(),
			document.documentLinkValue( "DefaultRole" ) );
		if( !roleLink.isNull() ) {
			user.setDefaultRole( roleLink.getRoleId() );
		}

		// Templates may lack these fields, so they are read only when present.
		if( document.hasValue( "IntroTemplate" ) ) {
			user.setIntroTemplate( document.stringValue( "IntroTemplate" ) );
		}

		if( document.hasValue( "ForceIntroTemplate" ) ) {
			user.setForceIntroTemplate( document.booleanValue( "ForceIntroTemplate" ) );
		}

		// A freshly loaded User must report no pending changes, otherwise every field would look
		// modified.
		user.setUnchanged();

		return user;
	}



	@Override
	protected Document createDocument() {

		Application application = datastore.getApplication();

		Document document = null;
		// A NewUser not yet saved and not a superuser goes through createNew; any other user, a
		// superuser NewUser included, takes createQuietly and has its Id copied in.
		if( !user.isSuperuser() &&
			user instanceof NewUser &&
			!( (NewUser)user ).getSaved() ) {
			document = ( Templates.getGlobalTemplate( datastore.getName(), DOCUMENT_TYPE ) )
				.createNew( application, datastore, user.getClientId() );
		} else {
			document = ( Templates.getGlobalTemplate( datastore.getName(), DOCUMENT_TYPE ) )
				.createQuietly( application, datastore, user.getClientId() );

			document.setValue( "Id", user.getId().intValue() );
		}

		// The primary key is copied only when SqlDatastore2 reports itself active.
		if( SqlDatastore2.isActive() ) {
			document.setPrimaryKey( user.getPrimaryKey() );
		}

		document.setValue( "Name", user.getName() );
		document.setValue( "Login", user.getLogin() );
		document.setValue( "SSOKey", user.getSSOKey() );
		document.setValue( "ClientAccessMask", user.getClientAccessMask() );
		document.setValue( "Password", user.getPassword() );
		document.setValue( "Description", user.getDescription() );
		document.setValue( "Active", user.getActive() );
		document.setValue( "AdministrativeAccess", user.getAdministrativeAccess() );
		document.setValue( "Email", user.getEmail() );
		document.setValue( "Language", user.getLanguage() );
		document.setValue( "Locale", user.getLocale() );
		document.setValue( "IsLoggedIn", user.isLoggedIn() );
		// A null date is written as a Value built from Value.DATE instead of a DateTime.
		document.setValue( "PasswordChanged", user.getPasswordChanged() == null ?
			new Value( Value.DATE ) :
			new Value( new DateTime( user.getPasswordChanged() ) ) );
		document.setValue( "LastLogin", user.getLastLogin() == null ?
			new Value( Value.DATE ) :
			new Value( new DateTime( user.getLastLogin() ) ) );

		// DefaultRole is written only for a non-null link, so a user without a default role keeps
		// the template's value.
		RoleLink roleLink = new RoleLink( user.getClientId(), user.getDefaultRole() );
		if( !roleLink.isNull() ) {
			document.setValue( "DefaultRole", roleLink.getDocumentLink( application ) );
		}

		// Here hasValue checks the newly created document, that is, whether the template defines
		// the field.
		if( document.hasValue( "IntroTemplate" ) ) {
			document.setValue( "IntroTemplate", user.getIntroTemplate() );
		}

		if( document.hasValue( "ForceIntroTemplate" ) ) {
			document.setValue( "ForceIntroTemplate", user.getForceIntroTemplate() );
		}

		// The whole document is marked changed first, and the per-field calls below then set or
		// clear each listed field's own flag.
		document.setChanged();

		setChanged( document, "Name", user.getNameChanged() );
		setChanged( document, "Login", user.getLoginChanged() );
		setChanged( document, "Description", user.getDescriptionChanged() );
		setChanged( document, "Active", user.getActiveChanged() );
		setChanged( document, "AdministrativeAccess", user.getAdministrativeAccessChanged() );
		setChanged( document, "Email", user.getEmailChanged() );
		setChanged( document, "Language", user.getLanguageChanged() );
		setChanged( document, "DefaultRole", user.getDefaultRoleChanged() );
		setChanged( document, "SSOKey", user.getSSOKeyChanged() );
		setChanged( document, "ClientAccessMask", user.getClientAccessMaskChanged() );
		setChanged( document, "LastLogin", user.getLastLoginChanged() );
		setChanged( document, "PasswordChanged", user.getPasswordChangedChanged() );
		// The password text's flag comes from getPasswordFieldChanged, since
		// getPasswordChangedChanged belongs to the PasswordChanged date.
		setChanged( document, "Password", user.getPasswordFieldChanged() );
		setChanged( document, "IsLoggedIn", user.getIsLoggedInChanged() );
		setChanged( document, "Id", user.getIdChanged() );
		setChanged( document, "Locale", user.getLocaleChanged() );
		if( document.hasValue( "IntroTemplate" ) ) {
			setChanged( document, "IntroTemplate", user.getIntroTemplateChanged() );
		}
		if( document.hasValue( "ForceIntroTemplate" ) ) {
			setChanged( document, "ForceIntroTemplate", user.getForceIntroTemplateChanged() );
		}

		return document;
	}

	/**
	 * Copies a boolean into a field's changed flag in both directions, so a field the User did not
	 * change is cleared after the document-wide setChanged.
	 */
	private void setChanged( Document document, String fieldName, boolean changed ) {
		if( changed ) {
			document.getValue( fieldName ).setChanged();
		} else {
			document.getValue( fieldName ).setUnchanged();
		}
	}

}
