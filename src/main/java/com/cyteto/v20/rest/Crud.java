/*
 * Names the five CRUD operations that entity actions are bound to.
 */
package com.cyteto.v20.rest;

public enum Crud {

	LIST,
	CREATE,
	READ,
	UPDATE,
	DELETE
	
	
}
