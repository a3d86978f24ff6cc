/*
 * Horizontal alignment; forJavascript lowercases the name, so Center gives "center".
 */
package com.cyteto.v20.gui;

public enum Align {

	Left, Right, Center;
	
	public String forJavascript() {
		return this.name().toLowerCase();
	}

}
