/*
 * Holds the data key names that the connection config entity reads and writes.
 */
package com.cyteto.v20.openoffice.impl;

public interface OpenOfficeConnectionConfigFields {


	public static final String FIELD_NAME = "Name";


	public static final String FIELD_SERVER = "Server";


	public static final String FIELD_PORT = "Port";


}
