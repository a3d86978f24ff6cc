/*
 * Classifies the requesting browser once, in the constructor, from its User-Agent header and the
 * jsenabled request parameter. The header is lowercased and matched by substring in a fixed order:
 * MSIE, Opera, Gecko, Mozilla/5, then Mozilla/4, and the first match decides the class. Flags for
 * fixed positioning, HTML5 and drop-down menus come from that class and the detected IE version;
 * the getters only read them.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.Constants;
import com.cyteto.v20.util.CollectionUtils;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class BrowserInfo implements Constants {
    // Browser classes: 0 unknown, 1 MSIE, 2 Mozilla/4, 3 Gecko / Mozilla/5, 4 Opera
    private byte browserClass = BROWSER_CLASS_UNKNOWN;
    private boolean javascript = false;
    private String userAgentName;
    private boolean dropDownEnabled = false;
    private boolean lessThanIE55 = false;
    private boolean supportsFixed = false;
    /**
     * Defaults to true, so every non-IE browser and a missing header count as HTML5 capable; IE
     * clears it unless version 10 is detected.
     */
    private boolean supportsHTML5 = true;
    // For more differentiated CSS support, we also set special flags
    // We check from behind (ie10,ie9,ie8...), before flag is set, we check this flags
    private boolean ie3 = false;
    private boolean ie4 = false;
    private boolean ie50 = false;
    private boolean ie55 = false;
    private boolean ie6 = false;
    private boolean ie7 = false;
    private boolean ie8 = false;
    private boolean ie9 = false;
    private boolean ie10 = false;

    public BrowserInfo( HttpServletRequest req ){
        userAgentName = req.getHeader("User-Agent" );
        // Without a User-Agent header, every flag keeps its default and the class stays unknown.
        if (userAgentName != null){
            userAgentName = userAgentName.toLowerCase();
            if( userAgentName.indexOf( "msie" ) != -1 ){
                ie10 = userAgentName.indexOf( "msie 10." ) != -1;
                // Each flag needs the one tested just before it to be false. For "msie 5.5", ie55
                // is set, so ie50 stays false even though "msie 5." also matches.
                ie9 = !ie10 && userAgentName.indexOf( "msie 9." ) != -1;
                ie8 = !ie9 && userAgentName.indexOf( "msie 8." ) != -1;
                ie7 = !ie8 && userAgentName.indexOf( "msie 7." ) != -1;
                ie6 = !ie7 && userAgentName.indexOf( "msie 6." ) != -1;
                ie55 = !ie6 && userAgentName.indexOf( "msie 5.5" ) != -1;
                ie50 = !ie55 && userAgentName.indexOf( "msie 5." ) != -1;
                ie4 = !ie50 && userAgentName.indexOf( "msie 4." ) != -1;
                ie3 = !ie4 && userAgentName.indexOf( "msie 3." ) != -1;
                browserClass = BROWSER_CLASS_IE;
                lessThanIE55 = ie3 || ie4 || ie50;
                // IE supports fixed positioning unless a version from 3 to 6 was detected, so an
                // unrecognised version number also counts as supporting it.
                supportsFixed = !ie3 && !ie4 && !ie50 && !ie55 && !ie6;
                supportsHTML5 = ie10;
            } else if( userAgentName.indexOf( "opera" ) != -1 ){
                browserClass = BROWSER_CLASS_OPERA;
            } else if( userAgentName.indexOf( "gecko" ) != -1 ){
                browserClass = BROWSER_CLASS_MOZILLA;
                supportsFixed = true;
            } else if( userAgentName.indexOf( "mozilla/5" ) != -1 ){
                browserClass = BROWSER_CLASS_MOZILLA;
                supportsFixed = true;
            } else if( userAgentName.indexOf( "mozilla/4" ) != -1 ){
                browserClass = BROWSER_CLASS_NS4;
            }
        }

        String js = req.getParameter( "jsenabled" );
        // JavaScript counts as enabled only when the parameter is exactly "1"; a missing value or
        // any other text disables it.
        javascript = js != null && js.equals( "1" );

        // If we have a drop down capable browser AND JavaScript,
        // we enable drop down menus
        //
        if( javascript ){
            if( browserClass == BROWSER_CLASS_IE ){
                // IE gets drop-down menus from version 6 on, and also for an unrecognised version;
                // NS4 and unknown browsers never get them.
                dropDownEnabled = !ie3 && !ie4 && !ie50 && !ie55;
            } else if( browserClass == BROWSER_CLASS_MOZILLA ){
                dropDownEnabled = true;
            } else if( browserClass == BROWSER_CLASS_OPERA ){
                dropDownEnabled = true;
            }
        }

    }

    public byte getBrowserClass(){
        return browserClass;
    }

    public boolean getJavascript(){
        return javascript;
    }

    public String getUserAgentName(){
        return userAgentName;
    }

    public boolean getDropDownEnabled(){
        return dropDownEnabled;
    }

    public String toString(){
        // The TreeMap sorts entries by key, so the five listed fields appear alphabetically,
        // joined with line breaks.
        SortedMap<String,Object> toString = new TreeMap<String,Object>();
        toString.put( "javascript", new Boolean( javascript ) );
        toString.put( "userAgentName", userAgentName );
        toString.put( "browserClass", new Byte( browserClass ) );
        toString.put( "dropDownEnabled", new Boolean( dropDownEnabled ) );
        toString.put( "supportsFixed", new Boolean ( supportsFixed ) );
        return CollectionUtils.toString( toString.entrySet(), "\n" );
    }

    public boolean getLessThanIE55(){
        return lessThanIE55;
    }

    public boolean getSupportsFixed(){
        return supportsFixed;
    }
    public boolean getSupportsHTML5(){
        return supportsHTML5;
    }

    public boolean getIE3(){
        return ie3;
    }
    public boolean getIE4(){
        return ie4;
    }
    public boolean getIE50(){
        return ie50;
    }
    public boolean getIE55(){
        return ie55;
    }
    public boolean getIE6(){
        return ie6;
    }
    public boolean getIE7(){
        return ie7;
    }
    public boolean getIE8(){
        return ie8;
    }
    public boolean getIE9(){
        return ie9;
    }
    public boolean getIE10(){
        return ie10;
    }

}
