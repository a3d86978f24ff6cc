/*
 * A holder with public fields for a user parameter's name, field and value; isNull looks only at
 * value, through J.isNull.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.util.lang.Nullable;

/**
 * User parameter
 */
public class UserParameter
implements Nullable {


    /**
     * Name
     */
    public String name;


    /**
     * Field name
     */
    public String field;


    /**
     * Value
     */
    public String value;



    @Override
    public boolean isNull(){
        return J.isNull( value );
    }



}
