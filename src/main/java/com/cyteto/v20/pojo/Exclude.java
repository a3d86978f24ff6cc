package com.cyteto.v20.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Do not include in XML and JSON output, or marshall to HTML form.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface Exclude {

}
