/*
 * Wraps a portal portlet whose content comes from a BeanShell script: the constructor stores the
 * script path and title, then immediately calls reloadPortlet, which resolves the path with
 * Fullname.fullname and runs the file as a class with this portlet passed in through
 * ContextParameters.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.ViewBasedPortlet;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;

public class ScriptedPortlet extends ViewBasedPortlet
{


    private String script;
    private String title;


    public ScriptedPortlet( Application application, PortalView portalView, PortletConfig portletConfig,
                            String script, String title )
    {

        super( application, portalView, portletConfig );
        // The script must be assigned before reloadPortlet runs, since that method reads it.
        this.script = script;
        this.title = title;
        reloadPortlet();

    }


    public String getExtraConfig()
    {
        return null;
    }


    public String getTitle()
    {
        return title;
    }


    public void reloadPortlet()
    {

        try {
            BshUtils.runAsClass( new File( Fullname.fullname( script )), new ContextParameters( this ));
        } catch( Throwable ex ) {
            BsmLogger.logger.fatal( "Error creating scripted portlet " + script, ex );
        }

    }


}
