/*
 * Caches compiled BeanShell classes in one commons-pool object pool per class name, so each script
 * is compiled once and its instances are reused. A caller fetches an instance by file, or by name
 * and code, runs it, and releases it back to the pool for its class name. Unpooling a name or
 * reloading drops the pool, so the next fetch builds a new pool and recompiles. All public
 * instance methods lock this object, so pool lookup and creation do not race.
 */
package com.cyteto.v20.scripting.bsh;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;

public class BshClassPool extends SoftReferenceObjectPool implements ServerComponent {

	/**
	 * Keyed by class name, either as BshUtils.getClassName derives it from a file or as the caller
	 * passes it; the file's folder is not part of the key.
	 */
	Map<String, ObjectPool> poolsForClasses = new HashMap<>();
	
	private boolean softPooling;	// If disabled, use a never dropping pool
			
	public BshClassPool() {
		this( true );
	}
	
	public BshClassPool( boolean softPooling ) {
		
		this.softPooling = softPooling;
		
	}
	
	public synchronized CompiledBshClass fetch( File bshFile ) throws Exception {
		
		ObjectPool poolForClass = getPool( bshFile );
		
		return (CompiledBshClass)poolForClass.borrowObject();
		
	}

	/**
	 * Synchronized, like fetch and release. Removing the pool makes the next fetch recompile
	 * from the file; instances already borrowed are silently not returned.
	 */
	public synchronized void unpool( File bshFile ) {
		String className = BshUtils.getClassName( bshFile );
		poolsForClasses.remove( className );
	}

	public synchronized CompiledBshClass fetch( String className, String bshCode ) throws Exception {
		
		ObjectPool poolForClass = getPool( className, bshCode );
		
		return (CompiledBshClass)poolForClass.borrowObject();
		
	}

	public synchronized void unpool( String className ) {
		poolsForClasses.remove( className );
	}

	public synchronized void release( CompiledBshClass compiled ) {
		
		// The pool is found by the instance's own class name. If unpool or reload removed that
		// pool meanwhile, the instance is simply dropped, and any error from returnObject is
		// swallowed.
		ObjectPool poolForClass = poolsForClasses.get( compiled.getClassName() );
		
		try {
			if( poolForClass != null ) {
				poolForClass.returnObject( compiled );
			}
		} catch( Exception ignore ) {
		}
		
	}
	
	private ObjectPool getPool( File bshFile ) {
		
		String className = BshUtils.getClassName( bshFile );
		
		ObjectPool o = poolsForClasses.get( className );
		
		if( o == null ) {
			
			// A soft pool lets the garbage collector reclaim idle instances under memory pressure;
			// the stack pool holds strong references to its idle instances.
			if( softPooling ) {
				o = new SoftReferenceObjectPool( new BshClassFactory( bshFile ) );
			} else {
				o = new StackObjectPool( new BshClassFactory( bshFile ) );
			}
			
			poolsForClasses.put( className, o );
			
		}
		
		return o;
		
	}

	private ObjectPool getPool( String className, String bshCode ) {
		
		// An existing pool for the name is reused as it is, so bshCode passed with a later fetch
		// is ignored until the name is unpooled or reloaded.
		ObjectPool o = poolsForClasses.get( className );
		
		if( o == null ) {
			
			if( softPooling ) {
				o = new SoftReferenceObjectPool( new BshClassFactory( className, bshCode ) );
			} else {
				o = new StackObjectPool( new BshClassFactory( className, bshCode ) );
			}
			poolsForClasses.put( className, o );
			
		}
		
		return o;
		
	}

	/**
	 * Compiles each new pooled instance from the file if one was given, otherwise from the stored
	 * name and code. Validation always passes, and activation, passivation and destruction do
	 * nothing.
	 */
	private class BshClassFactory implements PoolableObjectFactory {
		
		private File bshFile;
		
		private String className;
		private String bshCode;

		public BshClassFactory( File bshFile ) {
			this.bshFile = bshFile;
		}

		public BshClassFactory( String className, String bshCode ) {
			this.className = className;
			this.bshCode = bshCode;
		}

		@Override
		public void activateObject( Object object ) throws Exception {
		}

		@Override
		public void destroyObject( Object object ) throws Exception {
		}

		@Override
		public Object makeObject() throws Exception {
			
			if( bshFile != null ) {
				return new CompiledBshClass( bshFile );
			} else {
				return new CompiledBshClass( className, bshCode );
			}
			
		}

		@Override
		public void passivateObject( Object object ) throws Exception {
		}

		@Override
		public boolean validateObject( Object object ) {
			return true;
		}
		
	}

	@Override
	public synchronized void reload() {
		poolsForClasses.clear();
	}

	public static void reloadScripts() {
		getInstance().reload();		
	}

	public static BshClassPool getInstance() {
		return Server.getServer().getComponentOfType( BshClassPool.class );
	}

}
