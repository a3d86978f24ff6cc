package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Evaluates the source once at construction into a fresh interpreter, so each instance owns its
 * own namespace. The instance count is a static counter, updated under the class lock.
 */
public abstract class CompiledBsh< T > {
	
	protected Interpreter interpreter;
	
	protected Object compileResult;
	
	private boolean counted = false;
	
	public static int instances = 0;
	
	public CompiledBsh( String source ) throws EvalError {
		
		this.compileResult = compile( source );
		countInstance( 1 );
		counted = true;
		
	}
	
	public CompiledBsh( File sourceFile ) throws FileNotFoundException, IOException, EvalError {
		
		this.compileResult = compile( FileUtils.readFile( sourceFile ).toString() );
		countInstance( 1 );
		counted = true;
		
	}
	
	private static synchronized void countInstance( int delta ) {
		instances += delta;
	}
	
	private Object compile( String source ) throws EvalError {
		
		interpreter = new Interpreter();
		
		return interpreter.eval( source );
		
	}

	public abstract void execute( T parameters ) throws EvalError;
	
	public abstract void execute( T parameters, String method ) throws EvalError;

	public Interpreter getInterpreter() {
		return interpreter;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Clears the namespace when the instance is collected, then lowers the count.
		interpreter.getNameSpace().clear();
		if ( counted ) {
			countInstance( -1 );
		}
	}
	
}
