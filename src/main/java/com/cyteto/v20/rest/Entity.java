/*
 * Binds one entity class to its REST routes and to the backend methods that serve them. The
 * constructor derives a lowercase URL segment from the plural name and finds each enabled backend
 * method by reflection, naming it from the entity's simple name. For example, a Customer class
 * with a null plural gets "customers" as its URL and is bound to backend methods such as
 * listCustomers, createCustomer and getCustomer. Module reads the URL and resource class to attach
 * routes, and callers look up actions by name.
 */
package com.cyteto.v20.rest;

import com.cyteto.v20.rest.restlet.BsmResource;

import java.util.List;

public class Entity {
	
	
	/**
	 * Simple class name of the entity; the backend method names are built from it.
	 */
	protected String name;
	protected CrudAction listAction;
	protected CrudAction createAction;
	protected CrudAction readAction;
	protected CrudAction updateAction;
	protected CrudAction deleteAction;
	private Class<?> entityClass;
	/**
	 * Only stored and returned here.
	 */
	private String internalEntityName;
	private Class<? extends BsmResource> resourceClass;
	private String url;
	
	
	
	/**
	 * Uses the default plural, which is the simple name with "s" appended.
	 */
	public Entity( Class<?> backendClass, 
			       Class<?> entityClass, 
			       Class<?> filterClass,
			       Class<? extends BsmResource> resourceClass,
			       boolean list, 
			       boolean create, 
			       boolean read, 
			       boolean update, 
			       boolean delete,
			       String internalEntityName ) throws SecurityException, NoSuchMethodException {

		this( backendClass, entityClass, filterClass, resourceClass, list, create, read, update, delete, internalEntityName, null );

	}
	
	
	public Entity( Class<?> backendClass, 
			       Class<?> entityClass, 
			       Class<?> filterClass, 
			       Class<? extends BsmResource> resourceClass,
			       boolean list, 
			       boolean create, 
			       boolean read, 
			       boolean update, 
			       boolean delete,
			       String internalEntityName,
			       String plural ) throws SecurityException, NoSuchMethodException {

		this.entityClass = entityClass;
		this.resourceClass = resourceClass;
		this.internalEntityName = internalEntityName;
		// With a plural like "Categories", the backend method names keep that case
		// (listCategories), while the URL lowercases it to "categories".
		this.name = entityClass.getSimpleName();
		if( plural == null )
			plural = name + "s";
		
		url = plural.toLowerCase();
		
		// Each backend method lookup throws NoSuchMethodException when its exact signature is
		// missing, so construction fails rather than leaving a half-bound entity. Actions whose
		// flag is false stay null.
		if( list )
			listAction = new CrudAction( url, HttpMethod.GET, backendClass.getMethod( "list" + plural, filterClass, List.class ), Crud.LIST );
		if( create )
			createAction = new CrudAction( url, HttpMethod.POST, backendClass.getMethod( "create" + name, entityClass ), Crud.CREATE );
		// The item actions share the "{id}" template. Read and delete take the id as a String;
		// update takes the id and the entity itself.
		if( read )
			readAction = new CrudAction( url + "/{id}", HttpMethod.GET, backendClass.getMethod( "get" + name, String.class, List.class ), Crud.READ );
		if( update )
			updateAction = new CrudAction( url + "/{id}", HttpMethod.PUT, backendClass.getMethod( "update" + name, String.class, entityClass ), Crud.UPDATE );
		if( delete )
			deleteAction = new CrudAction( url + "/{id}", HttpMethod.DELETE, backendClass.getMethod( "delete" + name, String.class ), Crud.DELETE );

	}
	
	
	
	public String getName() {
		return name;
	}
	
	
	public CrudAction getListAction() {
		return listAction;
	}
	
	
	public CrudAction getCreateAction() {
		return createAction;
	}
	
	
	public CrudAction getReadAction() {
		return readAction;
	}
	
	
	public CrudAction getUpdateAction() {
		return updateAction;
	}
	
	
	public CrudAction getDeleteAction() {
		return deleteAction;
	}
	
	
	/**
	 * Matches the name case-insensitively against the five action names. Returns null for an
	 * unknown name or a disabled action. The name must not be null.
	 */
	public CrudAction getAction( String actionName ) {
		
		if( actionName.equalsIgnoreCase( "list" ) )
			return listAction;
		else if( actionName.equalsIgnoreCase( "create" ) )
			return createAction;
		else if( actionName.equalsIgnoreCase( "read" ) )
			return readAction;
		else if( actionName.equalsIgnoreCase( "update" ) )
			return updateAction;
		else if( actionName.equalsIgnoreCase( "delete" ) )
			return deleteAction;
		
		return null;		
	}
	
	
	public Class<?> getEntityClass() {
		return entityClass;
	}


	public String getInternalEntityName() {
		return internalEntityName;
	}


	public Class<? extends BsmResource> getResourceClass() {
		return resourceClass;
	}


	public String getUrl() {
		return url;
	}

}
