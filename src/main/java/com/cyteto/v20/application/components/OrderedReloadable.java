package com.cyteto.v20.application.components;

/**
 * This interface can be implemented in addition to Reloadable
 * to specify the order in which reload() methods will be called.
 */
public interface OrderedReloadable
	extends Reloadable
{
	
	// Numbers are hardcoded and always relate to the same kinds
	// of components, lining up all used reload() orders:
	int SERVER_COLLECTION_MANAGER = 1000;
	int TEMPLATE_META_CONTAINER = 1990;
	int TEMPLATE_CONTAINERS = 2000;
	int DATASTORE_CONFIGURATIONS = 3000;
	int QUERY_MANAGER = 4000;
	int ACCESS_MANAGER = 5000;
	int REPORT_CONTAINER = 20000;
	int TICKET_CREATOR = 30000;
	
	/**
	 * Lower values are reloaded first, as the constants above show: the server collection manager
	 * at 1000 comes before the access manager at 5000.
	 */
	int getOrder();

}
