package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.util.StringUtils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * this singleton holds all services registered by the engine
 */
public final class Services {

    /**
     * Eagerly created single instance; the registry and session maps below are shared by all
     * callers.
     */
    private static final Services INSTANCE = new Services();

    private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    private long timeOutInMillis;

    /**
     * Last-access time per session id in milliseconds, stored as Double; this map and the other
     * two are synchronized, since concurrent requests share them.
     */
    private Map<Object,Double> times =
        Collections.synchronizedMap( new HashMap<Object,Double>() );

    private Map<String,ServiceFactory> services =
        Collections.synchronizedMap( new HashMap<String,ServiceFactory>() );

    /**
     * Session id to logged-in application; kept in step with times by login, logout and timeout.
     */
    private Map<String,Application> sessions =
        Collections.synchronizedMap( new HashMap<String,Application>() );
    
    /**
     * no (open) sessions
     */
    private static long sessionNo = 0;
    
    /**
     * total # sessions over all times
     */
    private static long sessionTotal = 0;
    
    /**
     * max # sessions at once
     */
    private static long sessionMax = 0;


    /**
     * Default session timeout is one hour: 3600 * 1000 = 3,600,000 ms.
     */
    private Services() {
        timeOutInMillis = 3600 * 1000;
    }

    
    /**
     * Null factories, blank names and duplicate names are logged and ignored rather than thrown.
     */
    public void registerService( ServiceFactory serviceFactory ) {
        if (serviceFactory == null) {
            BsmLogger.logger.warn( "null service can not be added" );
        } 
        else if ( 
            serviceFactory.getName() == null || serviceFactory.getName().trim().length() < 1 ) {
            // a service without name can not be assigned to an incoming request
            BsmLogger.logger.warn( 
                "the service name \"" + serviceFactory.getName() + "\" is invalid, will be skipped "  );
        }
        else if ( services.containsKey( serviceFactory.getName() ) ) {
            BsmLogger.logger.warn( "the service with the name \""
                    + serviceFactory.getName()
                    + "\" is already registred, this one will be skipped" );
        } 
        else {
            services.put( serviceFactory.getName(), serviceFactory );
        }
    }


    public void unregisterService( ServiceFactory serviceFactory ) {
        if ( serviceFactory == null ) {
            BsmLogger.logger.warn( "null service factory, no service will be unregistred" );
        }
        else {
            unregisterService( serviceFactory.getName() );
        }
    }


    private void unregisterService( String serviceName ) {
        if (serviceName == null) {
            BsmLogger.logger.error( "null service can not be removed" );
            throw new IllegalArgumentException( "null arguments" );
        }
        services.remove( serviceName );
    }
    
    
    /**
     * Retrieves the names of all registered services. Services
     * returned by obtainService() can be accessed using these names.
     * 
     * @return  set of registered services
     */
    public Set<String> getRegisteredServicesNames() {
        // Read-only view backed by the registry, so later registrations show up in it.
        return Collections.unmodifiableSet( services.keySet() );
    }
    

    /**
     * Creates an instance of the named service, bound to the
     * application of the given session.
     * 
     * @param sessionId - id returned by login()
     * @param serviceName - *not* null, must be registered
     * @throws ServiceException if there is no such session or it has timed out
     */
    public Service obtainService( 
        String sessionId, String serviceName ) 
        throws ServiceException{

        // An unknown service name is a caller error and throws an unchecked exception, unlike
        // session problems, which throw ServiceException.
        if ( !services.containsKey( serviceName ) ) {
            BsmLogger.logger.error( "unknown service: " + serviceName );
            throw new IllegalArgumentException( "Service not found" );
        }

        // Throws ServiceException for an unknown or expired session, so the null check below only
        // guards a session whose stored application is null.
        Application application = getSession( sessionId );
        
            Service service = null;
        
        if ( application !=null ) {
                service = services.get( serviceName ).createService( application );
        }
        return service;
    }
    

    /**
     * Each successful lookup resets the idle timer, so timeout counts from the last use, not from
     * login.
     */
    private Application getSession( String sessionId ) throws ServiceException{
        if ( times.get( sessionId ) != null ){
            long now = System.currentTimeMillis();
            // Example: with the default timeout, a session last used at t=0 is valid until
            // t=3,599,999 ms and expires at t=3,600,000.
            if ( now < timeOutInMillis+times.get( sessionId ).longValue() ) {
                times.put( sessionId, new Double(now) );
                return sessions.get( sessionId );
            }
            else{
                // An expired session is removed on first access after expiry; sessions that are
                // never accessed again stay in the maps.
                String sessionName = "" + sessions.remove( sessionId );
                times.remove( sessionId );
                logSessionRemoved( sessionName );
                throw new ServiceException( ServiceCode.Timeout, "session timed out" );
            }        
        }
        // Reached when the id is unknown or null.
        throw new ServiceException( 
                ServiceCode.NoSession,
                "no session or wrong session, login first" );
    }
    
    
    public String login( String login, String password, String clientId ) throws ServiceException{
        // An empty client id falls back to "0".
        if ( StringUtils.isEmpty( clientId )) clientId = "0";
        ShellApplication application = new ShellApplication();
        String sessionId = null; 
        if ( application.login( login, password, clientId, null ) ){
            sessionId = createSessionId();
            // The time is stored before the application so getSession, which checks times first,
            // never sees a session without its timestamp.
            times.put( sessionId, new Double(System.currentTimeMillis()) );
            sessions.put( sessionId, application );
            // Usage Log
            UsageLog.logger.fatal( "service login " + application );
            logSessionCreated( "" + application );
        }
        else{
            // Failed logins create no session and leave the counters untouched.
            throw new ServiceException( 
                ServiceCode.LoginFailed, "wrong user name or password" );
        }
        return sessionId;
    }
    
    public String logout( String sessionId ){
        // Unknown ids are also logged as removed ("null" name) and still decrement the
        // open-session counter.
        String sessionName = "" + sessions.remove( sessionId );
        times.remove( sessionId );
        logSessionRemoved( sessionName );
        return "ok";
    }
    
    
    /**
     * set time out in milliseconds, values <= 0 are ignored
     * @param timeOutInMillis
     */
    public void setTimeOutInMillis( long timeOutInMillis ){
        // Zero or negative values keep the current timeout.
        if ( timeOutInMillis > 0 )
        	this.timeOutInMillis = timeOutInMillis;
    }
    
    public long getTimeOutInMillis(){
    	return timeOutInMillis;
    }
    
    
    /**
     * Id is the current millisecond time followed by a random number below 1E11 drawn from
     * SecureRandom, e.g. "1700000000000" + "42".
     */
    private synchronized String createSessionId(){
        return System.currentTimeMillis()
                +""+(long)(SESSION_ID_RANDOM.nextDouble() * 1E11);
    }

    public static Services getInstance() {
        return INSTANCE;
    }
    
    
    /**
     * Counters are static and updated under the class lock; sessionMax tracks the highest open
     * count seen.
     */
    private static synchronized void logSessionCreated( String sessionName ){
        sessionNo += 1;
        sessionTotal +=1 ;
        if ( sessionNo > sessionMax ) sessionMax = sessionNo;
        UsageLog.logger.fatal( 
            "new service session # "+sessionNo+" total # "+sessionTotal
            +" max # "+sessionMax +" "+sessionName );
    }
    
    private static synchronized void logSessionRemoved( String sessionName ){
        sessionNo -= 1;
        UsageLog.logger.fatal( 
            "del service session # "+sessionNo+" total # "+sessionTotal
            +" max # "+sessionMax+" "+sessionName );
    }


}
