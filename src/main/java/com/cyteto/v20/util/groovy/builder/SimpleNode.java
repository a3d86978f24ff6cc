package com.cyteto.v20.util.groovy.builder;

import java.util.List;
import java.util.Map;

/**
 * A node of a built tree: a type, a text value or children, and attributes.
 */
public abstract class SimpleNode {

    public abstract String getType();

    /**
     * Null if the node holds children instead of a text.
     */
    public abstract String getValue();

    public abstract int size();

    public abstract List<SimpleNode> getChildren();

    public abstract Map<String, String> getAttributes();

    /**
     * Null if the node has no such attribute.
     */
    public String getAttribute( String name ) {
        return getAttributes().get( name );
    }

}
