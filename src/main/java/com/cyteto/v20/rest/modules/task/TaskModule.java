/*
 * Registers the Task module's REST entities: JvmThread, which can be listed, read and updated, and
 * UserTransactionInfo, which can only be listed and read, each tied to BsmBackend and its own
 * filter and resource.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.backend.BsmBackend;

public class TaskModule extends Module {

	public TaskModule() throws SecurityException, NoSuchMethodException {
		
		// Entity booleans are positional, in list, create, get, update, delete order, with the
		// singular and plural names last.
		this.name = "Task";
		
		
		// Threads
		this.entities.add( 
			new com.cyteto.v20.rest.Entity( 
				BsmBackend.class, JvmThread.class, JvmThreadFilter.class, JvmThreadResource.class,
				true,  // list
				false, // create
				true,  // get
				true,  // update
				false, // delete
				"JvmThread", "JvmThreads" ) );

		
		// User
		this.entities.add( 
			new com.cyteto.v20.rest.Entity( 
				BsmBackend.class, UserTransactionInfo.class, UserTransactionInfoFilter.class, UserTransactionInfoResource.class,
				true,  // list
				false, // create
				true,  // get
				false, // update
				false, // delete
				"UserTransactionInfo", "UserTransactionInfos" ) );
		
	}

}
