/*
 * Holds four color components and renders them as a CSS rgba string, which createJSON quotes into
 * a JSON string value; no component is range checked.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONStringValue;
import com.cyteto.v20.pojo.CanCreateJSON;

/**
 * A color with alpha, written to JSON as the CSS string "rgba(r,g,b,alpha)".
 */
public class JSONColor implements CanCreateJSON {

	private int red, green, blue;
	private float alpha;


	public JSONColor( int red, int green, int blue, float alpha ) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}


	public JSONEntity createJSON( ) {
		return new JSONStringValue( JSONObject.quote( toString( ) ) );
	}


	@Override
	public String toString( ) {
		// The float alpha prints with Java's float formatting, e.g. (255,0,0,0.5f) gives
		// "rgba(255,0,0,0.5)" and alpha 1f gives "1.0".
		return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
	}
}
