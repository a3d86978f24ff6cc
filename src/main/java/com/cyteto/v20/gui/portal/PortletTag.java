/*
 * Builds a ViewTag for a portlet's view, taking the redisplay cache, visual config, report
 * manager, archive manager container and template manager from the application; both boolean flags
 * are passed as false.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.gui.RedisplayCache;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.report.ReportManager;

public class PortletTag extends ViewTag {

    public PortletTag( Portlet portlet, ServletApplication application ) {
        super( application, portlet.getView(), false,
                RedisplayCache.getInstance( application ),
                VisualConfig.getInstance( application ),
                ReportManager.getInstance( application ),
                ArchiveManagerContainer.getInstance( application ),
                TemplateManager.getInstance( application ), false );
    }

}
