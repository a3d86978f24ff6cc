/*
 * Component adapter for a fixed object. It wraps the object in picocontainer's
 * InstanceComponentAdapter and passes that to ReloadableComponentAdapter. Its reload drops the
 * instance held in the inherited reference only when that instance does not implement Reloadable.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.Reloadable;

import org.picocontainer.defaults.InstanceComponentAdapter;

public class NotReloadableComponentAdapter extends ReloadableComponentAdapter {

    private static final long serialVersionUID = 1L;


    public NotReloadableComponentAdapter ( final Object instance ) {
        // Registers the instance under its runtime class as the key.
        this( instance.getClass(), instance );
    }


    public NotReloadableComponentAdapter ( final Object key, final Object instance ) {
        super( new InstanceComponentAdapter( key, instance ) );
    }


    @Override
    public void reload () {
        // Clears the inherited reference only when it holds an instance that is not Reloadable. A
        // null or Reloadable instance is left as it is.
        Object instance = instanceReference.get();
        if ( instance != null && !( instance instanceof Reloadable ) ) {
            instanceReference.set( null );
        }
    }


    @Override
    public String toString () {
        return "not reloadable: " + super.getDelegate();
    }

}
