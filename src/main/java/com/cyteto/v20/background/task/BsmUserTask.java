package com.cyteto.v20.background.task;

/**
 * A task started by a user; its result is presented to that user by the action it returns.
 */
public abstract class BsmUserTask extends BsmTask<PresentResultAction> {

    private static final long serialVersionUID = 1L;

    /**
     * Icon of the task in the lists of background tasks; none by default.
     */
    public String getIcon() {
        return null;
    }

    /**
     * Drops what the task holds of the user's session before it is queued; nothing by default.
     */
    public void unlink() {
    }

}
