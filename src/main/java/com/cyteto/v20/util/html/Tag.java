/*
 * Builds a tree of elements in memory: content holds text strings and child Tags in insertion
 * order, and toString renders the start tag, each item, then the end tag. Only the root, whose
 * parent is null, prints to its Html.
 */
package com.cyteto.v20.util.html;

import com.cyteto.v20.J;

import java.util.ArrayList;
import java.util.List;

public class Tag {


    private List<Object> content = new ArrayList<Object>();

    private String name;
    private String[] attributes;
    private Html html;
    private Tag parent;

    public Tag(Html html, Tag parent, String name) {
        this(html, parent, name, (String[]) null);
    }

    public Tag(Html html, Tag parent, String name,
               String... attributes) {

        this.html = html;
        this.parent = parent;
        this.name = name;
        this.attributes = attributes;
    }


    /**
     * Returns the new child, not this, so later calls nest inside it; a call with only a name
     * resolves to add(String text) instead.
     */
    public Tag add(String name, String... attributes) {

        Tag tag = new Tag(html, this, name, attributes);
        add(tag);
        return tag;
    }


    public Tag add(Tag tag) {

        content.add(tag);
        return this;
    }

    public String toString() {

        StringBuffer html = new StringBuffer();
        html.append(toStringStart());

        for (Object child : content) {
            html.append(child.toString());
        }

        html.append("</" + name + ">");

        return html.toString();
    }


    public String toStringStart() {

        StringBuffer html = new StringBuffer();
        html.append("<" + name);

        for (String attribute : J.iterable(attributes)) {

            // An attribute without '=' is written as a bare flag; otherwise the part J.afterFirst
            // returns is wrapped in double quotes.
            if (attribute.indexOf('=') == -1) {
                html.append(" " + attribute);
            } else {

                String attributeName = J.beforeFirst(attribute, "=");
                String attributeValue = J.afterFirst(attribute, "=");

                html.append(" " + attributeName + "=\"" + attributeValue + "\"");
            }
        }

        html.append(">");

        return html.toString();
    }


    public void end() {

        // Climbs to the root, so ending any descendant prints the whole tree once.
        if (parent != null) {
            parent.end();
        } else {

            this.html.print(toString());
        }
    }


    public Tag add(String text) {
        content.add(text);
        return this;
    }
}
