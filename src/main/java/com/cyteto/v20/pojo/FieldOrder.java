package com.cyteto.v20.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specify the order in which fields are to be printed into JSON or XML.
 *
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface FieldOrder {

    /**
     * Position of the field in the output; fields print in order of this value.
     */
    int value();

}
