/*
 * stop() returns the flag given at construction: false for CONTINUE, true for STOP.
 */
package com.cyteto.v20.datastore;

/** Wether to continue or stop iteration.
 * 
 *
 */
public class IteratorControl {
	
	public static IteratorControl CONTINUE = new IteratorControl( false );
	
	public static IteratorControl STOP = new IteratorControl( true );


	private boolean stop = false;
	
	
	public IteratorControl( boolean stop ) {
		this.stop = stop;
	}
	
	
	public boolean stop() {
		return this.stop;
	}

}
