/*
 * Turns a document Value into an XML-friendly form and back. It keeps the type code together with
 * either a string form or, for collections, a nested list of BrdValues. toValue rebuilds a Value
 * from whatever the constructor stored.
 */
package com.cyteto.v20.report.brd;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "Value" )
public class BrdValue
{

    @XStreamAlias( "T" )
    private byte type;

    @XStreamAlias( "V" )
    private String valueObject;

    @XStreamAlias( "L" )
    private List<BrdValue> listObject;

    @XStreamAlias( "C" )
    private String caption;


    public BrdValue( Value value, String caption )
    {

        // The type is stored even for a null value, so a typed null survives the round trip. A
        // null value stores neither the string, the list nor the caption.
        this.type = value.getType();
        if ( !value.isNull() )
        {
            // list value
            if ( type == Value.COLLECTION )
            {
                this.caption = caption;
                listObject = new ArrayList<BrdValue>();
                for ( Value v : value.collectionValue() )
                {
                    // Collection elements are stored without a caption of their own.
                    listObject.add( new BrdValue( v, null ) );
                }
            }
            else
            {
                valueObject = value.stringValue();
                this.caption = caption;
            }
        }
    }


    public Value toValue()
    {
        // Both fields stay null only when the source value was null, so the result is an empty
        // Value of the stored type.
        if ( valueObject == null && listObject == null )
        {
            return new Value( type );
        }

        // list value
        if ( type == Value.COLLECTION )
        {
            ValueList list = new ValueList();

            for ( BrdValue v : listObject )
            {
                list.add( v.toValue() );
            }

            return new Value( list );
        }
        else
        {
            // Scalars are rebuilt from the stored string form and type code.
            return new Value( valueObject, type );
        }
    }


    public String getCaption()
    {
        return caption;
    }

}
