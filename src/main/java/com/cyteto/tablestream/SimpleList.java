package com.cyteto.tablestream;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The strings of a list cell.
 */
public class SimpleList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;


    public SimpleList( Collection<String> strings ) {
        super( strings );
    }

}
