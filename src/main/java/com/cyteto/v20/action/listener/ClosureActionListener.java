/*
 * Adapts a Groovy closure to ExtendedActionListener: each event becomes the closure's single
 * argument, and exceptions it throws propagate.
 */
package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;

import groovy.lang.Closure;

import java.awt.event.ActionEvent;

public class ClosureActionListener implements ExtendedActionListener
{

    private Closure<?> c;

    public ClosureActionListener( Closure<?> c )
    {
        this.c = c;
    }

    
    public void actionPerformed( ActionEvent actionEvent )
    throws Exception
    {
        c.call( actionEvent );
    }

}
