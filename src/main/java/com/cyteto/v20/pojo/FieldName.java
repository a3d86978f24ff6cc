package com.cyteto.v20.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specify alternative names for the bean's field, when writing JSON or XML output.
 *
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface FieldName {

    /**
     * One or more alternative names used for this field in JSON or XML output.
     */
    String[] value();

}
