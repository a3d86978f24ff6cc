package com.cyteto.v20.application.profiles;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;

/**
 * Manages access to profiles of users
 */
public class ProfileManager implements ApplicationComponent {


	private Application application;

	private UserProfile currentProfile;


	/**
	 * Looks up the instance the application already registered, so callers share one manager
	 * instead of building their own.
	 */
	public static ProfileManager getInstance( Application application ) {

		return application.getComponentOfType( ProfileManager.class );

	}


	public ProfileManager( Application application ) {

		this.application = application;

	}


	/**
	 * Returns the profile of the currently logged in user
	 */
	public UserProfile getCurrentProfile() {

		// Built lazily on first call and then cached for the lifetime of this manager, so a later
		// change of logged in user is not picked up here.
		if( currentProfile == null ) {
			currentProfile = new UserProfile( application, true );
		}

		return currentProfile;

	}


	/**
	 * Returns the profile of a certain user, or null if the user is unknown
	 */
	public UserProfile getProfile( UserId userId ) {

		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

		// A null result here and a null document from the directory both make this method return
		// null rather than throw.
		User user = application.getAccessManager().getUserById( userId.getClientId(), userId.getId() );

		if( user != null ) {

			Document doc = directoryService.remapUser( user );

			if( doc != null ) {

				String name = doc.getDisplayName( false );

				// The id becomes the profile key as a decimal string; the image URL carries only
				// the encrypted form of the same id.
				return new UserProfile( "" + userId.getId(), name,
						ProfileUtils.getUserProfileImageURL( userId.getId() ) );

			}
		}

		return null;

	}

}
