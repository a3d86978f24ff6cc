/*
 * Holds one BSI_ template comment split into its command, parameters and surrounding text.
 */
package com.cyteto.v20.util;

import java.util.Vector;

public class TemplateToken {

	public String textBefore;
	public String textBetween; // text between sequences
	public String textAfter;

	public String command;
	public Vector parameters = new Vector(); // String[]
	
}
