/*
 * Builds a view whose layout comes from a rav description parsed by RapidView. The source is given
 * at construction or, if null, is found on the first parse from the view's own runtime class.
 * Definitions collected through define and undefine are handed to RapidView when parseRav runs.
 * runRav parses once, on first use, and then installs the parsed view into this instance.
 */
package com.cyteto.v20.gui.rav;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;

import java.util.HashSet;
import java.util.Set;

public class RavBasedView extends View {

    private RavFileSource ravFileSource;

    protected Set< String > definitions = new HashSet< String >();

    private RapidView rav;

    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );

    public RavBasedView( Application application, RavFileSource ravFileSource ) {
        super( application );
        getDocument( true );
        this.ravFileSource = ravFileSource;
        setActionListener( actionListenerHelper );
    }

    public RavBasedView( Application application ) {
        this( application, null );
    }

    /**
     * With no source given, RavFileSource(getClass()) looks for a resource named after the runtime
     * subclass, for example MyView.rav next to MyView.
     */
    public void parseRav() {
        if ( ravFileSource == null ) {
            ravFileSource = new RavFileSource( getClass() );
        }
        rav = new RapidView( application, ravFileSource, document, definitions );
    }

    /**
     * The RapidView is built only once, and later calls reuse it, so definitions changed after the
     * first parse are not passed again.
     */
    public void runRav() {
        if ( rav == null ) {
            parseRav();
        }
        rav.install( this );
    }
    
    public void define( String definition ) {
        definitions.add( definition );
    }

    public void undefine( String definition ) {
        definitions.remove( definition );
    }

}
