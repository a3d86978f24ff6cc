package com.cyteto.v20.application.components;

/**
 * A component which is instantiated and registered
 * on Application level.
 * 
 * Most DMS components are registered on application
 * level, with some exceptions like {@link ClientComponent}s
 * which are registered on client level and {@link ServerComponent}s
 * which are registered on server level.
 */
public interface ApplicationComponent
	extends Component
{

}
