/*
 * Turns a property value into LEFT, RIGHT or NONE. Null or empty input gives RIGHT, "0" gives NONE
 * and "1" gives RIGHT, and any other text is matched against the constant names.
 */
package com.cyteto.v20.gui.tabs;

import com.cyteto.v20.BSM;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

public enum AllTab{

LEFT,

RIGHT,

NONE;

public static final String NAME = "All";



public static AllTab parse(Value property){

	if(ObjectUtils.isNull(property))return RIGHT;

	return parse(property.stringValue());

	}



public static AllTab parse(String property){

	if(StringUtils.isEmpty(property))return RIGHT;

	// Upper-casing lets "left" or " Left " match LEFT; any unknown name is reported through
	// BSM.fatal and falls back to RIGHT.
	property = property.trim().toUpperCase();

	if(property.equals("0"))return NONE;

	if(property.equals("1"))return RIGHT;

	try{

		return AllTab.valueOf(property);

		}

	catch(Exception ex){

		BSM.fatal(ex, "Invalid value for property AllTab '" + property + "'");

		return RIGHT;

		}

	}



	}
