package com.cyteto.v20.timedaction;

/** NOTE: this interface is used in TimedActionManager because an instanceof test is performed! */
public interface BackgroundAction extends PlannedAction {
	
	
}
