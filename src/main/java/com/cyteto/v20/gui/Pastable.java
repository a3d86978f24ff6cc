package com.cyteto.v20.gui;

import com.cyteto.v20.document.ValueList;

/**
 * For components which support a standard paste functionality.
 */
public interface Pastable {


    /**
     * If the supplied value list is null, an empty list or has a single Null value,
     * the content is cleared.
     */
    void paste( ValueList collection );


}
