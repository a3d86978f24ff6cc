/*
 * Runtime-retained annotation for methods. Its defaults leave name empty, type -1, entryType
 * String, readonly false, and conversion through DefaultValueAdapter.
 */
package com.cyteto.v20.document.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistentField {

	
	public String name () default ""; 		
	public byte type () default -1;
	public Class<? extends Object> entryType () default String.class;
	public boolean readonly() default false;
	public Class<? extends ValueAdapter> valueAdapter() default DefaultValueAdapter.class;
	
}
