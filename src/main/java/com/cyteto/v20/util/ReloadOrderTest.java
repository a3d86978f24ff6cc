/*
 * Checks that a TreeSet built on a ReloadOrder comparator yields reloadable component adapters in
 * order of their order values, lowest first. Two inner stub adapters with fixed orders of -9000
 * and 1000 go into the set, and iteration must show the lower one first whatever the insertion
 * order. The stubs wrap a null delegate and return null or do nothing for every container call, so
 * the getOrder results are the only values that differ between them.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapter;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jmock.MockObjectTestCase;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.PicoContainer;
import org.picocontainer.PicoInitializationException;
import org.picocontainer.PicoIntrospectionException;
import org.picocontainer.PicoVerificationException;

public class ReloadOrderTest extends MockObjectTestCase {

    
    public ReloadOrderTest( String arg0 ) {
        super( arg0 );
    }
    
        
    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }


    /**
     * Adds c1 then c2 and checks the order, then adds c2 and c1 again in reverse. The first two
     * elements seen must still be c1 then c2, so the result cannot depend on the order of
     * insertion.
     */
    @SuppressWarnings("unchecked")
    public void testOrder() {
    
        // The set's ordering comes entirely from ReloadOrder, so its handling of the two order
        // values is exactly what the assertions check.
        final SortedSet<ComponentAdapter> set = 
            new TreeSet<ComponentAdapter>( new ReloadOrder() );
        
        final C1 c1 = new C1( null );
        final C2 c2 = new C2( null );
        
        set.add( c1 );
        set.add( c2 );
        
        Iterator<ComponentAdapter> i = set.iterator();
        assertSame( c1, i.next() );
        assertSame( c2, i.next() );
        
        set.add( c2 );
        set.add( c1 );
        
        i = set.iterator();
        assertSame( c1, i.next() );
        assertSame( c2, i.next() );
        
    }
    
    
    /**
     * Stub adapter reporting order -9000, the one expected first; all its other adapter methods
     * are empty.
     */
    class C1 
        extends ReloadableComponentAdapter
        implements ComponentAdapter, OrderedReloadable {
        public C1( final ComponentAdapter delegate ) {
            super( delegate );
        }
        
        public Class getComponentImplementation() {
            return null;
        }

        public Object getComponentInstance()
        throws PicoInitializationException, PicoIntrospectionException {
            return null;
        }

        public Object getComponentKey() {
            return null;
        }

        public PicoContainer getContainer() {
            return null;
        }

        public void setContainer(PicoContainer picoContainer) {
        }

        public void verify() throws PicoVerificationException {
        }
        
        public int getOrder() {
            return -9000;
        }
        
        public void reload() {}
    }

    
    /**
     * Same stub as C1 but with order 1000, the value expected to sort after -9000.
     */
    class C2 
        extends ReloadableComponentAdapter
        implements ComponentAdapter, OrderedReloadable {
        public C2( final ComponentAdapter delegate ) {
            super( delegate );
        }
        
        public Class getComponentImplementation() {
            return null;
        }

        public Object getComponentInstance()
        throws PicoInitializationException, PicoIntrospectionException {
            return null;
        }

        public Object getComponentKey() {
            return null;
        }

        public PicoContainer getContainer() {
            return null;
        }

        public void setContainer(PicoContainer picoContainer) {
        }

        public void verify() throws PicoVerificationException {
        }
        
        public int getOrder() {
            return 1000;
        }
        
        public void reload() {}
    }
}
