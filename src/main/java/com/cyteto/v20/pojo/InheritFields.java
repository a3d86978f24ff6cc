package com.cyteto.v20.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation on POJO classes, if you want the classes superclass(es)
 * JSON and XML fields to be included in any serialisation or deserialisation.
 * <p/>
 * By default, superclass fields are not included.
 *
 * <h2>Example</h2>
 * <p>
 * The following example includes fields {@code x} and {@code y} only.
 * </p>
 * <pre>
 * class Superclass {
 *     public String x;
 * }
 *
 * &#064;InheritFields
 * class FieldsFromSuperclass extends Superclass {
 *     public String y;
 * }
 * </pre>
 *
 */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface InheritFields {
}
