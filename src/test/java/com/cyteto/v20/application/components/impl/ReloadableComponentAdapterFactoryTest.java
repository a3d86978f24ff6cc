/*
 * Checks that a container built with ReloadableComponentAdapterFactory caches each component's
 * instance until its adapter is reloaded. After a reload, a plain class gets a new instance. A
 * Reloadable keeps its instance and has its reload() called.
 */
package com.cyteto.v20.application.components.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.cyteto.v20.application.components.Reloadable;

import org.junit.Test;
import org.picocontainer.defaults.DefaultPicoContainer;

public class ReloadableComponentAdapterFactoryTest {


	public static class Plain {
	}


	/**
	 * Counts reload() calls. It takes Plain in its constructor, so the container injects the
	 * cached Plain instance.
	 */
	public static class Counting implements Reloadable {
		int reloads;
		Plain plain;
		public Counting( Plain plain ) {
			this.plain = plain;
		}
		public void reload() {
			reloads++;
		}
	}


	@Test
	public void cachesUntilReloaded() {
		DefaultPicoContainer container = new DefaultPicoContainer( new ReloadableComponentAdapterFactory() );
		container.registerComponentImplementation( Plain.class );
		container.registerComponentImplementation( Counting.class );

		Plain plain = (Plain) container.getComponentInstanceOfType( Plain.class );
		Counting counting = (Counting) container.getComponentInstanceOfType( Counting.class );
		assertSame( plain, container.getComponentInstanceOfType( Plain.class ) );
		// The Plain that was injected into Counting is the same cached instance the container
		// hands out.
		assertSame( plain, counting.plain );

		( (ReloadableComponentAdapter) container.getComponentAdapter( Plain.class ) ).reload();
		( (ReloadableComponentAdapter) container.getComponentAdapter( Counting.class ) ).reload();

		// Reloading the Plain adapter drops its cached instance, so the next request builds a new
		// one.
		assertNotSame( plain, container.getComponentInstanceOfType( Plain.class ) );
		// The Reloadable instance is kept and reloaded in place, once per adapter reload.
		assertSame( counting, container.getComponentInstanceOfType( Counting.class ) );
		assertEquals( 1, counting.reloads );
	}

}
