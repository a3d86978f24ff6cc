package com.cyteto.v20.rest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.restlet.data.MediaType;

public class CrudAction {
	
	
	private String url;
	private HttpMethod httpMethod;
	private Method apiMethod;
	private Crud crud;

	private static List<MediaType> mediaTypes = new ArrayList<MediaType>();
	static {
		mediaTypes.add( MediaType.APPLICATION_WWW_FORM );
		mediaTypes.add( MediaType.APPLICATION_JSON );
		mediaTypes.add( MediaType.APPLICATION_XML );
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param url In relation to COMMAND_URL of containing act. Must not contain base URL of interface (example: "{moduleName}/{entityName}/{entityId}/{command}").
	 * @param httpMethod example: "GET", "POST", "PUT", "DELETE".
	 * @param method Method as in backend interface.
	 * @param crud Corresponding crud method.
	 */
	public CrudAction( String url, HttpMethod httpMethod, Method method, Crud crud ) {
		this.url = url;
		this.httpMethod = httpMethod;
		this.apiMethod = method; 
		this.crud = crud;
	}
	
	
	/**
	 * In relation to ACTION_URL of containing act.
	 */
	public String getURL() {
		return url;
	}

	
	/**
	 * Typically GET, POST, PUT, DELETE.
	 */
	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	
	/**
	 * Method as in backend interface.
	 */
	public Method getApiMethod() {
		return apiMethod;
	}

	
	/**
	 * Corresponding crud method.
	 */
	public Crud getCrud() {
		return crud;
	}
	
	
	
	/**
	 * Only POST and PUT care for media types, since GET and DELETE do not transfer content.
	 */
	public List<MediaType> getMediaTypes() {
		
		if( httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT  ) 
			return mediaTypes;
		else
			return Collections.emptyList();
	}
	
	
}
