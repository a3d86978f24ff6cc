/*
 * Standard MBean interface for BsmAdmin. getDebugLevel surfaces as a readable DebugLevel
 * attribute. setDebugLevel returns a String, so JMX exposes it as an operation rather than a
 * setter.
 */
package com.cyteto.v20.application;

public interface BsmAdminMBean {

    public String dumpStack();
    public String dumpForegroundStack();
    public String listThreads();
    public String stopThread( long threadId );
    public int getDebugLevel();
    public String setDebugLevel( int debugLevel );
    public String stopAllForegroundThreads();

}
