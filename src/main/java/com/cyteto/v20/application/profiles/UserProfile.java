package com.cyteto.v20.application.profiles;

import com.cyteto.v20.application.Application;

/**
 * The public profile of a user: id, display name and the URL of the profile image.
 */
public class UserProfile {


	private String id;

	private String name;

	private String imageURL;


	public UserProfile( String id, String name, String imageURL ) {

		this.id = id;
		this.name = name;
		this.imageURL = imageURL;

	}


	/**
	 * Profile of the user logged in to the application; with mine the image URL is the marker for
	 * the own image instead of one carrying the encrypted id.
	 */
	public UserProfile( Application application, boolean mine ) {

		this( "" + application.getUserId(), application.getUserDisplayName( false ),
				mine ? ProfileUtils.getMyProfileImageURL() : ProfileUtils.getUserProfileImageURL( application.getUserId() ) );

	}


	public String getId() {

		return id;

	}


	public String getName() {

		return name;

	}


	public String getImageURL() {

		return imageURL;

	}

}
