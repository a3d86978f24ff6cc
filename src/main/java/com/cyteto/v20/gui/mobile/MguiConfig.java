package com.cyteto.v20.gui.mobile;

import com.cyteto.v20.application.components.ModuleConfig;

/**
 * Module config.
 * 
 */
public interface MguiConfig extends ModuleConfig {
   
}
