package com.cyteto.v20.datastore.util;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

public class UnicodeColumns {


    /**
     * Uses the field's Unicode setting if present, else the datastore's.
     * @param datastore Optional datastore.
     * @param template
     * @param fieldName
     * @return If the contents of the specified field should be stored in a Unicode field.
     */
    public static boolean isUnicode( Datastore datastore, DocumentTemplate template, String fieldName ) {
        DocumentField field = template.getField( fieldName );
        Boolean fieldUnicode = field != null ? field.getUnicode() : null;
        if( fieldUnicode != null ) {
            return fieldUnicode.booleanValue();
        }
        return isDatastoreUnicode( datastore );
    }


    /**
     * Uses the field's Unicode setting if present, else the datastore's.
     * @param datastoreUnicode If the datastore is of Unicode type.
     * @param template
     * @param fieldName
     * @return If the contents of the specified field should be stored in a Unicode field.
     */
    public static boolean isUnicode( boolean datastoreUnicode, DocumentTemplate template, String fieldName ) {
        DocumentField field = template.getField( fieldName );
        return isUnicode( datastoreUnicode, field );
    }


    /**
     * Uses the field's Unicode setting if present, else the datastore's.
     * @param datastoreUnicode If the datastore is of Unicode type.
     * @param field Optional field.
     * @return If the contents of the specified field should be stored in a Unicode field.
     */
    public static boolean isUnicode( boolean datastoreUnicode, DocumentField field ) {
        if( field == null ) {
            return datastoreUnicode;
        }
        Boolean fieldUnicode = field.getUnicode();
        if( fieldUnicode != null ) {
            return fieldUnicode.booleanValue();
        }
        return datastoreUnicode;
    }


    /**
     * If the specified {@link Datastore} is not of type {@link SQLDatastore}, <code>true</code> is always returned.
     * Otherwise, just returns {@link Datastore#getUnicode()}.
     * @param datastore The {@link Datastore}.
     * @return If the datastore is of Unicode type.
     */
    public static boolean isDatastoreUnicode( Datastore datastore ) {
        if( datastore instanceof SQLDatastore ) {
            return datastore.getUnicode();
        }
        return true;
    }


}
