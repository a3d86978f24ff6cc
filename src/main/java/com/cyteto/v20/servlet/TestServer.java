/*
 * Lazily creates one shared instance on first request and prints its hash code whenever an
 * instance is constructed.
 */
package com.cyteto.v20.servlet;

public class TestServer {

	private static TestServer testServer;


	public static TestServer getTestServer() {
		if ( testServer == null ) testServer = new TestServer();
		return testServer;
	}


	public TestServer(){
		System.out.println( "########################### Starting server " + this.hashCode() );
	}

}
