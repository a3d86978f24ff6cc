package com.cyteto.v20.workflow.config;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.stateflow.StateFlowManager;

import java.awt.event.ActionEvent;

/**
 * A saved state flow takes effect at once: the state flow manager reads the flows again on
 * their next use.
 */
public class BackendListener_StateFlow extends DefaultTemplateActionListener {

	public void afterInsert( ActionEvent e, Document doc ) {
		StateFlowManager.getInstance().reload();
	}


	public void afterUpdate( ActionEvent e, Document doc ) {
		StateFlowManager.getInstance().reload();
	}
}
