package com.cyteto.v20.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * When a value to a field, which is transmitted in json, is <i>null</i>,
 * then this field will be omitted when generating json, but set
 * in json, if annotated with {@link SubmitNulls}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SubmitNulls {

}
