/*
 * JMX management bean for inspecting and stopping threads and for changing the server debug level.
 * install registers one instance under a fixed ObjectName on the platform MBean server.
 * listThreads sorts the live threads into three sections by their ThreadUtils type. stopThread
 * finds a thread by id and calls Thread.stop on it. stopAllForegroundThreads runs stopThread for
 * each foreground thread and joins the result messages.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class BsmAdmin implements BsmAdminMBean {

    public static void install() {
        BsmAdmin mbean = new BsmAdmin();
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName( "com.cyteto.v20.application:type=BsmAdmin" );
            // Skipping a name that is already registered lets install be called repeatedly without
            // registerMBean failing on a duplicate.
            if( !server.isRegistered( name ) ) {
                server.registerMBean( mbean, name );
            }
        } catch( Exception ex ) {
            // Registration failures are logged, not thrown, so startup continues without the
            // MBean.
            BsmLogger.logger.fatal( "Error registering MBeans", ex );
        }
    }


    public String listThreads() {

        StringList out = new StringList( "\n" );

        List<Thread> foreground = new ArrayList<Thread>();
        List<Thread> background = new ArrayList<Thread>();
        List<Thread> other = new ArrayList<Thread>();

        // A thread whose type is none of the three checked here appears in no section.
        for( Thread thread : ThreadUtils.getAllThreads() ) {
            ThreadType threadType = ThreadUtils.getThreadType( thread );
            if( threadType == ThreadType.Foreground ) {
                foreground.add( thread );
            } else if( threadType == ThreadType.Background ) {
                background.add( thread );
            } else if( threadType == ThreadType.Other ) {
                other.add( thread );
            }
        }

        // Output is each header followed by one line per thread, with a blank line between
        // sections, for example "Foreground", then a line starting "Id:1 Name:main", then "", then
        // "Background".
        list( "Foreground", foreground, out );
        out.add( "" );
        list( "Background", background, out );
        out.add( "" );
        list( "Other", other, out );

        return out.toString();
    }


    private void list( String name, List<Thread> threads, StringList out ) {
        out.add( name );
        for( Thread thread : threads ) {
            String threadInfo =
                    "Id:" + thread.getId() +
                    " Name:" + thread.getName() +
                    "' toString:" + thread.toString();
            out.add( threadInfo );
        }
    }


    public String stopThread( long stoppedThreadId ) {

        for( Thread t : ThreadUtils.getAllThreads() ) {
            if( t.getId() == stoppedThreadId ) {
                try {
                    String s =
                            "Stopped Thread Id:" + t.getId() +
                            " Name:" + t.getName() +
                            "' toString:" + t.toString();
                    // Any Throwable from Thread.stop, including an unsupported-operation error, is
                    // turned into returned text with a trace instead of being thrown.
                    t.stop();
                    return s;
                } catch( Throwable t1 ) {
                    return "Error while stopping thread " + stoppedThreadId + "\n" + ThreadUtils.getNiceTrace( t1 );
                }
            }
        }

        // Reached when no live thread has the id, for example a thread that has already ended.
        return "No such thread id found: " + stoppedThreadId;
    }


    public String dumpStack() {
        StringWriter sout = new StringWriter();
        ThreadUtils.dumpstack( new PrintWriter( sout ), false, false, false );
        return sout.toString();
    }


    public String dumpForegroundStack() {
        StringWriter sout = new StringWriter();
        ThreadUtils.dumpstack( new PrintWriter( sout ), false, true, false );
        return sout.toString();
    }


    public int getDebugLevel() {
        return Server.getServer().debug();
    }


    public String setDebugLevel( int debugLevel ) {
        // The Debug system property is written as well as the server setting, so code reading
        // either sees the new level.
        System.setProperty( "Debug", "" + debugLevel );
        Server.getServer().setDebug( debugLevel );
        return "Debug level was set to " + debugLevel;
    }



    public String stopAllForegroundThreads() {
        StringList result = new StringList( "\n" );
        // Each message comes from stopThread, so failures and ids not found are listed as text
        // among the stopped threads.
        for( Thread t : ThreadUtils.getAllForegroundThreads() ) {
            String message = stopThread( t.getId() );
            result.add( message );
        }
        return "Stopped threads:\n" + result.toString();
    }

}
