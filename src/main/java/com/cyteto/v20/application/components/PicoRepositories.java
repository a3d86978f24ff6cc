/*
 * Keeps one static map from alias to package name, shared by every caller, and uses it to expand
 * "$alias" tokens in class names.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PicoRepositories
{
    
    private static Map<String, String> repositories;
    
    
    static {
        repositories = new HashMap<String, String>();
    }
    
    
    public static void registerRepository( String alias, String packageName )
    {
        repositories.put( alias, packageName );
    }
    
    
    public static String getClassName( String className )
    {
        // Each registered alias is replaced in turn. With alias "core" mapped to "com.x.core",
        // "$core.Foo" becomes "com.x.core.Foo". A name with no "$alias" token comes back
        // unchanged.
        Iterator<Map.Entry<String, String>> i = repositories.entrySet().iterator();
        while( i.hasNext() )
        {
            Map.Entry<String, String> entry = i.next();
            className = StringUtils.replace(
                className, "$" + entry.getKey(), entry.getValue() );
        }
        return className;
    }

}
