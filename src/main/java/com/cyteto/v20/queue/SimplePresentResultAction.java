/*
 * A present-result action built from a caption alone, whose result is removed from the queue after
 * presenting unless a subclass clears removeResult; link and unlink do nothing.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.locale.LocalizedString;

public class SimplePresentResultAction extends SimpleAction implements PresentResultAction {

	private static final long serialVersionUID = 1L;

	protected boolean removeResult = true;

	public SimplePresentResultAction( LocalizedString caption ) {
		super( null, null, caption, null, null );
	}

	public boolean getRemoveResult() {
		return removeResult;
	}

	public void unlink() {
	}

	public void link( Application application ) {
	}

}
