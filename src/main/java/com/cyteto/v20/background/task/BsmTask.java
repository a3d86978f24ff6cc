package com.cyteto.v20.background.task;

import com.cyteto.v20.locale.LocalizeableObject;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A task that may run in a background thread.
 */
public abstract class BsmTask<T> implements Callable<T>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Caption of the task, as shown to the user.
     */
    public abstract LocalizeableObject describe();

}
