package com.cyteto.v20.application.components;

/**
 * A component which is instantiated and registered
 * on Server level.
 */
public interface ServerComponent
	extends Component, Reloadable
{

}
