/*
 * Condition named NotGui5 that is true whenever the application's GUI level is anything other than
 * GuiLevel.FIVE.
 */
package com.cyteto.v20.condition.bsm;

import com.cyteto.v20.application.GuiLevel;

public class NotGui5Condition
		extends AbstractGuiLevelCondition {


	public static final String NAME = "NotGui5";


	@Override
	public String getName() {
		return NAME;
	}


	@Override
	protected boolean evaluate( GuiLevel guiLevel ) {

		return guiLevel != GuiLevel.FIVE;
	}
}
