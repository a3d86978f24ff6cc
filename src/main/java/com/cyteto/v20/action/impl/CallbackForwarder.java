/*
 * Turns a method name into a call on the handler object. It normalises the first letter, finds a
 * public no-argument method by reflection, caches the lookup and invokes it. Failures during the
 * call are logged as fatal and not thrown to the caller.
 */
package com.cyteto.v20.action.impl;

import com.cyteto.v20.action.SimpleCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.log4j.Logger;

/**
 * Forwards callback calls to a given object.
 */
public class CallbackForwarder implements SimpleCallback
{

    private static final Class[] NO_TYPES = new Class[0];
    private static final Object[] NO_PARAMETERS = new Object[0];
    
    private static Logger logger = Logger.getLogger( "bsm.util.ActionListenerHelper" );

    private Object handler;
    /**
     * Per-forwarder cache that also stores null for names with no matching method, so a miss is
     * looked up only once.
     */
    private Map<String, Method> cachedMethods = new HashMap<String, Method>();

    public CallbackForwarder( Object handler )
    {
        this.handler = handler;
    }
    
    
    public void callback( String methodName )
    {

        // methods regularly begin with lower case,
        // clients may send method name with upper case though
        methodName = methodName.substring( 0, 1 ).toLowerCase() + methodName.substring( 1 );

        Method method = cachedMethods.get( methodName );

        // containsKey tells a cached miss (null value) apart from a name never looked up.
        if ( method == null && ! cachedMethods.containsKey( methodName ) )
        {
            // NO_TYPES means only methods taking no parameters can match.
            method = MethodUtils.getMatchingAccessibleMethod( handler.getClass(), methodName, NO_TYPES );
            cachedMethods.put( methodName, method );
        }

        // A name with no matching method is silently ignored.
        if ( method != null )
        {
            try
            {
                method.invoke( handler, NO_PARAMETERS );
            }
            catch ( InvocationTargetException ex )
            {
                logger.fatal( "Error in action (InvocationTargetException) " + methodName, ex );
            }
            catch ( IllegalAccessException ex )
            {
                logger.fatal( "Error in action (IllegalAccessException) " + methodName, ex );
            }
            catch ( IllegalArgumentException ex )
            {
                logger.fatal( "Error in action (IllegalArgumentException) " + methodName, ex );
            }
        }

    }

}
