package com.cyteto.v20.problems;

/**
 * Helpers for problem paths.
 */
public class ProblemUtils {

    /**
     * Joins the parts with dots, e.g. ("bsm.templates", "Default", "Task") gives
     * "bsm.templates.Default.Task".
     */
    public static String makePath( String... parts ) {
        return String.join( ProblemRegistry.SEPARATOR, parts );
    }

}
