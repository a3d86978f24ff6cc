package com.cyteto.v20.pojo;

import java.io.Writer;

/**
 * Implemented by objects that can write themselves as HTML.
 */
public interface CanCreateHTML {


    /**
     * Append this POJO's HTML representation to an appendable.
     * 
     * @param appendable to  which text may be appended
     * 
     */
    void createHtml( Writer appendable );


}
