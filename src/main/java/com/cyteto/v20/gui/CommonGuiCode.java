/*
 * Picks the list configuration for a field component, preferring what the component already
 * carries and otherwise building a template-based config from the document's field and fallback
 * buttons.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.view.FieldComponent;

public class CommonGuiCode {

    public static ListConfig getListConfig(Document document, FieldComponent c, String fieldName) {

        // buttons and list config of the component win, template based ones are the fallback

        Buttons buttons = c.getButtons();
        // Fallback buttons come from the named field's template via noApp, and only feed the
        // template-based config built below.
        if (buttons == null) buttons = new TemplateBasedButtons(document.getField(fieldName)).noApp();
        ListConfig config = c.getListConfig();
        if (config == null)
            config = new TemplateBasedListConfig(document,
                    fieldName, buttons);
        return config;
    }

}
