/*
 * Lists the four HTTP verbs used to route CRUD actions.
 */
package com.cyteto.v20.rest;

public enum HttpMethod {
	
	GET,
	POST,
	PUT,
	DELETE

}
