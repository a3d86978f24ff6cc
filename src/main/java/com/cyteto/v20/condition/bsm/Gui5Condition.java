/*
 * Condition named Gui5 that is true only when the application's GUI level is GuiLevel.FIVE.
 */
package com.cyteto.v20.condition.bsm;

import com.cyteto.v20.application.GuiLevel;

public class Gui5Condition
		extends AbstractGuiLevelCondition {


	public static final String NAME = "Gui5";


	@Override
	public String getName() {
		return NAME;
	}


	@Override
	protected boolean evaluate( GuiLevel guiLevel ) {

		return guiLevel == GuiLevel.FIVE;
	}
}
