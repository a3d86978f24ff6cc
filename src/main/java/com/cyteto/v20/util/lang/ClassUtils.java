/*
 * Provides reflection helpers that load a class by name, collect the getter-like methods of a
 * class, and create a class loader for a single jar file.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utilities for Classes.
 *
 */
public class ClassUtils {


    /**
     * Load a Class by the given name.
     * @param name of the class to load.
     * @return Class object or {@code null}, if no such class exists. 
     */
    public static Class<?> load( String name ) {
        try {
            // Uses this class's loader and initializes the class; only ClassNotFoundException
            // becomes null.
            return Class.forName( name );
        } catch ( ClassNotFoundException ex ) {
            return null;
        }
    }


    public static Collection< Method > getGetters( Object pojo ) {
        return getGetters( pojo.getClass() );
    }


    public static Collection< Method > getGetters( Class<?> pojoClass ) {
        List< Method > getters = new ArrayList< Method >();

        // getMethods returns public methods, inherited ones included, so superclass and Object
        // methods are candidates too.
        for ( Method method : pojoClass.getMethods() ) {
            String name = method.getName();
            String getterName = parseGetterName( name );
            // A method counts as a getter when parseGetterName yields a name, it returns a value
            // and it takes no parameters; any return type is accepted.
            if ( getterName != null ) {
                Class< ? > returnType = method.getReturnType();
                if ( returnType != void.class ) {
                    Class< ? >[] parameterTypes = method.getParameterTypes();
                    if ( parameterTypes.length == 0 ) {
                        getters.add( method );
                    }
                }
            }
        }

        return getters;
    }

    public static String parseGetterName( String name ) {
        String field = null;
        if ( name != null ) {
            field = StringUtils.after( name, "get" );
            // The is form is tried only when the get form yields null, and a null name returns
            // null.
            if ( field == null ) {
                field = StringUtils.after( name, "is" );
            }
        }
        return field;
    }

    public static ClassLoader loadJarFile( File file ) {
        try {
            URL url = file.toURI().toURL();
            URL[] urls = new URL[]{ url };
            // The new loader has this class's loader as parent; any failure, such as a malformed
            // URL, is rethrown unchecked.
            return new URLClassLoader( urls, ClassUtils.class.getClassLoader() );
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }
}
