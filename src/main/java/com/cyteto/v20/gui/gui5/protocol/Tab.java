/*
 * Holds one tab of a view as an insertion-ordered map from field set name to FieldSet, with its
 * caption, height and list fields kept in annotated fields.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tab extends LinkedHashMap<String, FieldSet> {

    private static final long serialVersionUID = 1L;
    
    
    @FieldName("_caption" )
    private String caption;
    
    @FieldName("_height")
    private Integer height;
    
    @FieldName("_list")
    private List<Field> list;

    
    public Tab( String caption ) {
        // A null or empty caption leaves the field null, so the tab has no caption rather than an
        // empty one.
        if ( caption != null && caption.length() > 0 ) {
            this.caption = caption;
        }
    }
    
    
    public void addFieldSet( String name, FieldSet fieldSet ) {
        put( name, fieldSet );
    }
    
    
    public FieldSet addFieldSet( String name ) {
        FieldSet fieldSet = new FieldSet();
        addFieldSet( name, fieldSet );
        return fieldSet;
    }

    
    public void addList( Field listField ) {
        // The list fields stay null until the first one is added.
        if ( list == null ) {
            list = new ArrayList<Field>();
        }
        list.add( listField );
    }
    
    
    public String getCaption() {
        return caption;
    }
    
    
    public void setCaption( String caption ) {
        this.caption = caption;
    }
    
    
    public Integer getHeight() {
        return height;
    }
    
    
    public void setHeight( Integer height ) {
        this.height = height;
    }


    /**
     * Removes all empty field sets from this tab.
     */
    public void removeEmptyFieldSets() {
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        List<String> remove = new ArrayList<String>();
        for ( Map.Entry<String, FieldSet> entry : entrySet() ) {
            if ( entry.getValue().isEmpty() ) {
                remove.add( entry.getKey() );
            }
        }
        for ( String name : remove ) {
            remove( name );
        }
    }


}
