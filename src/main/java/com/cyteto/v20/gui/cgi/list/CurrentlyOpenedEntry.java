/*
 * Application component that keeps one currently opened value; static helpers find the component
 * by type on the application and read that value.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;

/**
 * Holds the currently opened value.
 */
public class CurrentlyOpenedEntry implements ApplicationComponent {


	private Value currentlyOpenedValue;


	public Value getCurrentlyOpenedValue() {
		return currentlyOpenedValue;
		}


	public void setCurrentlyOpenedValue( Value currentlyOpenedValue ) {
		this.currentlyOpenedValue = currentlyOpenedValue;
		}


	/**
	 * Returns the instance.
	 */
	public static CurrentlyOpenedEntry getInstance( Application application ) {
		return application.getComponentOfType( CurrentlyOpenedEntry.class );
		}


	/**
	 * Returns null until a value has been set.
	 */
	public static Value getValue( Application application ) {
		return getInstance( application ).getCurrentlyOpenedValue();
		}

	}
