package com.cyteto.v20.application.components;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * Background processes.
 * 
 * Daemon instances have initial parameters provided
 * by a document.
 */
public interface Daemon
{

	
	Application getApplication();

	
	String getName();

	
	int getPriority();

	
	void setPriority( int priority );

	
	void start();

	
	void stop();

	
	/**
	 * Waits at most timeout for the daemon to stop and reports whether it stopped.
	 */
	boolean stop( int timeout );

	
	void kill();

	
	boolean isWorking();
	

	/**
	 * Called with the daemon's configuration document before it is started.
	 */
	void init( Application application, Document config );

}
