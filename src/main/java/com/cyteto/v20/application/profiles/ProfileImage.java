package com.cyteto.v20.application.profiles;

import java.io.InputStream;

/**
 * A profile image: its file name, its size in bytes and a stream of its content.
 */
public class ProfileImage {


	private String filename;

	private int size;

	private InputStream data;


	public ProfileImage( String filename, int size, InputStream data ) {

		this.filename = filename;
		this.size = size;
		this.data = data;

	}


	public String getFilename() {

		return filename;

	}


	public int getSize() {

		return size;

	}


	public InputStream getData() {

		return data;

	}

}
