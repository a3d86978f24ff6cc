/*
 * Applies list display settings and button visibility from string properties. The properties come
 * either from the server's system properties component or from a Properties object passed in
 * directly. Each recognised key overrides one setting, and an absent key leaves the current value
 * unchanged, so repeated reloads layer new values over earlier ones. getInstance returns the
 * instance registered as a server component.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;

import java.util.Properties;

public class DefaultListConfig extends ListConfig implements ServerComponent {


	/**
	 * This is null when the config is built from a plain Properties object, and then reload() with
	 * no argument does nothing.
	 */
	private SystemProperties systemProperties;
	/**
	 * This config owns the button set. reload changes it in place, and getButtons returns the same
	 * instance each time.
	 */
	private Buttons buttons = new SimpleButtons();


	public DefaultListConfig( SystemProperties systemProperties ) {
		this.systemProperties = systemProperties;
		reload();
	}


	/**
	 * The Properties object is not kept, so a later no-argument reload() has no source and changes
	 * nothing.
	 */
	public DefaultListConfig( Properties properties ) {
		reload(properties);
	}


	/**
	 * Returns null for a missing key so callers can tell "not set" apart from false. A present
	 * value is converted through Value.toBoolean on its string form.
	 */
	private static Boolean get( Properties p, String key ) {
		Object o = p.get(key);
		if ( o != null ) {
			return new Boolean( Value.toBoolean(o.toString()) );
		} else {
			return null;
		}
	}


	@Override
	public void reload() {
		if ( systemProperties != null ) {
			reload( systemProperties.getProperties() );
		}
	} // of method reload


	public void reload( Properties p ) {

		Boolean b;

		b = get( p, "ListEarlyResolve" );
		if ( b != null ) {
			setEarlyResolve(b);
		}

		b = get( p, "ListShowCheckBox" );
		if ( b != null ) {
			setShowCheckBox(b);
		}

		b = get( p, "ListShowIndex" );
		if ( b != null ) {
			setShowIndex(b);
		}

		b = get( p, "ListShowType" );
		if ( b != null ) {
			setShowType(b);
		}

		b = get( p, "ListShowStateIcon" );
		if ( b != null ) {
			setShowStateIcon(b);
		}

		// The template is stored as the raw property string, cast from the map value rather than
		// converted.
		if ( p.containsKey("ListTemplate") ) {
			setTemplate( (String)p.get("ListTemplate") );
		}

		b = get( p, "ListShowNew" );
		if ( b != null ) {
			buttons.setNew(b);
		}

		b = get( p, "ListShowRemove" );
		if ( b != null ) {
			buttons.setRemove(b);
		}

		b = get( p, "ListshowCopy" );
		if ( b != null ) {
			buttons.setCopy(b);
		}

		b = get( p, "ListShowCut" );
		if ( b != null ) {
			buttons.setCut(b);
		}

		b = get( p, "ListShowPaste" );
		if ( b != null ) {
			buttons.setPaste(b);
		}

		b = get( p, "ListShowInvert" );
		if ( b != null ) {
			buttons.setInvert(b);
		}

		b = get( p, "ListShowFind" );
		if ( b != null ) {
			buttons.setFind(b);
		}

		b = get( p, "ListShowFilter" );
		if ( b != null ) {
			setShowFilter(b);
		}

		b = get( p, "ListShowReport" );
		if ( b != null ) {
			buttons.setReport(b);
		}

		// Both spellings of this key are read in turn, so if both are present the later
		// ListShowQuickSearch value wins.
		b = get( p, "ListShowQuicksearch" );
		if ( b != null ) {
			setShowQuicksearch(b);
		}

		b = get( p, "ListShowQuickSearch" );
		if ( b != null ) {
			setShowQuicksearch(b);
		}

		// Numeric settings are parsed with Value.toInt from the property's string value.
		if ( p.containsKey("ListScrollAmount") ) {
			setScrollAmount( Value.toInt((String)p.get("ListScrollAmount") ));
		}

		if ( p.containsKey("ListScrollIncrease") ) {
			setScrollIncrease( Value.toInt((String)p.get("ListScrollIncrease") ));
		}

		if ( p.containsKey("ListMaxDisplaySize") ) {
			setMaxDisplaySize( Value.toInt((String)p.get("ListMaxDisplaySize") ));
		}

		b = get( p, "ListShowTree" );
		if ( b != null ) {
			setShowTree(b);
		}

		b = get( p, "ListShowTypeInCaption" );
		if ( b != null ) {
			setShowTypeInCaption(b);
		}

		b = get( p, "ListShowCaption" );
		if ( b != null ) {
			setShowCaption(b);
		}

		b = get( p, "ListShowSum" );
		if ( b != null ) {
			setShowSum(b);
		}

		b = get( p, "ListSlimDisplay" );
		if ( b != null ) {
			setSlimDisplay(b);
		}

	} // of method reload


	@Override
	public Buttons getButtons() {
		return buttons;
	} // of method getButtons



	/**
	 * Looks up the DefaultListConfig component registered with the running server.
	 */
	public static ListConfig getInstance() {
		return Server.getServer().getComponentOfType(DefaultListConfig.class);
	}


} // of class
