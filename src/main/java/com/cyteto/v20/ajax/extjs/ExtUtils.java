package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** This class contains utility methods for using ExtJS with the BSM.
 *
 */
public class ExtUtils {

	/**
	 * Fallback for any theme without an entry in themeColors.
	 */
	public final static Color EXTJS_DEFAULT_COLOR = new Value ( "#dfe8f6" ).colorValue();

	public static Map<String,Color> themeColors = null;

	/** Get EXT theme color.
	 *
	 * @param theme ExtJS theme name.
	 * @return color or default color
	 */
	public static synchronized Color getColorForTheme ( String theme ) {
		// The map is filled only once, by the script, which is expected to write into themeColors;
		// if the script is missing or fails the map stays empty and every theme gets the default
		// color.
		if ( themeColors == null ) {
			themeColors = new HashMap<String, Color> ();

			File bshFile = new File ( Fullname.fullname ( "scripts/ExtjsThemeColors.java" ) );
			if ( bshFile.exists() ) {
				try {
					BshUtils.runAsClass ( bshFile, new ContextParameters () );
				} catch ( Exception ex ) {
					Server.getServer().log ( ex );
				}
			}
		}

		Color themeColor = themeColors.get( theme );
		if ( themeColor == null )
			themeColor = EXTJS_DEFAULT_COLOR;
		return themeColor;
	}

	
	/**
	 * For example 10 text columns give 65 + 20 = 85 pixels.
	 */
	public static int textColumnsIntoPixels (int textColumns) {
		//just a magic formula.
		return (int)(textColumns*6.5)+20;
	}
	
	/**
	 * For example 3 text rows give 42 + 8 = 50 pixels.
	 */
	public static int textRowsIntoPixels (int textRows) {
		//just a magic formula.
			return textRows*14+8;
	} 
	
}
