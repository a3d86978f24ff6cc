/*
 * Compiled BeanShell class that runs by being instantiated inside its own interpreter with a
 * ContextParameters. The class name comes from the caller, from the file name without its
 * extension, or from the compiled class's simple name. That name is combined with an optional
 * method into an eval expression.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;

import com.cyteto.v20.J;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CompiledBshClass extends CompiledBsh< ContextParameters > {
	
	private String className;
	
	public CompiledBshClass( String className, String source ) throws EvalError {
		
		super( source );
		this.className = className;
		
	}
	
	public CompiledBshClass( File sourceFile ) throws FileNotFoundException, IOException, EvalError {
		
		super( sourceFile );
		className = sourceFile.getName();
		int dotIndex = className.lastIndexOf( '.' );
		if( dotIndex != -1 ) {
			className = className.substring( 0, dotIndex );
		}
		
	}
	
	@Override
	public void execute( ContextParameters parameters ) throws EvalError {
		execute( parameters, null );
	}

	@Override
	public void execute( ContextParameters parameters, String method ) throws EvalError {
		
		parameters.setInterpreter( interpreter );
		
		if( J.isEmpty( className ) && compileResult != null && compileResult instanceof Class<?> ) {
			className = ( (Class<?>) compileResult ).getSimpleName();
		}
		
		int dotIndex = className.lastIndexOf( '.' );
		if( dotIndex != -1 ) {
			className = className.substring( 0, dotIndex );
		}
		
		// Binds the context as the script variable parameters, which the expressions below pass
		// on. Example: class Foo with method run evaluates new Foo().run( parameters );, and
		// without a method evaluates new Foo( parameters );.
		interpreter.set( "parameters", parameters );
		
		try {
			
			if( J.notEmpty( method ) ) {
				
				ThreadInfo.startScript( className + "." + method );
				interpreter.eval( "new " + className + "()." + method + "( parameters );" );
				
			} else {
				ThreadInfo.startScript( className );
				interpreter.eval( "new " + className + "( parameters );" );
			}
			
		} finally {
			// Ending in finally keeps the thread's script record balanced when eval throws.
			ThreadInfo.endScript();
		}
		
	}

	public String getClassName() {
		return className;
	}
	
}
