/*
 * Adds nothing to DefaultTemplateActionListener; all behaviour is inherited unchanged.
 */
package com.cyteto.v20.workflow.config;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class ActionListener_BallotConfig extends DefaultTemplateActionListener {

}
