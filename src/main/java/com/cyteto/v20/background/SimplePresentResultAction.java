/*
 * A result action defined by a caption only; by default it asks for its result to be removed after
 * presenting, and linking and unlinking do nothing.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.locale.LocalizedString;

public class SimplePresentResultAction extends SimpleAction implements PresentResultAction {

    /**
     * Subclasses may set this false to keep the result.
     */
    protected boolean removeResult = true;

    public SimplePresentResultAction( LocalizedString caption ) {
        super( null, null, caption, null, null );
    }


    @Override
    public boolean getRemoveResult() {
        return removeResult;
    }


    @Override
    public void unlink() {
    }


    @Override
    public void link( Application application ) {
    }

}
