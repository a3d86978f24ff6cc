/*
 * Holds one document field as XStream-annotated strings, named by its position in the document. It
 * keeps the field name, the name of its ValueType mapped from the legacy type byte, and either a
 * single value or a list of collection entries.
 */
package com.cyteto.v20.datastore.migration;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "Field" )
public class XField {

    @XStreamAlias( "Name" )
    @XStreamAsAttribute
    protected String name;

    @XStreamAlias( "Type" )
    @XStreamAsAttribute
    protected String type;

    @XStreamAlias( "Value" )
    protected String value;

    @XStreamAlias( "Values" )
    protected List<String> values;


    public XField ( Document document, int i ) {

        name = document.getName(i);

        ValueType valueType = ValueType.forLegacy(document.getType(i));
        type = valueType.name();

        Value valueObject = document.getValue(i);

        // Only one of value and values is ever set: collections fill values, and every other type
        // fills value. Null entries and null values become empty strings.
        if ( valueType == ValueType.COLLECTION ) {

            values = new ArrayList<>();

            for ( Value entry : valueObject.collectionValue() ) {
                values.add(J.isNull(entry) ? "" : entry.stringValue());
            }

        } else {

            value = J.isNull(valueObject) ? "" : valueObject.stringValue();

        }

    }

}
