/*
 * Converts a UI action to and from a single text form and gives it a readable caption. Every
 * constructor and parse path funnels through setValues, which turns "*" placeholders into null and
 * copies the parameters into a key-sorted map. This makes the text from toString canonical. equals
 * and hashCode compare only that text, so it must stay stable. parse and loadFromJSON read the
 * text through parseImpl, and createJSON writes it back as a quoted JSON string.
 */
package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONStringValue;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.CanParseJSON;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.StringList;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** 
 * The text representation of an action. Many actions are
 * represented as strings, so we need a special class for that.
 */

public class ActionString implements CanCreateJSON, CanParseJSON {
    
    
    
    /**
     * Selects between the two text forms: "/" plus the ref, or ref, field, action and optional
     * parameters.
     */
    private boolean isOpenAction;
    /**
     * Null means the action is global; setValues also stores null for a ref whose entity is "*".
     */
    private Gui5Ref ref;
    private String fieldName;
    private String actionName;
    /**
     * Always a TreeMap copy or null once set through setValues.
     */
    private Map<String, Value> parameters; 
    
    
    
    /**
     * Leaves every field unset; parse and loadFromJSON fill it in afterwards.
     */
    public ActionString() {
    }
    
    
    
    public ActionString(
        boolean isOpenAction, 
        Gui5Ref ref, 
        String fieldName, 
        String actionName, 
        Map<String, Value> parameters     
    ) {
        
        setValues(isOpenAction, ref, fieldName, actionName, parameters);
    }
    
    
    
    private void setValues(
        boolean isOpenAction, 
        Gui5Ref ref, 
        String fieldName, 
        String actionName, 
        Map<String, Value> parameters     
    ) {
        
        this.isOpenAction = isOpenAction;
        
        // Reset first so that a null ref, or one whose entity is "*", leaves the field null.
        this.ref = null;
        if ( ref != null && ! J.equal( "*", ref.getEntity() ) ) {
            this.ref = ref;
        }
        
        this.fieldName = J.equal( "*", fieldName ) ? null : fieldName;
        
        this.actionName = actionName;
        // The copy means later changes to the caller's map do not alter this action.
        this.parameters = sort( parameters );
    }
    


    /** Return the given map, having the same entries, but sorted by key.
     */
    private Map<String, Value> sort( Map<String, Value> parameters ) {

        if ( parameters == null ) {
            return null;
        }

        // A TreeMap orders keys naturally, so two maps with the same entries iterate alike
        // whatever their original order; a null key would throw here.
        Map<String, Value> sorted = new TreeMap<String, Value>();

        sorted.putAll( parameters );

        return sorted;
    }
    
    
    
    public static ActionString parse( String text ) throws 
        JSONException, UnsupportedValueTypeException {
        
        ActionString actionString = new ActionString();
        actionString.parseImpl(text );
        
        return actionString;
    }
    
    
    
    private void parseImpl( String text ) throws 
        JSONException, UnsupportedValueTypeException {
        
        // A null text fails here with a NullPointerException.
        text = text.trim(); // Just in case
        
        boolean isOpenAction = text.startsWith( "/" );
    
        if ( isOpenAction ) {
            
            // For the open form, everything after the leading slash becomes the ref, and field,
            // action and parameters stay null.
            setValues( isOpenAction, new Gui5Ref( text.substring( 1 ) ), null, null, null );
            
        } else {
            
            // Reads entity, field and action in the order toString writes them, so "*"
            // placeholders come back as "*" and are cleared by setValues.
            String entity = J.beforeFirst( text, "/" );
            text = J.afterFirst( text, "/" );
        
            String fieldName = J.beforeFirst( text, "/" );
            text = J.afterFirst( text, "/" );
        
            String actionName = text;
        
            Map<String, Value> parameters = null;
        
            // Parameters exist only when another slash follows the action name; the remainder must
            // then be a JSON object.
            if ( text.indexOf( "/" ) != -1 ) {
            
                actionName = J.beforeFirst( text, "/" );
                text = J.afterFirst( text, "/" );
                
                JSONObject json = new JSONObject( text );
                
                parameters = new java.util.HashMap<String, Value>();
            
                for ( String name: JSONObject.getNames( json ) ) {
                    // Each JSON value is converted to a Value; setValues sorts the resulting map
                    // by key.
                    Value value = Pojos.createValue( json.get( name ) );
                    parameters.put( name, value );
                }
            }
        
            setValues( isOpenAction, new Gui5Ref( entity ), fieldName, actionName, parameters );
        }
    }
    
    
    public static ActionString open( DocumentLink link ) {
        return new ActionString( true, new Gui5Ref( link ), null, null, null );
    }
    

    public static ActionString open( Gui5Ref ref ) {
        return new ActionString( true, ref, null, null, null );
    }
    
        
    public static ActionString action( Gui5Ref ref, String fieldName, String actionName ) {
        return new ActionString( false, ref, fieldName, actionName, null );
    }
    
    
    public static ActionString action( Gui5Ref ref, String fieldName, String actionName, Map<String, Value> parameters ) {
        return new ActionString( false, ref, fieldName, actionName, parameters );
    }
    
    
    
    /** Create an action that is neither tied to a document nor to a field.
     */
    public static ActionString global( String actionName, Map<String, Value> parameters ) {
        return ActionString.action( null, null, actionName, parameters );
    }


    
    public static ActionString viewAction( Gui5Ref ref, String actionName, Map<String, Value> parameters ) {
        return new ActionString( false, ref, null, actionName, parameters );
    }
    
    
    public static ActionString viewAction( Gui5Ref ref, String actionName ) {
        return new ActionString( false, ref, null, actionName, null );
    }
    
    
    
    public static ActionString fieldAction( Gui5Ref ref, String fieldName, String actionName ) {
        return new ActionString( false, ref, fieldName, actionName, null );
    }
    
    
    public boolean isOpenAction() { return isOpenAction; }
    public Gui5Ref getRef() { return ref; }
    public String getFieldName() { return fieldName; }
    public String getActionName() { return actionName; }
    public Map<String, Value> getParameters() { return parameters; }
    
    public boolean isGlobalAction() {
        return ref == null;
    }
    
    
    /**
     * Follows equals by hashing the text form, so equal actions always hash alike.
     */
    @Override public int hashCode() {
        return toString().hashCode();
    }
    
    
    @Override public boolean equals( Object o ) {
        
        // A subclass such as CreateAction can equal a plain ActionString when both produce the
        // same text.
        return (o instanceof ActionString ) && toString().equals( o.toString() );
    }
    
    

    @Override
    public String toString() {
        
        if ( isOpenAction ) {
            // An open action's text ignores field, action and parameters.
            return "/" + ref;
        }

        String result = ""; 
        
        if ( J.isNull( ref ) ) {
            result += "*";
        } else {
            result += ref;
        }
        
        result += "/";
        
        if ( J.isNull( fieldName ) ) {
            result += "*";
        } else {
            result += fieldName;
        }
        
        result += "/" + actionName;
    
        if ( J.notEmpty( parameters ) ) {
            result += "/"; 
            JSONEntity json = JsonUtils.createJson( parameters );
            result += json.toString();
        }
        
        return result;
    }

    
    
    @Override
    public JSONEntity createJSON() {
        // The quoted text is what loadFromJSON later parses from the value's string form.
        return new JSONStringValue( JSONObject.quote( toString() ) );
    }

    
    
    @Override
    public void loadFromJSON( Object json ) throws 
        JSONException, UnsupportedValueTypeException {
        
        parseImpl( "" + json );
    }
    
    
    
    public String getCaption( Application application, boolean withType, String defaultCaption ) {
        
        
        if ( isOpenAction ) {
            
            // For an open action the caption comes only from Refs, without field, action or
            // parameter parts.
            return Phrase.show( 
                Refs.getCaption( this, application, withType, defaultCaption ) ).
                    toString( application );
        }
        
        // Parts are joined with single spaces in this order: ref caption, field, action, then each
        // parameter in key order.
        StringList result = new StringList( " " );

        if ( ref != null ) {
            result.add( 
                Refs.getCaption( this, application, withType, defaultCaption ) 
            );
        }
        
        if ( fieldName != null ) {
            result.add( Loc.name( fieldName ).toString( application ) );
        }
        
        result.add( Loc.local( "Action", actionName ).toString( application ) );
        
        if ( parameters != null ) {
            for ( Map.Entry<String, Value> entry: parameters.entrySet() ) {
                String parameterName = entry.getKey();
                Object parameterValue = entry.getValue();
                
                // Each parameter contributes its localized name followed by its value's localized
                // name.
                result.add( Loc.name( parameterName ).append( 
                    Loc.name( "" + parameterValue ) ).toString( application ) );
            }
        }
        
        return result.toString();
    }
    
}
