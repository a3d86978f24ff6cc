/*
 * Binds a Document to one field name so the field can be read, written and queried through the
 * document's own methods, as FieldDiff does when it patches or compares fields.
 */
package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Iterator;
import java.util.Map;

/**
 * Adapter for a field that delegates to the Document that the field is
 * contained in.
 */
public class FieldAdapter {


    private Document document;
    private String name;


    public FieldAdapter(Document document, String name) {
        this.document = document;
        this.name = name;
    }


    public Document getDocument() {
        return document;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return document.getValue(name);
    }


    public void setValue(Value value) {
        document.setValue(name, value);
    }


    public Map<String, Value> getProperties() {
        return document.getProperties(name);
    }


    /**
     * Calls setProperty once per map entry, so nothing is removed here; keys must be Strings,
     * values must be Values, and the map must not be null.
     */
    public void setProperties(Map<String, Value> map) {
        Iterator i = map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            document.setProperty(name, (String)entry.getKey(),
                    (Value)entry.getValue());
        }
    }


    public boolean isKey() {
        return document.isKey(name);
    }

}
