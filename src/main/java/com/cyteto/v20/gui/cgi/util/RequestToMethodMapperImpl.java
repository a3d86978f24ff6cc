package com.cyteto.v20.gui.cgi.util;

import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.RequestToMethodMapper;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class maps the parameter names of a Request object to the action methods
 * of a controller. Parameters may be restricted to a request prefix, which is
 * stripped from the name, and a method prefix may be prepended to build the
 * name of the controller method to be called.
 */
public class RequestToMethodMapperImpl implements RequestToMethodMapper {


    /**
     * This value represents the pre handle mode.
     */
    protected final static byte PRE = -1;

    /**
     * This value represents the default handle mode.
     */
    protected final static byte DEFAULT = 0;

    /**
     * This value represents the post handle mode.
     */
    protected final static byte POST = 1;

    /**
     * This value represents the an other mode.
     */
    protected final static byte ANY = 2;

    /**
     * The logger name differs from this class name; log configuration must use the name as
     * written.
     */
    private static Logger logger = Logger.getLogger( "bsm.gui.cgi.ActionRequestHelperImpl" );

    /**
     * This is the controller instance which will be asked for request handling.
     */
    protected Controller controller;

    /**
     * Parameter types of an action method.
     */
    private final static Class[] SIGNATURE = new Class[]{
            Request.class,
            String.class,
            String.class
    };

    /**
     * Method look up cache.
     */
    private Map cachedMethods = new HashMap();

    private String requestPrefix;

    private String methodPrefix;

    /**
     * Creates a new RequestToMethodMapperImpl instance.
     *
     * @param controller The controller for action calling.
     */
    public RequestToMethodMapperImpl( Controller controller, String requestPrefix, String methodPrefix ) {
        this.controller = controller;
        this.requestPrefix = requestPrefix;
        this.methodPrefix = methodPrefix;
    }

    @Override
    public void preHandle( Request request, TransactionTrace transactionTrace ) throws InvocationTargetException {
        handle( request, PRE, transactionTrace );
    }

    @Override
    public void postHandle( Request request, TransactionTrace transactionTrace ) throws InvocationTargetException {
        handle( request, POST, transactionTrace );
    }

    @Override
    public void handle( Request request, TransactionTrace transactionTrace ) throws InvocationTargetException {
        handle( request, DEFAULT, transactionTrace );
    }

    /**
     * Calls the matching controller method for each parameter of the request in the given mode.
     *
     * @throws InvocationTargetException
     */
    protected void handle( Request request, byte mode, TransactionTrace transactionTrace ) throws InvocationTargetException {
        Map parameters = RequestUtils.getParametersForController( request, controller );
        Iterator i = parameters.entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            if( requestPrefix != null && !name.startsWith( requestPrefix ) ) {
                continue;
            }
            String value = (String) entry.getValue();
            // Only the first underscore splits, so the suffix may itself contain underscores.
            int sepIndex = name.indexOf( '_' );
            String suffix = null;
            if( sepIndex != -1 ) {
                suffix = name.substring( sepIndex + 1 );
                name = name.substring( 0, sepIndex );
            }
            if( requestPrefix != null ) {
                // The prefix is stripped after the suffix is cut off.
                name = StringUtils.after( name, requestPrefix );
            }
            if( methodPrefix != null ) {
                name = methodPrefix + name;
            }
            if( transactionTrace != null ) {
                transactionTrace.setAction( name );
            }
            callMethod( request, name, suffix, value, mode );
        }
    }

    /**
     * This method searches, caches and call a method of the controller the mapper is bound to. The method is only
     * called if the controller accepts it for the given mode.
     *
     * @param request       The current Request object.
     * @param name          The name of the method which will be called. The first charactor of
     *                      this name will be lower cased.
     * @param suffix        A possible suffix of the request parameter. This will be anything after the underline sign _
     * @param value         The value of the current request parameter.
     * @param requestMode   One of the values PRE, POST, DEFAULT or ANY.
     * @return Ture if a method was found.
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    protected boolean callMethod( Request request, String name, String suffix, String value, byte requestMode ) throws InvocationTargetException {
        Method method; // The method we are looking for.
        // An empty name cannot name a method.
        if( name.length() == 0 ) {
            return false;
        }
        name = name.substring( 0, 1 ).toLowerCase() + name.substring( 1 ); // Lower case the first charactor.
        method = (Method) cachedMethods.get( name ); // Look in the cash,...
        // containsKey tells a cached miss (null) apart from a name never looked up.
        if( method == null && !cachedMethods.containsKey( name ) ) {
            // and ask the reflection system if nessassary.
            try {
                method = controller.getClass().getMethod( name, SIGNATURE );
            } catch( NoSuchMethodException e ) {
                // If not called there must be an other mechanism to handle it.
            }
            cachedMethods.put( name, method );
        }
        if( method != null ) {
            String methodName = method.getName();
            // ANY bypasses the controller's mode checks.
            if( requestMode == ANY
                    || ( requestMode == DEFAULT && controller.isHandle( methodName ) )
                    || ( requestMode == PRE && controller.isPreHandle( methodName ) )
                    || ( requestMode == POST && controller.isPostHandle( methodName ) ) ) {
                try {
                    Object[] params = new Object[3];
                    params[0] = request;
                    params[1] = suffix;
                    params[2] = value;
                    // Exceptions thrown by the action itself propagate wrapped in
                    // InvocationTargetException. Access and argument errors are only logged.
                    method.invoke( controller, params );
                } catch( IllegalAccessException ex ) {
                    logger.fatal( "Error in action (IllegalAccessException) " + name, ex );
                } catch( IllegalArgumentException ex ) {
                    logger.fatal( "Error in action (IllegalArgumentException) " + name, ex );
                }
            }
            // True whenever the method exists, even if the mode check stopped the call.
            return true;
        }
        return false;
    }
}
