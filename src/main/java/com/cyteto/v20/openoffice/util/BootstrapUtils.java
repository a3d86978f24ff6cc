/*
 * Starts a UNO office process and returns its component context through the library's
 * Bootstrap.bootstrap call, which both overloads end in.
 */
package com.cyteto.v20.openoffice.util;

import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.net.MalformedURLException;

public class BootstrapUtils {

    public enum BootstrapStatus {
        OK,
        BASE_DIR_NOT_FOUND,
        EXE_NOT_FOUND,
        NATIVE_LIBRARIES_NOT_FOUND,
        UNKNOWN_PROBLEM_CHECK_LOG
    }

    public static final XComponentContext bootstrap( File ooBaseDir )
            throws BootstrapException, MalformedURLException {

        // The directory argument plays no part, so the result is the same as the no-argument
        // overload.
        return bootstrap();
    }

    public static final XComponentContext bootstrap()
            throws BootstrapException, MalformedURLException {
        return Bootstrap.bootstrap();
    }

}
