/*
 * Contract for intro tabs: build the tab's view and reload its content.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.gui.View;

public interface IntroTab
{
    View createView ();

    void reloadTab ();
}
