/*
 * Declares the one rendering call a GUI entity offers: write itself through a runtime, optionally
 * within a parent Velocity context.
 */
package com.cyteto.bsm.webgui.guiEntity;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import org.apache.velocity.VelocityContext;

public interface GuiEntity {

  void show(GuiRuntime guiRuntime, VelocityContext parentContext, String templateVersion, boolean isGui4) throws GuiRuntimeException;

}
