/*
 * A DefaultPicoContainer that, when a lookup finds no component for a key, asks the supplied
 * ComponentFactory to build one and registers it under that key. Later lookups then find the
 * registered instance instead of asking the factory again. The four constructors mirror
 * DefaultPicoContainer's and only add the factory.
 */
package com.cyteto.v20.util;

import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.ComponentAdapterFactory;
import org.picocontainer.defaults.DefaultPicoContainer;

public class ComponentFactoryEnabledPicoContainer extends DefaultPicoContainer {

    private ComponentFactory componentFactory;

    public ComponentFactoryEnabledPicoContainer( ComponentAdapterFactory componentAdapterFactory,
            PicoContainer parent, ComponentFactory componentFactory ) {
        super( componentAdapterFactory, parent );
        this.componentFactory = componentFactory;
    }

    public ComponentFactoryEnabledPicoContainer( PicoContainer parent, ComponentFactory componentFactory ) {
        super( parent );
        this.componentFactory = componentFactory;
    }

    public ComponentFactoryEnabledPicoContainer( ComponentAdapterFactory componentAdapterFactory,
            ComponentFactory componentFactory ) {
        super( componentAdapterFactory );
        this.componentFactory = componentFactory;
    }

    public ComponentFactoryEnabledPicoContainer( ComponentFactory componentFactory ) {
        super();
        this.componentFactory = componentFactory;
    }

    @Override
    public Object getComponentInstance( Object key ) {
        Object component = super.getComponentInstance( key );
        if ( component == null ) {
            component = componentFactory.createComponent( key );
            // Registering the new instance lets the next lookup for this key succeed in
            // super.getComponentInstance.
            registerComponentInstance( key, component );
        }
        return component;
    }

}
