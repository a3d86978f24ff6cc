package com.cyteto.v20.multiclient;

/**
 * Describes which client ids a caller may reach.
 */
public interface ClientAccess {

	
	public String getClientId();
	
	
	/**
	 * If multiclient is disabled, this is the null mask.
	 * 
	 * @return all/or a comma separated list of client ids
	 */
	public String getAccessMask();
	
	
	public boolean isMultiClient();


	public boolean hasAccessTo(String clientId);


	/**
	 * Compare access objects with equalClientAccess.
	 */
	public boolean isAllClients();


	public boolean isStandardClient();


	/**
	 * @param clientAccess
	 *            another client access object
	 * @return true if and only if this object and clientAccess have the same
	 *         access rights
	 */
	public boolean equalClientAccess(ClientAccess clientAccess);
	
	
	
}
