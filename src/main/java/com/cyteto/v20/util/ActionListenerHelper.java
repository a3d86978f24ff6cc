package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.log4j.Logger;

/**
 *  An ActionListener implementation that provides a little more convenience for ActionListeners than
 *  the default does. While the default ActionListener only has plain "actionPerformed( ActionEvent e )"
 *  methods, this implementation will perform a couple of checks, and possibly pass a String as third
 *  parameter with additional information.
<br>
In order to use it, use the constructor in a component, and pass your ActionListener as 
<code> Object to the constructor. Review the following two examples:
<pre>
// Define the actual ActionListener
public class TestFrame {

  public void open_Click( ActionEvent e, Object source ) {
    // this method may return any object type, but \"void\" is good.
  }

  public void ok( ActionEvent e, Object source, String sourceOption ) {
    // this method has a third parameter.
    // If an action event is caught from the ok button with action command \"ok_mode\"
    // a method ok_mode is searched first, without the third parameter. If not found,
    // a second lookup for a method ok is performed with the third parameter \"mode\".
    // It is recommended to use this mechanism of differentiating between more sources
    // if two similar events with different source types come from the same object.
    // Connecting a check box with a button always causes comflicts, if the same listener
    // is used. Use the above method with the third parameter then.
  }  

  public void cancel_Click( ActionEvent e, Object source ) {
  }
}
</pre>
<br>
Then, use the ActionListener as follows:
<pre>
public class DummyComponent extends Container {

  public DummyComponent {
    JMenuItem mi = new JMenuItem();
    mi.setActionCommand( \"cancel_Click\" );  // Just any name that is supported by ActionListenerHelper
    mi.addActionListener( new ActionListenerHelper( new TestFrame() ) );
  }
}
</pre>
However, it is always recommended to use ActionListenerHelper as secondary listener:
<pre>
public class DummyComponent extends Container {

  private ActionListener forwardActionListener;

  public DummyComponent {
    JMenuItem mi = new JMenuItem();
    mi.setActionCommand( \"cancel_Click\" );  // Just any name that is supported by ActionListenerHelper
    mi.addActionListener( new ActionListenerHelper( forwardActionListener, new TestFrame() ) );
  }

  public void setForwardActionListener( ActionListener newListener ) {
    forwardActionListener = newListener;
  }
}
</pre>
<br>
Then, it is possible to catch "before" events in the forwardActionListener.
If the ActionListenerHelper handles an event successfully, it will return true, else it will return
false. In other words, if its return value is true, quit your additional work. It will probably pass
the methods convenience filters. */

public class ActionListenerHelper implements ExtendedActionListener, Serializable {
    

    private static final long serialVersionUID = 1L;
    
    
    private static Logger logger = Logger.getLogger( "bsm.util.ActionListenerHelper" );


    private Object primaryHandler;

    private ActionListenerHelper secondaryHandler;

    // Method names must start with a lowercase character.
    // If the action command doesn't start with a lowercase character, it will be converted.
    private transient Map<String, Method> cachedMethods = new HashMap<String, Method>();


    /**
     * Constructor. Creates an ActionListenerHelper using the specified action listener. */
    public ActionListenerHelper( Object actionListener ) {
        primaryHandler = actionListener;
    }


    /**
     * Constructor. Creates an ActionListenerHelper using the specified primary action listener,
     * but with a fallback secondary ActionListener.
    <br><br>
    Please see above to understand how this class works. */
    public ActionListenerHelper( Object primaryHandler, Object secondaryHandler ) {
        this.primaryHandler = primaryHandler;
        if( secondaryHandler instanceof ActionListenerHelper ) {
            this.secondaryHandler = (ActionListenerHelper)secondaryHandler;
        } else {
            this.secondaryHandler = new ActionListenerHelper( secondaryHandler );
        }
    }


    /**
     * Constructor. Creates an ActionListenerHelper using this class itself as action listener. You
     * are invited to derive classes from it, and implement methods named after the action commands,
     * taking ( ActionEvent, Object ), which will be automatically called on the events.
     */
    public ActionListenerHelper() {
        primaryHandler = this;
    }


    /**
     * Finds out if the event would be successfully handled. */
    public boolean doesHandle( ActionEvent actionEvent ) {
        boolean doesHandle = false;
        try {
            doesHandle = handle( actionEvent, false );
        } catch( Throwable ex ) {
            // Just in case, let's hope this doesn't happen
            BsmLogger.logger.fatal( "Error testing action handling for event " + actionEvent, ex );
        }
        if( !doesHandle && secondaryHandler != null ) {
            doesHandle = secondaryHandler.doesHandle( actionEvent );
        }
        return doesHandle;
    }


    /**
     * Forwards the event to a preexisting method with the primaryHandler ActionListener. If the
     * method exists, it will be called. In that case, the event has handled successfully.
     * Returns true in that case and false if not.<br>
     * Also, if the secondaryHandler ActionListener exists, that will be called. It may handle the
     * event if it exists.
     */
    public boolean handle( ActionEvent actionEvent ) throws InvocationTargetException {

        boolean doesHandle = false;
        doesHandle = handle( actionEvent, true );
        if( !doesHandle && secondaryHandler != null ) {
            doesHandle = secondaryHandler.handle( actionEvent );
        }
        return doesHandle;
    }


    
    private boolean handle( ActionEvent actionEvent, boolean doHandle ) throws InvocationTargetException {
        boolean handled = false;
                
        String suffix = null;
        
        String actionCommand = actionEvent.getActionCommand();

        String methodName = actionCommand;
        methodName = methodName.substring( 0, 1 ).toLowerCase() 
                + methodName.substring( 1 );
        methodName = methodName.replace( ' ', '_' );
        Method method = getCachedMethods().get( methodName );
        
        Class[] paramTypes = new Class[2];
        Object[] params = new Object[2];
        Class[] paramTypesSuffix = new Class[3];
        Object[] paramsSuffix = new Object[3];
            
        if( method == null && !getCachedMethods().containsKey( methodName ) ) {
            
            Object source = actionEvent.getSource();

            paramTypes[0] = actionEvent.getClass();
            paramTypes[1] = source.getClass();
            
            method = MethodUtils.getMatchingAccessibleMethod( primaryHandler.getClass(), 
                    methodName, paramTypes );
            
            int sepIndex = actionCommand.indexOf( '_' );
            if( method == null && sepIndex != -1 ) {
                suffix = actionCommand.substring( sepIndex + 1 );
                methodName = actionCommand.substring( 0, sepIndex );
                methodName = methodName.substring( 0, 1 ).toLowerCase() 
                        + methodName.substring( 1 );
                methodName = methodName.replace( ' ', '_' );
                paramTypesSuffix[0] = ActionEvent.class;
                paramTypesSuffix[1] = source.getClass();
                paramTypesSuffix[2] = String.class;
                method = MethodUtils.getMatchingAccessibleMethod( primaryHandler.getClass(), 
                        methodName, paramTypesSuffix );
            }
        
            getCachedMethods().put( methodName, method );
        }
            
        handled = method != null;
        if( doHandle && method != null ) {
            Object[] parameters = null;
            if( method.getParameterTypes().length == 2 ) {
                // short signature
                params[0] = actionEvent;
                params[1] = actionEvent.getSource();
                    
                parameters = params;
            } else {
                // long signature with suffix
                paramsSuffix[0] = actionEvent;
                paramsSuffix[1] = actionEvent.getSource();
                paramsSuffix[2] = suffix;
                parameters = paramsSuffix;
            }

            try {
                method.invoke( primaryHandler, parameters );
            } catch( IllegalAccessException ex ) {
                logger.fatal( "Error in action (IllegalAccessException) " + actionEvent, ex );
            } catch( IllegalArgumentException ex ) {
                logger.fatal( "Error in action (IllegalArgumentException) " + actionEvent, ex );
            }
        }
        return handled;
    }
    

    private Map<String, Method> getCachedMethods() {
        if( cachedMethods == null ) {
            cachedMethods = new HashMap<String, Method>();
        }
        return cachedMethods;
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        handle( actionEvent );
    }


} // end of class
