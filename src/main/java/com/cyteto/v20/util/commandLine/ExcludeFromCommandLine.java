package com.cyteto.v20.util.commandLine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see CommandLineUtils
 *
 */

@Target ( ElementType.FIELD)
@Retention ( RetentionPolicy.RUNTIME )
public @interface ExcludeFromCommandLine {

}
