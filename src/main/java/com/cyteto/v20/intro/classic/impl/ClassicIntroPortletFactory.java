/*
 * Portlet factory that returns a new ClassicIntroPortlet for every request, passing the
 * application it was built with together with the given portal view and portlet config. The
 * initial-setup flag is not used. One static PortletClass, created with the name "ClassicIntro",
 * "home" and this factory class, is shared by all instances and returned by getPortletClass.
 */
package com.cyteto.v20.intro.classic.impl;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;

/**
 * #PortletFactory. Creates {@link ClassicIntroPortlet}s.
*/
public class ClassicIntroPortletFactory implements PortletFactory {

	private static PortletClass portletClass = new PortletClass( "ClassicIntro", "home", ClassicIntroPortletFactory.class );
	
	private WebBasedApplication application;
	
	/**
	 * @param aApplication the Application
	 */
	public ClassicIntroPortletFactory( WebBasedApplication aApplication ) {
		application = aApplication;
	}
	
	/**
	 * @see com.cyteto.v20.intro.my.PortletFactory#createPortlet(PortalView, PortletConfig, boolean)
	 */
	@Override
	public Portlet createPortlet(PortalView aPortalView, PortletConfig aPortletConfig, boolean aIsInitialSetup) {
		// Each call yields a separate portlet with its own cached view.
		return new ClassicIntroPortlet( application, aPortalView, aPortletConfig );
	}
	
	/**
	 * Return the portlet class.
	 * @return the portlet class
	*/
	public static PortletClass getPortletClass() {
		return portletClass;
	}
	
}
