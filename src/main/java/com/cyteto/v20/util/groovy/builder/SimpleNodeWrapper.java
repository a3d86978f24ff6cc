/*
 * Adapts a Groovy Node to the SimpleNode form, wrapping child nodes afresh on each getChildren
 * call and turning names, values and attributes into strings.
 */
package com.cyteto.v20.util.groovy.builder;

import groovy.util.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleNodeWrapper extends SimpleNode {


    private Node node;


    public SimpleNodeWrapper(Node node) {
        this.node = node;
    }


    public String getType() {
        return "" + node.name();
    }


    public String getValue() {
        Object value = node.value();
        // A List value yields null; anything else is stringified, so a null value becomes "null".
        return ((value instanceof List) ? null : ("" + value));
    }


    public int size() {

        // Counts every child, text included, so it can exceed getChildren().size(), which keeps
        // only Node children.
        return node.children().size();
    }


    public List<SimpleNode> getChildren() {

        List<SimpleNode> children = new ArrayList<>();
        List nodeChildren = node.children();
        for (Object child : nodeChildren) {
            if (child instanceof Node) {
                children.add(new SimpleNodeWrapper((Node) child));
            }
        }
        return children;
    }


    public Map<String, String> getAttributes() {

        Map<String, String> attributes = new HashMap<String, String>();
        Map nodeAttributes = node.attributes();
        for (Object key : nodeAttributes.keySet()) {
            // Keys and values are both stringified, so a null attribute value is stored as "null".
            attributes.put("" + key, "" + nodeAttributes.get(key));
        }
        return attributes;
    }

}
