package com.cyteto.v20.ajax.extjs.api;

import com.cyteto.v20.BSM;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Class representing Ext.Object of ExtJS API
 * 
 */
public class ExtObject implements ExtValue {

    Map<String, ExtValue> fields = new HashMap<String, ExtValue>( );

    /**
     * Sets a field or overrites an existing one
     * @param name the name
     * @param value the new value
     */
    public void set( String name, ExtValue value ) {
        fields.put( name, value );
    }

    /**
     * Sets a field or overrites an existing one. Intended for usage with string valued fields
     * @param name the name
     * @param value the new value
     */
    public void set(String name, String value) {
        set( name, new ExtScalar( value ) );
        
    }

    /**
     * Sets an integer valued field
     * @param name the field
     * @param value the value
     */
    public void set(String name, int value) {
        set( name, new ExtScalar( value ) );        
    }

    /**
     * Sets an boolean valued field
     * @param name the field
     * @param value the value
     */
    public void set(String name, boolean value) {
        set( name, new ExtScalar( value ) );
    }

    /**
     * Get the value a field
     * @param name the field
     * @return the value or null
     */
    public ExtValue get(String name) {
        return fields.get( name );
    }
    
    
    /**
     * Add an item into an array field. If the array field doesn't exist, an array is created
     * @param name the array field's name
     * @param item the new item
     */
    public void add( String name, ExtValue item ) {
        ExtArray array = (ExtArray) get( name ); 
        if( array == null ) {
            array = new ExtArray();
            set( name, array );
        }
            
        array.add( item );
    }

    
    /**
     * @param name the array's name
     * @return the number of items in the array
     */
    public int count( String name ) {
        if( has( name  ) ) {
            ExtValue value = fields.get( name );
            if( value instanceof ExtArray ) {
                ExtArray array = (ExtArray)value;
                return array.size();
            }
        }
        
        return 0;
    }
    
    
    /**
     * Gets the string value of a scalar field.
     * @param name the field
     * @return the string value or null
     */
    public String getString(String name) {
        if( has( name ) ) {
            return (String) ( (ExtScalar)fields.get( name ) ).getValue();
        } 
        return null;
    }    

    /**
     * @param name the field's name
     * @return true if the field exists
     */
    public boolean has(String name) {
        return fields.containsKey( name );
    }


    /**
     * Creates the JSON representation
     * @return the JSONObject
     */
    @Override
    public JSONObject createJson() {
        JSONObject json = new JSONObject();

        Iterator<Entry<String, ExtValue>> iter = fields.entrySet().iterator();
        while( iter.hasNext() ) {
            Entry<String, ExtValue> next = iter.next();
            String name = next.getKey();
            ExtValue value = next.getValue();
            try {
                json.put( name , value.createJson( ) );
            } catch( JSONException ex ) {
                BSM.fatal( ex, "Error setting field '" + name + "' with value '" + value + "' in json." );
            }
        }

        return json;
    }

    @Override
    public String toString() {
        return createJson().toString( );
    }



}
