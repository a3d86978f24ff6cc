package com.cyteto.v20.gui.tabs;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.webtest.Webtest;

import java.awt.Color;

/**
 * One tab, named and captioned; the owning Tabs is optional and supplies the color.
 */
public class Tab{

private String name, caption;

private Tabs tabs;



public Tab(String name, String caption){

	this(name, caption, null);

	}



public Tab(String name, String caption, Tabs tabs){

	this.name = name;

	this.caption = caption;

	this.tabs = tabs;

	}



public String getCaption(){

	return caption;

	}



public String getName(){

	return name;

	}

	

/**

	Returns the color of the tab in HTML notation, e.g. #FF0000



	@return null, if the tab has no color, otherwise a string, e.g. #FF0000

*/

public String getTabColor(){

	// A tab built without an owning Tabs never has a color.
	if(tabs == null)return null;



	Color color = tabs.getTabColor(name);



	if(color != null){

		// Value.toHex gives the hex digits only, so the leading "#" is added here.
		return "#" + Value.toHex(color);

		}

	else{

		return null;

		}

	}



public String toString(){

	return name;

	}



public String getSeleniumId(){

	// An id is produced only when Webtest.SELENIUM is on; otherwise this returns null.
	if(Webtest.SELENIUM){

		return "Selenium_" + Webtest.cleanCssClassName(name);

		}

	else{

		return null;

		}

	}



}
