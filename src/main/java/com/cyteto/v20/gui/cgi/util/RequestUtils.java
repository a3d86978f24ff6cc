package com.cyteto.v20.gui.cgi.util;

import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestUtils {

    /**
     * Returns a Map with all the parameters for a specified controller.
     * All non-controller related parameters will be ignored and the controller
     * name will be stipped from the parameter names before the put them into
     * the result Map.
     *
     * @param request The reqeust containing the parameters for a controller.
     * @param client The controller to be searched for.
     * @return Map containing all parameters for the passed controller.
     */
    @SuppressWarnings("unchecked")
    public static Map getParametersForController(Request request, InteractiveTag client) {
        // Names look like three characters, the client id, a dot, then the parameter, so the id
        // starts at offset 3. A name with fewer than 3 characters before the dot is skipped.
        Map result;
        String id, name, value;
        int len;
        char xy;

        result = new HashMap();

        Iterator i = request.getParameterNames().iterator();
        while( i.hasNext() ) {

            name = (String) i.next();

            // Names without a dot after the three-character prefix are never for a controller.
            if( name.indexOf( "." ) >= 3 ) {

                id = name.substring(3, name.indexOf("."));

                if (id.equals(client.getId())) {

                    value = request.get(name);
                    name = name.substring(name.indexOf(".") + 1);

                    /**
                     * Image parameters' names may have one of the suffixes
                     * .x or .y. The .y parameters are ignored and the .x
                     * suffix is stripped from the name.
                     */
                    len = name.length();
                    // A name of one character or none after the dot has no suffix, so
                    // charAt(len - 2) is not checked.
                    xy   = len > 0 ? name.charAt( len - 1 ) : 0 ;
                    boolean dot = len >= 2 && name.charAt( len - 2 ) == '.' ;
                    // Reduces to dot with y or Y: the y coordinate of an image button is dropped
                    // so each click maps to one action.
                    if (dot && (!dot || xy == 'y' || xy == 'Y')) {
                        continue ;
                    }
                    else if (dot && (xy == 'x' || (xy == 'X'))) {
                        // "save.x" becomes "save".
                        name = name.substring(0, len - 2);
                    }

                    // Duplicate names after stripping keep the last value the iterator returns.
                    result.put(name, value);

                }

            }
        }

        return result;
    }

}
