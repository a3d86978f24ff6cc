package com.cyteto.v20.document.importProcessor;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

/**
 * This interface
 * describes the default runtime environment of projetile, all components (such as TemplateMappingProcessors,
 * MappingActions, Import Actions, etc.) should have access to this basic variables. This variables will not be available to the user,
 * in this way we can ensure a deterministic runtime environment.
 * 
 *
 */
public interface RuntimeEnvironment {

	/**
	 * @return
	 * an object of type TemplateMappingProcessor.
	 * This getter makes it possible to fetch current
	 * TemplateMappingProcessor runtime reference from runtime, 
	 * by doing so we can give the user the opportunity
   * to query the processor even during runtime.
	 */
	public abstract TemplateMappingProcessor getTemplateMappingProcessor();
	/**
	 * @return
	 * an object of type Document.
	 * This getter makes it possible for user (mapping action script) to access the current Document connected to the import system,
	 * found by a MappingAction.
	 */
	public abstract Document getCustomDocument();
	/**
	 * @return
	 * an object of type Document.
	 * This getter makes it possible for user (mapping action script) to access the current identified Document in projectile to which the current custom document is mapped.
	 */
	public abstract Document getIdentifiedDocument();
}
