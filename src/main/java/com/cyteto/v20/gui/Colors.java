/*
 * Shared color constants, implicitly public static final as interface fields.
 */
package com.cyteto.v20.gui;

import java.awt.Color;

public interface Colors {

	Color VERY_LIGHT_GRAY=new Color(235,235,235);
	Color darkRed=new Color(200,50,50);

}
