/*
 * Describes a multi-field sort order and compares Value objects by it. fields keeps sort fields in
 * the order they were added, and sortings maps each field to ascending (true) or descending
 * (false); the private add, set and remove helpers keep the two in step. compare places null or
 * empty values first or last according to nullsFirst. It orders document links either by caption
 * or by the linked documents' sort-field values in turn, and hands other values to
 * Value.compareTo. getComparator wraps compare in a serializable Comparator bound to an
 * application.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.gui.cgi.ServletApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sorting implements Serializable {

    private static final long serialVersionUID = 1L;

    
    public static final byte UNSORTED = 0;
    public static final byte ASCENDING = 1;
    public static final byte DESCENDING = 2;
    
    /**
     * Passed to Value.compareTo when field values of linked documents are compared.
     */
    protected boolean caseSensitive;
    /**
     * When true, document links are ordered by their application captions instead of by the linked
     * documents' sort fields.
     */
    private boolean descriptive;
    private boolean nullsFirst = true;

    /**
     * Sort priority order; the index into this list is what getFieldName and isAscending take.
     */
    private List<String> fields = new ArrayList<String>();
    /**
     * Direction per field; a field absent from this map is unsorted.
     */
    private Map<String, Boolean> sortings = new HashMap<String, Boolean>();

    
    public Sorting(Application application, boolean caseSensitive, boolean descriptive) {
        this(caseSensitive, descriptive);
    }

    public Sorting(Application application)  {
        this();
    }
    
    public Sorting(boolean caseSensitive, boolean descriptive) {
        this.caseSensitive = caseSensitive;
        this.descriptive = descriptive;
    }

    public Sorting() {
        this(true, false);
    }

    /**
     * The copy gets its own list and map, so adding, removing or renaming sort fields on it leaves
     * the original unchanged.
     */
    public Sorting(Sorting original) {
        this.caseSensitive = original.caseSensitive;
        this.descriptive = original.descriptive;
        this.nullsFirst = original.nullsFirst;
        this.fields.addAll(original.fields);
        this.sortings.putAll(original.sortings);
    }

    /**
     * @param caseSensitive
     *            wenn <code>true</code>, werden die Vergleiche
     *            Case-Sensitiv durchgeführt.
     */
    public Sorting(Application application, boolean caseSensitive) {
        this(application, caseSensitive, false);
    }


    /**
     * The shared flag becomes true if any single order entry is case sensitive, since one flag
     * applies to all sort fields.
     */
    public Sorting(DocumentOrder order, Application application) {
        this(application, false, false);
        caseSensitive = false;
        for (int i = 0; i < order.size(); i++) {
            sort(order.getField(i), order.getAcending(i));
            if (order.getCaseSensitive(i))
                caseSensitive = true;
        }
    }

    /**
     * @param name
     *            das Sortierfeld.
     * @param ascending
     *            wenn <code>true</code>, so wird nach dem Feld name
     *            aufsteigend sortiert.
     */
    public void sort(String name, boolean ascending) {
        sort(name, ascending ? ASCENDING : DESCENDING);
    }

    /**
     * UNSORTED removes the field; every mode other than ASCENDING, not only DESCENDING, is stored
     * as descending.
     */
    public void sort(String name, byte mode) {
        if (mode == UNSORTED) {
            removeValue(name);
        } else {
            setValue(name, mode == ASCENDING);
        }
    }


    /**
     * Re-sorting an existing field changes only its direction and keeps its priority position; a
     * new field is appended with the lowest priority.
     */
    private void setValue(String name, boolean ascending) {
        if (hasValue(name)) {
            sortings.put(name, ascending);
        } else {
            addValue(name, ascending);
        }
    }
    
    /**
     * Removes the field from both structures so that fields and sortings stay in step.
     */
    private void removeValue(String name) {
        fields.remove(name);
        sortings.remove(name);
    }
    
    private boolean hasValue(String name) {
        return sortings.containsKey(name);
    }
    
    private void addValue(String name, boolean ascending) {
        fields.add(name);
        sortings.put(name, ascending);
    }
    
    
    public boolean isSorted(String name) {
        return getSortMode(name) != UNSORTED;
    }

    /**
     * Example: after sort("a", false), getSortMode("a") returns DESCENDING and getSortMode("b")
     * returns UNSORTED.
     */
    public byte getSortMode(String name) {
        Boolean ascending = sortings.get(name);
        if (ascending != null) {
            return ascending.booleanValue() ? ASCENDING : DESCENDING;
        } else {
            return UNSORTED;
        }
    }

    public String getFieldName(int index) {
        return fields.get(index);
    }

    /**
     * An index outside 0..size()-1 throws IndexOutOfBoundsException from the list lookup.
     */
    public boolean isAscending(int index) {
        return getSortMode(getFieldName(index)) == ASCENDING;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isNullsFirst() {
        return nullsFirst;
    }

    public void setNullsFirst(boolean nullsFirst) {
        this.nullsFirst = nullsFirst;
    }

    /**
     * Vergleicht zwei Instanzen von Sorting.
     * 
     * @param otherSorting
     *            die zu vergleichende Sorting.
     * @return <code>true</code>, falls otherSorting genau die selbe Sortierung
     *         beschreibt. Die Reihenfolge der Sortierfelder muss dabei
     *         identisch sein, ebenso die Richtung.
     */
    public boolean equals(Sorting otherSorting) {

        // Compares field names and directions position by position; caseSensitive, descriptive and
        // nullsFirst are not compared.
        if (this.fields.size() != otherSorting.fields.size())
            return false;

        for (int i = 0; i < fields.size(); i++) {

            String field = this.fields.get(i);
            String otherField = otherSorting.fields.get(i);
            if (!field.equals(otherField)) {
                return false;
            }

            boolean ascending = this.isAscending(i);
            boolean otherAscending = otherSorting.isAscending(i);

            if (ascending != otherAscending) {
                return false;
            }
        }

        return true;
    }


    public boolean equals(Object object) {
        // Passing null or an object that is not a Sorting returns false.
        return object instanceof Sorting && equals((Sorting) object);
    }

    /**
     * Only pairs of document links use the sort fields. Any other pair of non-empty values is
     * compared directly with Value.compareTo, ignoring the fields and their directions.
     */
    public int compare(Application application, Value value1, Value value2) {
        int result;

        // A null or empty value1 sorts before or after anything else depending on nullsFirst, with
        // no regard to direction. A null or empty value2 sorts the opposite way.
        if (value1 == null || value1.isNull()) {
            if (value2 == null || value2.isNull()) {
                result = 0;
            } else {
                // Example: with nullsFirst true, compare(empty, 5) gives -1 and compare(5, empty)
                // gives +1 whether sorting ascends or descends.
                result = nullsFirst ? -1 : +1;
            }
        }

        else if (value2 == null || value2.isNull()) {
            result = nullsFirst ? +1 : -1;
        }

        else if (value1.getType() == Value.DOCUMENT_LINK && value2.getType() == Value.DOCUMENT_LINK) {

            if (descriptive) {
                DocumentLink link1 = value1.documentLinkValue();
                DocumentLink link2 = value2.documentLinkValue();

                // Captions are compared with String.compareTo, so this ordering is case sensitive
                // whatever caseSensitive says.
                String caption1 = application.getCaption(link1);
                String caption2 = application.getCaption(link2);

                result = caption1.compareTo(caption2);

            } else {

                Document document1 = getDocument(application, value1);
                Document document2 = getDocument(application, value2);

                result = 0;

                // Sort fields are compared in priority order, and the loop stops at the first
                // field that gives a non-zero result.
                for (int i = 0; i < fields.size() && result == 0; i++) {
                    String sortField = getFieldName(i);
                    boolean ascending = isAscending(i);

                    Value v1;
                    Value v2;

                    // A link whose document cannot be obtained decides the result at once using
                    // the current field's direction: the missing document sorts first when
                    // ascending and last when descending.
                    if (document1 == null && document2 == null) {
                        return 0;
                    }

                    else if (document1 == null) {
                        return ascending ? -1 : +1;
                    }

                    else if (document2 == null) {
                        return ascending ? +1 : -1;
                    }

                    else {
                        v1 = document1.getValue(sortField);
                        v2 = document2.getValue(sortField);

                        // Within linked documents, empty values follow nullsFirst relative to the
                        // field's direction: with nullsFirst true, an empty value comes first when
                        // ascending and last when descending.
                        if ((v1 == null || v1.isNull()) && (v2 == null || v2.isNull())) {
                            result = 0;
                        } else if (v1 == null || v1.isNull()) {
                            if (ascending) {
                                result = nullsFirst ? -1 : +1;
                            } else {
                                result = nullsFirst ? +1 : -1;
                            }
                        } else if (v2 == null || v2.isNull()) {
                            if (ascending) {
                                result = nullsFirst ? +1 : -1;
                            } else {
                                result = nullsFirst ? -1 : +1;
                            }
                        } else {
                            // compare mode 2 is "less than", 4 is "greater than"
                            if (ascending) {
                                // Values that pass neither test leave result at 0, so the next
                                // sort field decides.
                                if (v1.compareTo(Value.LESS, v2, isCaseSensitive())) {
                                    result = -1;
                                } else if (v1.compareTo(Value.GREATER, v2, isCaseSensitive())) {
                                    result = +1;
                                }
                            } else {
                                if (v1.compareTo(Value.GREATER, v2, isCaseSensitive())) {
                                    result = -1;
                                } else if (v1.compareTo(Value.LESS, v2, isCaseSensitive())) {
                                    result = +1;
                                }
                            }
                        }
                    }
                }
            }

        } else {
            result = value1.compareTo(value2);
        }

        return result;
    }

    /**
     * Uses the document already held by the link, otherwise loads it with the link's access
     * control switched off and restores the previous setting in finally; a failed load yields
     * null.
     */
    private Document getDocument(Application application, Value value) {

        Document result = null;

        DocumentLink link = value.documentLinkValue();

        if (link.checkDocument() != null) {
            result = link.checkDocument();
        } else {
            boolean accessControl = link.getAccessControl();
            link.setAccessControl(false);

            try {
                result = application.getDocument(link);
            } catch (Exception ex) {
                // document kann nicht beschafft werden!
            } finally {
                link.setAccessControl(accessControl);
            }

            // Writes the link back into the value after the load attempt, also when loading
            // failed.
            value.setValue(link);
        }

        return result;

    }

    public boolean isDescriptive() {
        return descriptive;
    }

    public void setDescriptive(boolean descriptive) {
        this.descriptive = descriptive;
    }

    /**
     * A type name is the part before the first dot of a qualified field name; unqualified names
     * add nothing. Example: fields "Order.date" and "total" give {"Order"}.
     */
    public Set<String> getAllDocumentTypes() {
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < fields.size(); i++) {
            String field = getFieldName(i);
            if (field.indexOf('.') != -1) {
                result.add(field.substring(0, field.indexOf('.')));
            }
        }
        return result;
    }

    /**
     * Only fields whose part before the first dot equals originalType are renamed, and the rest
     * after that dot is kept. Example: "Order.customer.name" with newType "Invoice" becomes
     * "Invoice.customer.name".
     */
    public void replaceDocumentType(String originalType, String newType) {
        Map<String, String> changes = new HashMap<String, String>();
        for (int i = 0; i < fields.size(); i++) {
            String oldName = getFieldName(i);
            if (oldName.indexOf('.') != -1) {
                String documentType = oldName.substring(0, oldName.indexOf('.'));
                String fieldName = oldName.substring(oldName.indexOf('.') + 1);

                if (documentType.equals(originalType)) {
                    String newName = newType + '.' + fieldName;
                    changes.put(oldName, newName);
                }
            }
        }

        // Both structures are rebuilt in the original order, so priority and direction carry over
        // to the renamed fields.
        if (changes.size() > 0) {
            Map<String, Boolean> newSortings = new HashMap<String, Boolean>();
            List<String> newFields = new ArrayList<String>();
            for (String field : fields) {
                String name = field;
                Boolean ascending = sortings.get(field);
                if (changes.containsKey(name)) {
                    name = changes.get(name);
                }
                newFields.add(name);
                newSortings.put(name, ascending);
            }
            sortings = newSortings;
            fields = newFields;
        }
    }

    /**
     * Counts entries in the direction map, which matches the field list as long as both change
     * only through the helpers.
     */
    public int size() {
        return sortings.size();
    }

    public void link(Datastore datastore) {
    }

    
    public void unlink() {
    }

    
    public void setApplication(Application application) {
    }
    

    
    /**
     * The comparator calls back into this Sorting, so later changes to the sort fields also affect
     * comparators already handed out.
     */
    public Comparator<Value> getComparator(Application application) {
        return new SortingComparator(this, application);
    }

    
    class SortingComparator implements Comparator<Value>, Serializable {

        private static final long serialVersionUID = 1L;

        private Sorting sorting;
        private Application application;
        
        public SortingComparator(Sorting sorting, Application application) {
            this.sorting = sorting;
            this.application = application;
        }

        @Override
        public int compare(Value o1, Value o2) {
            return sorting.compare(application, o1, o2);
        }

        /**
         * A ServletApplication is replaced by a UserApplication for the same user; any other
         * application, or null, is kept as it is.
         */
        public void makeSessionIndependent() {
            if (application != null && application instanceof ServletApplication) {
                application = new UserApplication(application.getUser());        
            }
        }
        
    }

    
    public void makeSessionIndependent() {
    }
    
}
