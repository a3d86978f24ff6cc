/*
 * Concrete subclass of CollectedWorkflowMails with no behavior of its own; its constructor passes
 * the system config, directory service, symbolic names and translator unchanged to the superclass.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.workflow.CollectedWorkflowMails;

public class CollectedWorkflowMailsImpl extends CollectedWorkflowMails {
	
	
	public CollectedWorkflowMailsImpl( SystemConfig systemConfig,
			DirectoryService directoryService, SymbolicNames symbolicNames, Translator translator ) {
		super( systemConfig, directoryService, symbolicNames, translator );
	}
	

}
