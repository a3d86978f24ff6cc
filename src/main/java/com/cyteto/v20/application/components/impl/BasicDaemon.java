/*
 * Base Daemon that runs its work() method on its own thread. create builds a daemon from a
 * configuration document, either as a named container component or by reflection, and then calls
 * init to read the name and priority. start launches a minimum-priority thread that runs work()
 * and logs any exception it throws. Subclasses override work() and poll stopRequest() to learn
 * when to exit. stop(wait) raises that flag and waits for the thread to end; kill ends the thread
 * forcibly.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Daemon;
import com.cyteto.v20.document.Document;

import org.apache.log4j.Logger;

public class BasicDaemon implements Daemon {

    private static final Logger logger = Logger.getLogger( "bsm" );

    protected Application application;
    protected String name;
    protected int priority;

    /**
     * Written by stop() on the caller's thread and read by the worker through stopRequest(). The
     * volatile modifier makes each write visible to the other thread.
     */
    private volatile boolean stopRequest = false;

    private Thread thread;


    protected BasicDaemon () {
    }


    /**
     * A Classname starting with "pico:" (any case) is looked up as a named application component
     * after the five-character prefix is dropped. For example, "PICO:Mailer" looks up "Mailer".
     * Any other name must be a fully qualified class with an accessible no-arg constructor. Either
     * way the result is cast to Daemon, so a non-Daemon fails with ClassCastException, and init is
     * then called with the same config.
     */
    public static Daemon create ( Application application, Document config )
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String className = config.stringValue( "Classname" );

        Daemon daemon = null;
        if ( className.toLowerCase().startsWith( "pico:" ) ) {
            daemon = (Daemon) application.getComponentOfName( className.substring( 5 ) );
        } else {
            Class clazz = Class.forName( className );
            daemon = (Daemon) clazz.newInstance();
        }

        daemon.init( application, config );

        return daemon;
    }


    @Override
    public void init ( Application application, Document config ) {
        this.application = application;
        name = config.stringValue( "Name" );
        priority = config.intValue( "Priority" );
    }


    @Override
    public Application getApplication () {
        return application;
    }


    @Override
    public String getName () {
        return name;
    }


    @Override
    public int getPriority () {
        return priority;
    }


    @Override
    public void setPriority ( int priority ) {
        this.priority = priority;
    }


    @Override
    public void start () {
        // Clears a flag left over from an earlier stop, so a restarted daemon does not see a stop
        // request at once.
        stopRequest = false;
        thread = new Thread() {
            @Override
            public void run () {
                this.setName( "bsm.Daemon " + BasicDaemon.this.name );
                try {
                    // Exceptions thrown by work() are logged through the application and end the
                    // thread without being rethrown.
                    work();
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        };
        thread.setPriority( Thread.MIN_PRIORITY );
        thread.start();
    }


    @Override
    public void stop () {
        stop( 0 );
    }


    @Override
    public boolean stop ( int wait ) {
        stopRequest = true;

        if ( thread == null ) {
            return true;
        }

        long startTime = System.currentTimeMillis();
        // Polls every 100 ms until the thread ends or the whole seconds elapsed reach wait.
        // Integer division means wait = 0 checks only once, and wait = 2 keeps polling until 2000
        // ms have passed.
        while ( thread.isAlive() && ( ( System.currentTimeMillis() - startTime ) / 1000 < wait ) ) {
            try {
                Thread.sleep( 100 );
            } catch ( InterruptedException e ) {
                // Restores the caller's interrupt status and stops waiting early.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // thread did not finish within the wait time
        if ( thread.isAlive() ) {
            return false;
        }

        // The reference is cleared only once the thread has ended. If it timed out, it stays set,
        // and a later stop or kill can still reach it.
        thread = null;

        return true;
    }


    @Override
    public void kill () {
        if ( thread != null ) {
            thread.stop();
        }
        thread = null;
    }


    /**
     * Subclasses call this from within work(). Calling it while no live thread exists logs an
     * error with a stack trace but still returns the flag.
     */
    protected boolean stopRequest () {
        if ( !isWorking() ) {
            logger.error( "", new RuntimeException( "Assertion failed: working with a stopped daemon." ) );
        }
        return stopRequest;
    }


    /**
     * Does nothing by default, so the thread ends immediately. Subclasses override this, typically
     * looping until stopRequest() returns true.
     */
    public void work () {

    }


    @Override
    public boolean isWorking () {
        return thread != null && thread.isAlive();
    }

}
