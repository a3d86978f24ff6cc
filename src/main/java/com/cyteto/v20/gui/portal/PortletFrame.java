/*
 * Wraps a portlet's client view in a frame view that carries the portlet's title and the controls
 * for moving, removing, expanding, collapsing, reloading, customizing and swapping the portlet's
 * factory class. Each control changes the portlet or the portal layout and then calls
 * reinstallView on the shared PortalView. Controls that change layout or the expanded state also
 * save the portal config first, so what is stored matches what is shown. The "PortletClass"
 * document value backs a factory selector, and confirming that selector runs confirm, which
 * switches the slot to the chosen class.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.rav.RavBasedView;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class PortletFrame extends RavBasedView {

    private Portlet portlet;
    private PortalView portalView;
    private PortletManager portletManager;



    public PortletFrame( View client, PortalView portletTab, Portlet portlet,
            PortletManager portletManager ) {
        super( client.getApplication() );
        this.portalView = portletTab;
        this.portlet = portlet;
        this.portletManager = portletManager;

        // Seeds the selector with the current factory class; the OnConfirm property routes a
        // confirmation to the confirm action.
        document.addValue( "PortletClass",
                new Value( portlet.getFactoryClass() ) );
        document.setProperty( "PortletClass", "Collection",
                "PortletFactories" );
        document.setProperty( "PortletClass", "CaptionsCategory", "Intro" );
        document.setProperty( "PortletClass", "OnConfirm",
                "actionEvent:Confirm" );
        // The css class and the "Customize" definition are set before runRav, so they are in place
        // when the view is built.
        if( getCustomize() ) {
            addCssClass( "portlet-edit" );
            define( "Customize" );
        }
        else {
            addCssClass( "portlet" );
        }
        // Embeds the portlet's own view under the name "ClientTable".
        addSubView( new Geometry(), client, "ClientTable", ( String )null );
        if( portlet.getExpanded() ) {
            define( "Expanded" );
        }
        setActionListener( new ActionListenerHelper( this ) );
        // The title caption is set only after runRav, from the portlet's title.
        runRav();
        ( ( LabelComponent )getFromTab( null, "Title" ) )
                .setCaption( portlet == null ? "" : portlet.getTitle() );
    }



    private boolean getCustomize() {
        return portlet.getCustomize();
    }



    /**
     * Moves the frame by (-1, 0), then saves and reinstalls; the other three move actions do the
     * same with their own offsets.
     */
    public void left( ActionEvent action, View view ) {
        portalView.move( -1, 0, this );
        portalView.getPortalConfig().save();
        portalView.reinstallView();
    }



    public void right( ActionEvent action, View view ) {
        portalView.move( 1, 0, this );
        portalView.getPortalConfig().save();
        portalView.reinstallView();
    }



    public void up( ActionEvent action, View view ) {
        portalView.move( 0, -1, this );
        portalView.getPortalConfig().save();
        portalView.reinstallView();
    }



    public void down( ActionEvent action, View view ) {
        portalView.move( 0, 1, this );
        portalView.getPortalConfig().save();
        portalView.reinstallView();
    }



    /**
     * Unlike the move actions, removal is not followed by a save here.
     */
    public void remove( ActionEvent action, View view ) {
        portalView.removePortlet( this );
        portalView.reinstallView();
    }



    public void expand( ActionEvent action, View view ) {
        expand();
    }



    /**
     * For a ViewBasedPortlet, setExpanded writes into its PortletConfig, which is what the save
     * then stores.
     */
    public void expand() {
        portlet.setExpanded( true );
        portalView.getPortalConfig().save();
        portalView.reinstallView();
    }



    public void collapse( ActionEvent action, View view ) {
        collapse();
    }



    public void collapse() {
        portlet.setExpanded( false );
        portalView.getPortalConfig().save();
        portalView.reinstallView();
    }



    /**
     * Reloads and redraws without saving, since no stored setting changes.
     */
    public void reload( ActionEvent action, View view ) {
        portlet.reloadPortlet();
        portalView.reinstallView();
    }



    public void properties( ActionEvent action, View view ) {
        // Toggles only the portlet's own customize flag; entering customize mode also expands it,
        // and nothing is saved.
        boolean customizeMode = ! portlet.getCustomize();
        portlet.setCustomize( customizeMode );
        if( customizeMode ) {
            portlet.setExpanded( true );
        }
        portalView.reinstallView();
    }



    public void confirm( ActionEvent action, View view ) {
        PortletConfig portletConfig = portlet.getConfig();
        // Runs only when the selected class differs from the config's class; confirming an
        // unchanged selection does nothing.
        if( ! J.equal( portletConfig.getFactoryClass(),
                document.stringValue( "PortletClass" ) ) ) {
            String className = document.stringValue( "PortletClass" );
            portletConfig.setFactoryClass( className );
            // The config is updated in place with the new class and a free index for that class
            // before the portlet is created from it.
            portletConfig.setInstanceIndex( PortalManager.getInstance(
                    application ).findFreeInstanceIndex( className ) );
            try {
                Portlet newPortlet = portletManager
                        .createNewPortletForClassname( portalView,
                                portletConfig );
                // The frame keeps its old portlet when the new one has the same class or could
                // not be created.
                if( newPortlet != null && ! J.equal( newPortlet.getClass(), portlet.getClass() ) ) {
                    portlet = newPortlet;
                }
            }
            catch( ClassNotFoundException ex ) {
                // A missing class is shown to the user, but the config still keeps the new class
                // and is saved below.
                application.show( ex );
            }
            portalView.updateConfig();
            portalView.getPortalConfig().save();
            portalView.reinstallView();
        }
    }



    public Portlet getPortlet() {
        return portlet;
    }

}
