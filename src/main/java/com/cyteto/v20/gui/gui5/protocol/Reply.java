/*
 * Collects everything one backend response tells the frontend: values, actions, structures,
 * problems, views, dialogs and more. Most parts stay null until a method first creates them, and
 * cleanUp drops actions and structure again when they end up empty. Views are kept in an ordered
 * list keyed by ref. show fills an entry from a Gui5EnabledView, getView finds or creates the
 * entry, and close records the ref and removes that entry.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.ClientJavascriptView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.PluginView;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The reply object sent from backend to frontend, serialized as JSON.
 */
public class Reply {


    public Values values;
    public Actions actions;
    public Answer answer;
    public Structures structure;
    public List<Problem> problems;
    public Boolean success;
    public String message;
    public Map<String, String> captions;
    public Map<String, String> formats;
    public Options options;
    public Values selections;

    public List<Gui5Ref> close;
    public Boolean clearAllProblems;
    public Set<Gui5Ref> clearProblems;
    public Dialog dialog;
    public List<View> views;
    public Boolean reload;

    public Bubbles bubbles;

    /**
     * Set once, to the current time in milliseconds, when the reply is constructed.
     */
    private long timestamp;

    public List<String> hrefs;

    public Map<String, String> state;

    public String logoutUrl;

    public List<String> clipboard;

    public Reply() {
        this.timestamp = System.currentTimeMillis();
    }

    public Values getValues() {
        if (values == null) {
            values = new Values();
        }
        return values;
    }

    public Actions getActions() {
        if (actions == null) {
            actions = new Actions();
        }
        return actions;
    }

    public Answer getAnswer() {
        if ( answer == null ) answer = new Answer();
        return answer;
    }

    /**
     * The map is created only when create is true, so a caller that only reads gets null when
     * there are no structures.
     */
    public Structures getStructures( boolean create ) {
        if ( structure == null && create ) {
            structure = new Structures();
        }
        return structure;
    }

    private List<Problem> getProblems() {
        if (problems == null) {
            problems = new ArrayList<Problem>();
        }
        return problems;
    }

    public void clearProblems() {
        clearAllProblems = true;
    }

    public void clearProblems( Set<Gui5Ref> refs ) {
        if ( clearProblems == null ) {
            clearProblems = new HashSet<Gui5Ref>();
        }
        clearProblems.addAll( refs );
    }

    public Map<String,String> getCaptions() {
        if ( captions == null ) {
            captions = new HashMap<String,String>();
        }
        return captions;
    }

    public Map<String,String> getFormats() {
        if ( formats == null ) {
            formats = new HashMap<String,String>();
        }
        return formats;
    }

    public Options getOptions() {
        if (options == null) {
            // Options are built on this reply's structures, so asking for options also creates the
            // structures.
            options = new Options( getStructures( true ) );
        }
        return options;
    }

    public Values getSelections() {
        if ( selections == null ) selections = new Values();
        return selections;
    }


    public void close( Gui5Ref ref ) {
        if ( close == null ) close = new ArrayList<Gui5Ref>();
        close.add( ref );
        // getView appends an entry if the ref has none, and remove then takes it out again, so
        // afterwards no view entry for this ref remains.
        if ( views != null ) views.remove( getView( ref, true ) );
    }


    public Dialog getDialog() {
        if ( dialog == null ) {
            dialog = new Dialog();
        }
        return dialog;
    }


    public View getView( Gui5Ref ref, boolean addToEnd ) {
        return getView( ref, null, addToEnd );
    }


    public View getView( Gui5Ref ref, Gui5EnabledView original, boolean addToEnd ) {

        if ( views == null ) {
            views = new ArrayList<View>();
        }

        // Linear search comparing refs with equals, so an existing entry is reused rather than
        // duplicated.
        for ( View view : views ) {
            if ( view.ref.equals( ref ) ) {
                return view;
            }
        }

        View view = new View( original );
        view.ref = ref;

        // With addToEnd false, the new view goes to the front, ahead of those already listed.
        if ( addToEnd ) {
            views.add( view );
        } else {
            views.add( 0, view );
        }

        return view;

    }


    public void addProblem( Problem problem ) {
        getProblems().add( problem );
    }


    public boolean hasProblems( Gui5Ref ref ) {
        if ( problems != null && ref != null ) {
            for ( Problem problem : problems ) {
                // Refs are compared by identity here, so only the very same Gui5Ref instance
                // counts as a match.
                if ( problem.ref == ref ) {
                    return true;
                }
            }
        }
        return false;
    }


    public String toString() {
        try {
            // Pretty-printed JSON with an indent of 2; if building it throws JSONException, the
            // text from J.toString is returned instead.
            return Pojos.createJson( this ).toString( 2 );
        } catch ( JSONException ex ) {
            return J.toString( this );
        }
    }


    public Bubbles getBubbles() {
        if ( bubbles == null ) bubbles = new Bubbles();
        return bubbles;
    }


    public void cleanUp() {
        if ( actions != null && actions.size() == 0 ) {
            actions = null;
        }
        if ( structure != null && structure.size() == 0 ) {
            structure = null;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }


    public List<String> getHrefs() {
        if ( hrefs == null ) hrefs = new ArrayList<>();
        return hrefs;
    }


    public List<String> getClipboard() {
        if ( clipboard == null ) clipboard = new ArrayList<>();
        return clipboard;
    }


    public void show( Gui5EnabledView view, boolean addToEnd ) {

        Gui5Ref ref = view.getRef();

        // A view with no ref, or whose ref has an empty entity, is only logged, and no view entry
        // is added.
        if ( ref == null || ref.getEntity().isEmpty() ) {
            view.getApplication().log( "View without Ref requested: "+ view.getClass().getCanonicalName() );
            return;
        }

        // An existing entry for the ref is reused, so repeated calls update that one entry in
        // place; addToEnd matters only when a new entry is created.
        View jsonView = getView( ref, addToEnd );

        String cssStyle = view.getCssStyle();
        // The style is overwritten only when the view supplies one, so a reused entry keeps its
        // earlier style otherwise.
        if ( cssStyle != null ) {
            jsonView.style = cssStyle;
        }
        jsonView.ref = ref;
        jsonView.type = view.getType();
        jsonView.caption = view.getCaption( true );

        String icon = view.getIcon();
        // A view without an icon falls back to the "ids" icon, which is passed with true instead
        // of false.
        if ( J.isNull( icon ) ) {
            jsonView.icon = GUI5.iconUrl( "ids", true );
        } else {
            jsonView.icon = GUI5.iconUrl( icon, false );
        }

        // The three instanceof checks are independent, so a view of several of these types gets
        // every matching property.
        if ( view instanceof ClientJavascriptView ) {
            ClientJavascriptView jsView = (ClientJavascriptView) view;
            jsonView.baseClass = jsView.getJavascriptBaseClass();
            jsonView.viewProperties = jsView.getJavascriptConfig();
        }

        if ( view instanceof PluginView ) {
            jsonView.url = ((PluginView)view).getUrl();
        }

        if ( view instanceof Gui5StandardView ) {
            Gui5StandardView gui5View = (Gui5StandardView)view;
            jsonView.overview = gui5View.getOverviewFieldNames();
        }

    }


}
