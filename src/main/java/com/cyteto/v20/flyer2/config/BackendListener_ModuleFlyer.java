/*
 * Declares an empty backend listener that adds nothing to what DefaultTemplateActionListener
 * already provides.
 */
package com.cyteto.v20.flyer2.config;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class BackendListener_ModuleFlyer extends DefaultTemplateActionListener {


}
