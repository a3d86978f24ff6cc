/*
 * Runtime-retained marker annotation with no members, allowed only on types.
 */
package com.cyteto.v20.document.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistentObject {

	
}
