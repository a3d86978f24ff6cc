/*
 * Menu entry for one chart action: its primary action queries the charts of that action, and a
 * secondary action that creates a new chart preset to it is added only when creatable is true.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;

public class ChartMenuEntry extends SimpleMenuEntry {

    public ChartMenuEntry( MenuEntry parent, Application application, DocumentTemplate chartTemplate, String chartAction, boolean creatable) {

        super( parent, application, new ChartAction( chartTemplate, chartAction));
        if( creatable)
            setSecondaryAction( new CreateChartAction( chartTemplate, chartAction));
    }

    /**
     * Always visible and enabled; AreaChartsMenu.load does the filtering before the entry is
     * built.
     */
    @Override
    public boolean getVisible() {
        return true;
    }

    @Override
    public boolean getEnabled() {
        return true;
    }
    
    @Override
    public boolean hasAction() {
        return true;
    }
    
}
