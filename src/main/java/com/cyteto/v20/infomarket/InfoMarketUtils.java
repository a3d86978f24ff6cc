package com.cyteto.v20.infomarket;

import com.cyteto.v20.rest.RestUtils;

/**
 * A couple of utilities around the InfoMarket functionality.
 *
 *
 */
public class InfoMarketUtils {

    /**
     * Static flag, so the check runs at most once per class loader; ensureRestability() is
     * synchronized.
     */
    private static boolean restPropertiesChecked = false;

    public static synchronized void ensureRestability() {
        if (!restPropertiesChecked) {
            // Set before the call, so a failing call is not retried.
            restPropertiesChecked = true;
            RestUtils.ensureRestability(InfoMarket.APPLICATION_ID);
        }
    }

}
