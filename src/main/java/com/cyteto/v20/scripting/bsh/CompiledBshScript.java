/*
 * Compiled BeanShell script that runs by evaluating main() in its interpreter. The context and any
 * method name are ignored. The name recorded for the thread is the file name, or the whole source
 * text for the string constructor.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;

import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CompiledBshScript extends CompiledBsh< Object > {
	
	private String scriptName;
	
	public CompiledBshScript( String source ) throws EvalError {
		
		super( source );
		scriptName = source;
		
	}
	
	public CompiledBshScript( File sourceFile ) throws FileNotFoundException, IOException, EvalError {
		
		super( sourceFile );
		scriptName = sourceFile.getName();
		
	}
	
	public void execute() throws EvalError {
		execute( null );
	}

	@Override
	public void execute( Object context ) throws EvalError {
		
		ThreadInfo.startScript( scriptName );
		try {
			interpreter.eval( "main()" );
		} finally {
			ThreadInfo.endScript();
		}
		
	}

	@Override
	public void execute( Object context, String method ) throws EvalError {
		execute( context );
	}

}
