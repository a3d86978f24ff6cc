/*
 * Runs BeanShell classes through the server's shared BshClassPool. A file, or a name with code,
 * becomes a pooled compiled class, which is executed with a ContextParameters and released
 * afterwards even if it fails. The file route also reads URL-style parameters and a method suffix
 * from the path. Helpers prepend standard imports to a script, derive a class name from a file,
 * clear the pool, and run a fixed development script.
 */
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class BshUtils {
	
	public static void runAsClass( File bshFile, ContextParameters parameters ) throws FileNotFoundException, EvalError {
		runAsClass(bshFile, parameters, false);
	}
	
	public static void runAsClass( File bshFile, ContextParameters parameters, boolean reload ) throws FileNotFoundException, EvalError {

		// get parameters from URL
		String path = bshFile.getPath();
		// Example: scripts/Foo.bsh#run?x=1&y puts x with the string 1 into parameters, skips y
		// because it has no '=', and continues with scripts/Foo.bsh#run. The query is cut off
		// first, so it cannot end up in the method name.
		if (path.indexOf('?') != -1) {
			String paramsLine = J.afterFirst(path, "?");
			bshFile = new File(J.beforeFirst(path, "?"));
			for (String token : J.tokenize(paramsLine, "&")) {
				// get key/value pairs
				if (token.indexOf('=') != -1) {
					parameters.put(J.beforeFirst(token, "="), J.afterFirst(token, "="));	
				}
			}
		}

		// For Foo.bsh#run the method is run, and the file becomes Foo.bsh, whose pool key is Foo.
		String method = getMethod(bshFile);
		bshFile = stripMethod(bshFile);
		
		BshClassPool pool = Server.getServer().getComponentOfType( BshClassPool.class );
		
		// Removing the pool first makes the fetch below recompile the file.
		if( reload ) {
			pool.unpool( bshFile );
		}
		
		try {
			
			CompiledBshClass compiled = pool.fetch( bshFile );
			
			try {
				compiled.execute( parameters, method );
			} finally {
				pool.release( compiled );
			}
			
		} catch( Exception ex ) {
			// Every failure, including an EvalError from the script itself, comes out of this
			// variant as a RuntimeException.
			throw new RuntimeException( "Cannot load or parse bsh file '" + bshFile + "'", ex );
		}

	}

	/**
	 * Returns the given {@link File} without any method suffix from providing
	 * scripts with a '#{METHOD}' ending.
	 * 
	 * @param bshFile
	 *            bshFile
	 * @return File without '#{METHOD}' ending
	 */
	private static File stripMethod(File bshFile) {
		String method = getMethod(bshFile);
		if (method != null) {
			return new File(bshFile.getParentFile(), StringUtils.before(bshFile.getName(), "#" + method));
		}
		return bshFile;
	}

	/**
	 * @param bshFile
	 *            bshFile to search for method
	 * @return the method to be called, <code>null</code> if none.
	 */
	private static String getMethod(File bshFile) {
		String fileName = bshFile.getName();
		if (fileName.indexOf("#") != -1) {
			return StringUtils.afterLast(fileName, '#');
		}
		return null;
	}

	public static void runAsClass( String className, String bshCode, ContextParameters parameters ) throws EvalError {
		runAsClass( className, bshCode, parameters, false );
	}
	
	public static void runAsClass( String className, String bshCode, ContextParameters parameters, boolean reload ) throws EvalError {
		
		BshClassPool pool = Server.getServer().getComponentOfType( BshClassPool.class );
		
		if( reload ) {
			pool.unpool( className );
		}
		
		try {
			
			CompiledBshClass compiled = pool.fetch( className, bshCode );
			
			try {
				compiled.execute( parameters );
			} finally {
				pool.release( compiled );
			}
			
		} catch( Exception ex ) {
			
			// Unlike the file variant, runtime exceptions and EvalError pass through unchanged;
			// only other checked exceptions are wrapped.
			if( ex instanceof RuntimeException ) {
				throw (RuntimeException)ex;
			} else if( ex instanceof EvalError ) {
				throw (EvalError)ex;
			} else {
				throw new RuntimeException( "Cannot parse bsh class '" + className + "'", ex );
			}
			
		}
		
	}

	public static String addStandardImports( String script ) {
		
		File defaultImportsFile = new File( Fullname.fullname( "config/bsh_default_imports.bsh" ) );
		// A readable config/bsh_default_imports.bsh replaces the built-in list entirely. If
		// reading it fails, a warning is logged and the built-in imports are used.
		if( defaultImportsFile.exists() ) {
			try {
				return FileUtils.readFile( defaultImportsFile ).toString() + "\n" + script;
			} catch( Exception ex ) {
				BsmLogger.logger.warn( "Cannot load file " + defaultImportsFile, ex );
			}
		}
		
		StringList sb = new StringList( "\n" );
		sb.add( "import com.cyteto.v20.application.*;" );
		sb.add( "import com.cyteto.v20.datastore.*;" );
		sb.add( "import com.cyteto.v20.document.*;" );
		sb.add( "import com.cyteto.v20.util.*;" );
		sb.add( "import com.cyteto.v20.*;" );
		
		return sb.toString() + "\n" + script;
		
	}

	public static String getClassName( File bshFile ) {
		
		String className = bshFile.getName();
		// Only the last extension is cut: a.b.bsh gives a.b, and a name without a dot is returned
		// whole.
		int dotIndex = className.lastIndexOf( '.' );
		if( dotIndex != -1 ) {
			className = className.substring( 0, dotIndex );
		}
		return className;
		
	}

	public static void reloadScripts() {
		BshClassPool.reloadScripts();
	}
	
	public static void develop( Object... objects ) {
		
		ContextParameters parameters = new ContextParameters();
		File file = null;
		
		try {
			
			file = new File( Fullname.fullname( "scripts/Develop.java" ) );
			
			String key = null;
			
			// Arguments alternate key and value, so develop("a", 1, "b", x) puts a and b. A
			// trailing key without a value is dropped, and a key that is not a String fails the
			// cast and is only logged.
			for( Object object : objects ) {
				
				if( key == null ) {
					key = (String)object;
				} else {
					parameters.put( key, object );
					key = null;
				}
				
			}
			
			runAsClass( file, parameters );
			
		} catch( Exception ex ) {
			BsmLogger.log( ex );
		} finally {
			// The pool is dropped after every call, so each call recompiles Develop.java.
			if( file != null ) {
				BshClassPool.getInstance().unpool( file );
			}
		}
		
	}
	
}
