/*
 * Answers default-view requests with the IntroView component looked up from the application; the
 * parameters document is never read.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;

public class BaseViewCreator
                implements DefaultViewCreator

{

    /**
     * Creates the default view for a user.
     */
    @Override
    public View createView ( Application application, Document parameters )
    {
        return application.getComponentOfType( IntroView.class );
    }

}
