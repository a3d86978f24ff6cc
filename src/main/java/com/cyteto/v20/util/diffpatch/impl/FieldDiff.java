package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.diffpatch.Diff;

import java.util.Iterator;
import java.util.Map;

/**
 * Computes the difference between two fields.
 */
public class FieldDiff implements Diff {

    private DiffType diffType = null;


    private FieldAdapter field;
    private ValueDiff valueDiff;
    private PropertiesDiff propertiesDiff;



    /**
     * If both fields exist, changed value and properties are treated as changed
     * Diffs.
     *
     * If only the new field exists, DiffType is set to CHANGED; if only the old
     * field exists, DiffType is set to REMOVED.
     *
     * @param oldField Old field
     * @param newField New field
     */
    public FieldDiff(FieldAdapter oldField, FieldAdapter newField) {
        // Either adapter may be null, but not both. If both are null, field stays null and the
        // call to getName below throws.
        Value oldValue = (oldField == null ? null : oldField.getValue());
        Value newValue = (newField == null ? null : newField.getValue());

        Map<String, Value> oldProperties = (oldField == null ? null : oldField.getProperties());
        Map<String, Value> newProperties = (newField == null ? null : newField.getProperties());


        propertiesDiff = new PropertiesDiff(null, oldProperties, newProperties);


        // A field that exists only in the new document gets CHANGED, not ADDED. This makes store()
        // mark its value with SETVALUE so that the value is applied again later.
        if (oldField == null) {
            // New field to be added
            diffType = DiffType.CHANGED;
            field = newField;
        } else if (newField == null) {
            // Field was deleted
            diffType = DiffType.REMOVED;
            field = oldField;
        } else {
            // Both fields exists
            field = oldField;
        }

        valueDiff = new ValueDiff(field.getName(), oldValue, newValue);
    }




    /**
     * Use this constructor to supply definition fields to be applied.
     * The DiffPatch property of the field decides whether the field is removed
     * or its value is set.
     */
    public FieldDiff(FieldAdapter definitionField) {
        field = definitionField;

        Map properties = definitionField.getProperties();

        Value diffPatchProperty = (properties == null ? null : (Value)properties.get(DiffPatch.DIFF_PATCH_PROPERTY));
        // The marker comparison goes through StringUtils.equal with its flag arguments. A missing
        // property becomes the text "null" and so matches neither marker.
        if (StringUtils.equal(DiffPatch.REMOVE, "" + diffPatchProperty, true, true, false)) {
            // Removed
            diffType = DiffType.REMOVED;
        } else {
            valueDiff = new ValueDiff(definitionField.getName(),
                    definitionField.getValue());
            propertiesDiff = new PropertiesDiff(properties);

            // Unless SETVALUE is present, the stored value is replaced by an empty ValueDiff, so a
            // definition can change properties without overwriting the field's value.
            if (StringUtils.equal(DiffPatch.SETVALUE, "" + diffPatchProperty, true, true, false)) {
                // Everything is treated as changed
                diffType = DiffType.CHANGED;
            } else {
                // The value is only set if SETVALUE is given
                valueDiff = new ValueDiff(definitionField.getName());
            }
        }
    }




    @Override
    public DiffType getDiffType() {
        // This is computed and cached only when neither constructor set a type.
        if (diffType == null) {
            if (valueDiff.getDiffType() == DiffType.EQUAL &&
                    propertiesDiff.getDiffType() == DiffType.EQUAL) {
                diffType = DiffType.EQUAL;
            } else {
                diffType = DiffType.CHANGED;
            }
        }

        return diffType;
    }



    @Override
    public Object patch(Object obj) {
        FieldAdapter sourceField = (FieldAdapter)obj;

        // A removed field may come from a definition, where valueDiff and propertiesDiff stay
        // null. This branch and the describe and getDiffCount methods check REMOVED first to avoid
        // touching them.
        if (getDiffType() == DiffType.REMOVED) {
            // If field is in document, remove it, if not, nothing to do
            if (sourceField.getDocument().hasValue(field.getName())) {
                sourceField.getDocument().removeValue(field.getName());
            }
        } else if (getDiffType() != DiffType.EQUAL) {
            // The field is created first so that setValue and setProperties have a target. It
            // takes its type from this diff's own field.
            if (! sourceField.getDocument().hasValue(field.getName())) {
                // Field is not in document, create empty Value with same
                // Type...
                sourceField.getDocument().addValue(field.getName(),
                        new Value(field.getValue().getType()),
                        field.isKey());
            }

            if (valueDiff.getDiffType() != DiffType.EQUAL) {
                // The result of valueDiff.patch replaces the source field's value.
                Value value = (Value)valueDiff.patch(sourceField.getValue());

                sourceField.setValue(value);
            }

            if (propertiesDiff.getDiffType() != DiffType.EQUAL) {
                Map<String,Value> map = (Map<String,Value>)propertiesDiff
                        .patch(sourceField.getProperties());
                sourceField.setProperties(map);
            }
        }

        return sourceField;
    }




    @Override
    public String getKey() {
        return field.getName();
    }





    @Override
    public String describe(String indent) {
        String result = "";
        if (getDiffType() != DiffType.EQUAL) {
            result = indent + "Field " + field.getName() + ": ";
            if (getDiffType() == DiffType.REMOVED) {
                result += "REMOVED";
            } else {
                String valueDiffString = null;
                if (valueDiff.getDiffType() != DiffType.EQUAL) {
                    valueDiffString = valueDiff.describe(indent + "  ");
                }

                String propertiesDiffString = null;
                if (propertiesDiff.getDiffType() != DiffType.EQUAL) {
                    propertiesDiffString = propertiesDiff.describe(indent + "  ");
                }

                if (valueDiffString != null || propertiesDiffString != null) {
                    if (valueDiffString != null) {
                        result += "\n" + indent + "Value\n" + valueDiffString;
                    }
                    if (propertiesDiffString != null) {
                        result += "\n" + indent + "Properties\n" +
                                propertiesDiffString;
                    }
                }
            }
        }

        return result;
    }



    /**
     * Uses describe("") as string representation.
     *
     * @return String
     */
    @Override
    public String toString() {
        return describe("");
    }




    @Override
    public int getDiffCount() {
        // A removed field counts as one change, whatever its content was.
        if (getDiffType() == DiffType.REMOVED) {
            return 1;
        }
        return valueDiff.getDiffCount() +
            propertiesDiff.getDiffCount();
    }


    /**
     * Can be used to create a Document that can be stored in a file and applied
     * later.
     *
     * @param definition Document to add the field Diffs to
     */
    public void store(Document definition) {
        // The field has to exist in the definition before any property can be attached to it, and
        // this includes removal markers.
        if (! definition.hasValue(field.getName())) {
            // Field is not in definition document, add for later usage in
            // properties:
            definition.addValue(field.getName(),
                    new Value(field.getValue().getType()),
                    field.isKey());
        }

        if (getDiffType() == DiffType.REMOVED) {
            definition.setProperty(field.getName(),
                    DiffPatch.DIFF_PATCH_PROPERTY,
                    new Value(DiffPatch.REMOVE));
        } else if (getDiffType() != DiffType.EQUAL) {
            // A definition's value is applied only with the SETVALUE marker, so the marker must be
            // written whenever the value differs.
            if (getDiffType() != DiffType.ADDED &&
                    valueDiff.getDiffType() != DiffType.EQUAL) {
                // Mark the value to be set, since a stored value alone is not
                // applied when the definition is read back
                definition.setProperty(field.getName(),
                        DiffPatch.DIFF_PATCH_PROPERTY,
                        new Value(DiffPatch.SETVALUE));
            }

            // The value is always written, even when unchanged, so that the field keeps its type
            // in the definition.
            definition.setValue(field.getName(), valueDiff.store());

            if (propertiesDiff.getDiffType() != DiffType.EQUAL) {
                Map map = propertiesDiff.store();

                Iterator i = map.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();
                    definition.setProperty(field.getName(),
                            (String)entry.getKey(),
                            (Value)entry.getValue());
                }
            }
        }
    }


}
