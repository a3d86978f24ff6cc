/*
 * Packs a view's reference, type, caption, icon, style and type-specific settings into public
 * fields. The constructor copies from a Gui5EnabledView, and a null view leaves every field null.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.ClientJavascriptView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.PluginView;

import java.util.Map;
import java.util.Set;

public class View {

    public Gui5Ref ref;

    public String caption;

    public String type;

    public String icon;

    public String baseClass;

    public Set< String > overview;

    public Boolean preventHistory;

    public String style;

    public String url;

    public Map< String, Object > viewProperties;
    
    public View() {
        
    }

    public View( Gui5EnabledView view ) {
        if ( view != null ) {
            String cssStyle = view.getCssStyle();
            if ( cssStyle != null ) {
                style = cssStyle;
            }
            ref = view.getRef();
            type = view.getType();
            caption = view.getCaption( true );
            // A document flag other than NOFLAG is shown by appending its character in parentheses
            // to the caption, for example "Report" becomes "Report (c)" for a flag whose character
            // is c.
            FlagType flag = Flags.getFlag( view.getDocument() );
            if ( flag != null && flag != FlagType.NOFLAG ) {
                caption += " (" + flag.getChar() + ")";
            }
            icon = view.getIcon();
            // Without a usable icon, the fixed name "ids" is resolved with the flag true. An icon
            // from the view itself is resolved with false.
            if ( J.isNull( icon ) ) icon = GUI5.iconUrl( "ids", true );
            else icon = GUI5.iconUrl( icon, false );
            // These type checks are independent, not exclusive, so a view that is several kinds at
            // once gets baseClass, url and overview all filled.
            if ( view instanceof ClientJavascriptView ) {
                ClientJavascriptView jsView = (ClientJavascriptView) view;
                baseClass = jsView.getJavascriptBaseClass();
                viewProperties = jsView.getJavascriptConfig();
            }
            if ( view instanceof PluginView ) {
                url = ( (PluginView) view ).getUrl();
            }
            if ( view instanceof Gui5StandardView ) {
                Gui5StandardView gui5View = (Gui5StandardView)view;
                overview = gui5View.getOverviewFieldNames();
            }
        }
    }

}
