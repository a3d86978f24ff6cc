package com.cyteto.v20.document.diff;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * For each field in a Document, we create a copy of the value of the
 * field (but not of the properties), and maintain a reference to these copies.
 */
public class DocumentSnapshot implements Iterable<String> {

    private Map<String, Value> values = new HashMap();

    public DocumentSnapshot(Document document) {

        // For every field we store an associated value.
        for (String name : document.names()) {
            Value value = document.get(name);

            put(name, value);
        }

    }

    public DocumentSnapshot(Map<String,Value> values) {

        // For every field we store an associated value.
        for (String name : values.keySet()) {
            Value value = values.get(name);

            put(name, value);
        }

    }

    private void put(String name, Value value) {
        values.put(name, new Value(value));
    }

    void remove(String name) {
        values.remove(name);
    }

    /**
     * Returns names of the given snapshot whose value differs from this one, including names this
     * snapshot lacks; names only in this snapshot are not reported. A null argument yields an
     * empty list.
     */
    public Collection<String> getChangedFields(DocumentSnapshot snapshot) {

        List<String> changed = new ArrayList();

        if (snapshot != null) {
            for (String name : snapshot) {
                Value value = get(name);

                Value other = snapshot.get(name);

                if (!J.equal(value, other)) {
                    changed.add(name);
                }
            }
        }

        return changed;
    }

    public Value get(String name) {
        return values.get(name);
    }

    public Iterator<String> iterator() {
        return values.keySet().iterator();
    }

    public String toString() {
        StringList toString = new StringList("\n");

        for (Map.Entry<String, Value> entry: values.entrySet()) {
            toString.add(entry.getKey() + "=" + entry.getValue());
        }

        return toString.toString();
    }

}
