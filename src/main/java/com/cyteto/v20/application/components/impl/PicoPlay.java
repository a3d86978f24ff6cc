/*
 * Console experiment with a DefaultPicoContainer. It registers Module, fetches an instance,
 * unregisters it, registers Module again and fetches again. After each step it prints the local
 * variable with a numbered prefix, so the output shows when the Module constructor runs relative
 * to each step.
 */
package com.cyteto.v20.application.components.impl;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

public class PicoPlay {

    public static void main ( String[] args ) {
        new PicoPlay();
    }


    public PicoPlay () {


        Module module = null;


        MutablePicoContainer container = new DefaultPicoContainer();

        container.registerComponentImplementation( Module.class );
        // Prints null, because no instance has been fetched yet.
        System.out.println( "000 " + module );
        module = (Module) container.getComponentInstanceOfType( Module.class );
        System.out.println( "111 " + module );


        container.unregisterComponentByInstance( module );
        // The local variable still refers to the first instance, since nothing has reassigned it.
        System.out.println( "222 " + module );


        container.registerComponentImplementation( Module.class );
        System.out.println( "333 " + module );

        // Fetches from the fresh registration and replaces the local reference.
        module = (Module) container.getComponentInstanceOfType( Module.class );
        System.out.println( "444 " + module );


    }


    /**
     * Module prints a line from its constructor and from each lifecycle method. Nothing in this
     * class calls start, stop or dispose.
     */
    public static class Module {


        public Module () {
            System.out.println( "module created" );
        }


        public void start () {
            System.out.println( "module started" );
        }


        public void stop () {
            System.out.println( "module stopped" );
        }


        public void dispose () {
            System.out.println( "module disposed" );
        }


    }


}
