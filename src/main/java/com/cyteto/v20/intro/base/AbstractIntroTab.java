/*
 * Base for intro tab views: a View built from the application and a Gui5Ref that also keeps the
 * owning IntroView for subclasses to use.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public abstract class AbstractIntroTab
                extends View
                implements IntroTab

{

    protected IntroView introView;

    public AbstractIntroTab ( Application application, IntroView introView, Gui5Ref ref )
    {
        super( application, ref );
        this.introView = introView;
    }

}
