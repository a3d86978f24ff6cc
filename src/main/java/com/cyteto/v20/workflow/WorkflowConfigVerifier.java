/*
 * Callback that WorkflowConfigRealm.find uses to test each candidate alternative config's
 * document.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Document;

public interface WorkflowConfigVerifier {
	public boolean matches( Document document );

}
