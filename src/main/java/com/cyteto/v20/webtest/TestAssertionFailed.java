/*
 * Checked exception that TestSystem.assertTrue throws when a tested condition is false.
 */
package com.cyteto.v20.webtest;

public class TestAssertionFailed extends Exception {

	private static final long serialVersionUID = 1L;


	public TestAssertionFailed() {
		super();
	}


	public TestAssertionFailed(String message) {
		super( message );
	}
}
