/*
 * Lists the searchable categories, with case-insensitive name lookup and a value list of all names
 * in declaration order.
 */
package com.cyteto.v20.search;

import com.cyteto.v20.document.ValueList;

public enum SearchableCategory {

    Database, Manual, FormsFields, Files;

    public static SearchableCategory parse( String name ) {

        for( SearchableCategory category : values() ) {
            // Comparison ignores case, so "formsfields" gives FormsFields; a null name fails on
            // toLowerCase.
            if( category.name().toLowerCase().equals( name.toLowerCase() ) ) {
                return category;
            }
        }

        // Unknown names raise an unchecked exception instead of returning null.
        throw new RuntimeException( "Invalid name for SearchableCategory " + name );
    }

    public static ValueList createValueList() {
        ValueList valueList = new ValueList();
        for (SearchableCategory category : values()) {
            valueList.add( category.name() );
        }
        return valueList;
    }

}
