/*
 * Common contract of timeline actions: a name reference, an icon string and a localized caption
 * for a given action string, and an area from a registry.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.locale.LocalizeableObject;

public interface TimelineAction {

    Gui5Ref getName();

    String getIcon( ActionString as );

    LocalizeableObject getCaption(
        Application a, ActionString as );

    Area getArea( Areas areas, ActionString as );

}
