/*
 * Helpers for a PicoContainer: unregistering all adapters, building a text dump of the container
 * and its parents, and running reload, start and stop across its components. Reload and start walk
 * the adapters sorted by ReloadOrder, which puts reloadable adapters first by their getOrder
 * value; stop walks them in reverse. unwrapReloadable is shared by that comparator and by reload,
 * so its ClassCastException for an unsupported adapter type can come out of any sort. The debug
 * helper logs, for an unsatisfied-dependency error, which needed classes an Application can
 * supply.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.GuiComponent;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.NotReloadableComponentAdapter;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapter;
import com.cyteto.v20.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.Startable;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;
import org.picocontainer.defaults.DecoratingComponentAdapter;
import org.picocontainer.defaults.InstanceComponentAdapter;
import org.picocontainer.defaults.UnsatisfiableDependenciesException;

public class PicoUtils {

	/**
	 * Stateless comparator shared by reload and start; it puts reloadable adapters first, ordered
	 * by their getOrder value.
	 */
	private static final ReloadOrder RELOAD_ORDER = new ReloadOrder();

	/**
	 * The same ordering reversed, used by stop so components stop in the opposite order to the one
	 * start uses.
	 */
	private static final Comparator<ComponentAdapter> REVERSE_RELOAD_ORDER = Collections
			.reverseOrder( RELOAD_ORDER );

	private static Logger logger = BsmLogger.logger;

	static public void clear( MutablePicoContainer container ) {

		// The adapters are copied first, so the loop does not walk the container's own collection
		// while unregistering from it.
		List<ComponentAdapter> components = new ArrayList<ComponentAdapter>(
				container.getComponentAdapters() );

		Iterator<ComponentAdapter> i = components.iterator();
		while ( i.hasNext() ) {
			ComponentAdapter adapter = i.next();
			container.unregisterComponent( adapter.getComponentKey() );
		}

	}

	/**
	 * Same dump with a default width of 140 characters.
	 */
	static public String debugPico( PicoContainer container ) {

		return debugPico( container, 140 );

	}

	/**
	 * Builds a text dump: the container's toString, then one line per adapter, then the parent's
	 * dump. Each line has a kind tag, the key and the component text, and each column is fitted to
	 * width/2+1 characters, which is 71 for width 140. The lines go into a TreeSet, so they come
	 * out sorted, with every 'A (instance)' line before any 'B (class)' line, and identical lines
	 * are shown once.
	 */
	static public String debugPico( PicoContainer container, int width ) {

		StringBuffer result = new StringBuffer();

		result.append( container.toString() + "\n"
				+ "Adapters:" + "\n" );

		TreeSet<String> sorted = new TreeSet<String>();

		Iterator<ComponentAdapter> i = container
				.getComponentAdapters().iterator();
		while ( i.hasNext() ) {

			ComponentAdapter adapter = i.next();
			// Spaces are appended to each text before cutToFit, so short keys and components are
			// padded out toward the column width.
			String empty = StringUtils.repeat( " ", width / 2 + 1 );

			String key = adapter.getComponentKey().toString();
			key = StringUtils
					.cutToFit( key + empty, width / 2 + 1, StringUtils.CUT_END,
							"..." );

			String component = null;
			if ( adapter instanceof InstanceComponentAdapter ) {

				key = "A (instance) " + key;
				// Instance adapters show the held object's toString; class adapters show only the
				// implementation class.
				component = adapter.getComponentInstance( container ).toString();

			} else {

				key = "B (class)    " + key;
				component = adapter.getComponentImplementation().toString();

			}
			// Newlines are flattened so each adapter stays on one line of the dump.
			component = component.replace( '\n', ' ' );

			sorted.add( key + "    "
					+ StringUtils.cutToFit( component + empty, width / 2 + 1,
							StringUtils.CUT_END, "..." ) );

		}

		result.append( CollectionUtils.toString( sorted, "\n" ) );

		// Recurses up the parent chain with the same width, so the root container's dump comes
		// last.
		if ( container.getParent() != null ) {
			result.append( "\n\nParent: " + debugPico( container.getParent(), width ) );
		}

		return result.toString();

	}

	/**
	 * Calls reload on each reloadable adapter, in ReloadOrder. An adapter that is a
	 * ReloadableComponentAdapter, or directly decorates one, is reloaded, and a
	 * constructor-injection adapter is skipped. Any other adapter type makes unwrapReloadable
	 * throw ClassCastException out of this method, either during the sort or in the loop.
	 */
	static public void reload( PicoContainer container )
			throws ClassCastException {

		SortedSet<ComponentAdapter> reloadOrder =
				new TreeSet<ComponentAdapter>( RELOAD_ORDER );
		reloadOrder.addAll( container.getComponentAdapters() );

		Iterator<ComponentAdapter> i = reloadOrder.iterator();

		while ( i.hasNext() ) {
			ComponentAdapter componentAdapter = i.next();

			ReloadableComponentAdapter reloadable =
					unwrapReloadable( componentAdapter );

			if ( reloadable != null ) {

				reloadable.reload();

			}

		}

	}

	/**
	 * Starts Startable components in ReloadOrder. Components whose implementation is a
	 * GuiComponent are started only when withGui is true. Each instance is obtained through its
	 * adapter, which may create it. A failure while creating or starting one component is logged,
	 * and the loop moves on to the next.
	 */
	static public void start( PicoContainer container, boolean withGui ) {

		try {

			SortedSet<ComponentAdapter> reloadOrder =
					new TreeSet<ComponentAdapter>( RELOAD_ORDER );
			reloadOrder.addAll( container.getComponentAdapters() );

			Iterator<ComponentAdapter> i = reloadOrder.iterator();
			while ( i.hasNext() ) {

				ComponentAdapter adapter = i.next();
				Class<?> componentClass =
						adapter.getComponentImplementation();

				boolean guiComponent =
						GuiComponent.class.isAssignableFrom( componentClass );

				// Same as: not a GUI component, or GUI components allowed.
				if ( ( guiComponent && withGui ) || ( !guiComponent ) ) {

					if ( Startable.class
							.isAssignableFrom( componentClass ) ) {

						try {

							((Startable) adapter.getComponentInstance( container ))
									.start();

						} catch ( Exception ex ) {

							logger.error( "Warning: an error occured, while starting component: "
									+ adapter + ". Will continue operations.",
									ex );

						}

					}

				}

			}

		} catch ( UnsatisfiableDependenciesException ex ) {
			// Logs a full container dump before rethrowing, to show which adapters were
			// registered.
			Server.getServer().log( debugPico( container ) );
			throw ex;
		}

	}

	/**
	 * Stops Startable components in reverse ReloadOrder; as in start, each failure is logged and
	 * the remaining components are still stopped.
	 */
	static public void stop( PicoContainer container ) {

		logger.debug( "Stopping application components " );

		SortedSet<ComponentAdapter> reloadOrder =
				new TreeSet<ComponentAdapter>( REVERSE_RELOAD_ORDER );
		reloadOrder.addAll( container.getComponentAdapters() );

		Iterator<ComponentAdapter> i =
				reloadOrder.iterator();
		while ( i.hasNext() ) {

			ComponentAdapter adapter = i.next();

			if ( Startable.class.isAssignableFrom( adapter
					.getComponentImplementation() ) ) {

				try {

					((Startable) adapter.getComponentInstance( container )).stop();

				} catch ( Exception ex ) {

					logger.error( "Warning: an error occured, while stopping component: "
							+ adapter + ". Will continue operations.", ex );

				}

			}

		}

	}

	/**
	 * Registers the instance under its runtime class as key.
	 */
	static public ComponentAdapter reloadable( Object instance ) {
		return reloadable( instance.getClass(), instance );
	}

	/**
	 * Wraps an instance adapter in ReloadableComponentAdapter, the first shape unwrapReloadable
	 * accepts.
	 */
	static public ComponentAdapter reloadable( Object key,
			Object instance ) {

		return new ReloadableComponentAdapter( new InstanceComponentAdapter(
				key, instance ) );

	}

	static public ComponentAdapter ignoreReload( Object key, Object instance ) {

		return new NotReloadableComponentAdapter( key, instance );

	}

	/**
	 * Returns the reloadable adapter behind the given one, looking at most one decoration level
	 * deep. A ConstructorInjectionComponentAdapter yields null. Every other shape throws
	 * ClassCastException, including a decorating adapter whose delegate is not reloadable.
	 * ReloadOrder and reload both rely on this, so adapters sorted or reloaded must fit one of
	 * these cases.
	 */
	static public ReloadableComponentAdapter unwrapReloadable(
			ComponentAdapter componentAdapter ) {

		ReloadableComponentAdapter reloadable = null;

		if ( componentAdapter instanceof ReloadableComponentAdapter ) {

			reloadable =
					(ReloadableComponentAdapter) componentAdapter;

		} else if ( componentAdapter instanceof DecoratingComponentAdapter
				&& ( ( (DecoratingComponentAdapter) componentAdapter )
						.getDelegate() ) instanceof ReloadableComponentAdapter ) {

			reloadable =
					(ReloadableComponentAdapter) ( ( (DecoratingComponentAdapter) componentAdapter )
							.getDelegate() );

		} else if ( componentAdapter instanceof ConstructorInjectionComponentAdapter ) {

			// accepted, but not reloadable: result stays null

		} else {

			throw new ClassCastException( "Not a reloadable component adapter: "
					+ componentAdapter );

		}

		return reloadable;

	}

	/**
	 * Logs whether the application can supply a component for each class in the exception's
	 * unsatisfiable dependencies: 'OK' with the instance, or 'NO SUCCESS'. Iterable entries are
	 * expanded one level, and any other entry is logged as it is.
	 */
	static public void debug( Application application,
			UnsatisfiableDependenciesException exception ) {

		Set<Class> unsatisfied = new HashSet<Class>();

		Iterator i = exception.getUnsatisfiableDependencies()
				.iterator();
		while ( i.hasNext() ) {

			Object dependency = i.next();
			if ( dependency instanceof Iterable ) {

				Iterator i2 = ( (Iterable) dependency ).iterator();
				while ( i2.hasNext() ) {

					Object cls = i2.next();

					if ( cls instanceof Class ) {

						Object instance = application
								.getComponentOfType( (Class) cls );

						if ( instance == null ) {

							application.log( "NO SUCCESS: " + cls );

							unsatisfied.add( (Class) cls );

						} else {

							application.log( "OK: " + cls + " ("
									+ instance + ")" );

						}

					} else {

						application.log( cls + "\n" );

					}

				}

			} else {

				application.log( dependency + "\n" );

			}

		}

	}

}
