/*
 * Runs a macro against a context; MacroRunner calls stop after a run when its config says so.
 */
package com.cyteto.v20.macro;

public interface Engine {

	void perform(Macro macro, Context context);

	void stop();

}
