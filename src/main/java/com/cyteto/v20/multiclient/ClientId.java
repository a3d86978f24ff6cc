package com.cyteto.v20.multiclient;

/**
 * The id of the client a client container belongs to; its client components get it injected.
 */
public class ClientId {
	
	
	private String id;
	
	
	public ClientId(String id) {
		this.id = id;
	}
	
	
	public String getId() {
		return id;
	}
	
}
