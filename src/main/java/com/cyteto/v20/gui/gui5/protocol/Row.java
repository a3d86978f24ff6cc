/*
 * Builds one row of a form layout as an ordered list of entries: plain caption strings, labels,
 * fields, buttons, action groups, nested field sets, views and watches. A row may be linked to a
 * caption row above it. Most add methods also add a label to that row, so both rows keep matching
 * entry counts column by column. addField can put a field's caption into that row and flag it as
 * holding captions. createJSON normally emits just the entry list.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Colors;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

/**
 * A Row can contain labels, actions, buttons, fields, nested field sets
 * and views.
 */
public class Row implements CanCreateJSON {
    
    
    /**
     * Entries keep insertion order, which is their order within the row.
     */
    @FieldName("elements")
    private List<Object> entries = new ArrayList<Object>();
    
    @FieldName("hasCaptionsAbove")
    private Row rowAbove;
    


    public void addLabel( String caption, boolean requiredField, boolean bold ) {
        addLabel( caption, requiredField, bold, null, null, null );
    }
    
    
    public void addLabel( String caption, boolean requiredField, boolean bold, List<SimpleAction> actions, Gui5Ref ref, String name ) {
        
        boolean hasActions = actions != null && !actions.isEmpty();
       
        // A caption that is neither required nor has actions becomes a plain string entry;
        // anything else needs a Label object.
        if ( !requiredField && !hasActions ) {
            addSimpleLabel( caption );
        }
        else {
            
            Label label = new Label();
            label.caption = caption;
            // Bold is applied only to required fields; otherwise the bold argument has no effect.
            if ( requiredField ) {
                label.setColor( Colors.darkRed );
                label.setBold( bold );
            }
            if ( hasActions ) {
                List<Action> list = new ArrayList<Action>( actions.size() );
                for ( SimpleAction action : actions ) {
                    // The action string is built from the ref, the action's field name and
                    // "FieldAction_" plus the action name, so an action named "Lookup" gives
                    // "FieldAction_Lookup".
                    Action actionJson = new Action( ActionString.fieldAction( ref, action.getFieldName(), "FieldAction_" +action.getName() ) );
                    actionJson.setCaption( caption );
                    actionJson.setIcon( GUI5.iconUrl( action.getIcon(), false ) );
                    actionJson.setConfirm( action.getConfirmOnFrontend() );
                    list.add( actionJson );
                }
                if ( !list.isEmpty() ) {
                    label.actions = list;
                }
            }
            entries.add( label );
            if ( rowAbove != null ) {
                // An empty label keeps the row above aligned with this one. If that row has its
                // own row above, the label propagates further up.
                rowAbove.addLabel();
            }
            
        }
        
    }
    
    
    public void addSimpleLabel( String caption ) {

        entries.add( caption );
        if ( rowAbove != null ) {
            rowAbove.addLabel();
        }

    }
    
    
    public Label addLabel() {
        
        Label label = new Label();
        entries.add( label );
        if ( rowAbove != null ) {
            rowAbove.addLabel();
        }
        return label;
        
    }

    
    /**
     * Adds an empty label that takes up one position in the row.
     */
    public Label addSpacer( String width ) {
        
        Label label = new Label();
        entries.add( label );
        
        if ( rowAbove != null ) {
            rowAbove.addLabel();
        }
        
        return label;
        
    }

    
    public void addField( Field field, String aboveCaption ) {
        entries.add( field );
        if ( rowAbove != null ) {
            // With a caption, the row above gets it as a plain string and is flagged as holding
            // captions; otherwise it gets only an empty label to stay aligned.
            if ( J.notEmpty( aboveCaption ) ) {
                rowAbove.addLabel( aboveCaption, false, false );
                rowAbove.setHasCaptionsAbove( true );
            }
            else {
                rowAbove.addLabel();
            }
        }
    }
    
    
    public void addActions( RowActions rowActions ) {
        entries.add( rowActions );
        if ( rowAbove != null ) {
            rowAbove.addLabel();
        }
    }

    
    @Override
    public JSONEntity createJSON() {

        // When Value.toBoolean accepts the "rowdebug" system property (default "0"), the row is
        // emitted as an object with its table name, entries, caption flag and row above; otherwise
        // only the entry array is emitted.
        if (Value.toBoolean( System.getProperty( "rowdebug", "0"))) {
            JSONObject json = new JSONObject();
            try {
                json.put( "bsmTableName", bsmTableName );
                json.put( "elements", Pojos.createJson( entries ) );
                json.put( "hasCaptionsAbove", hasCaptionsAbove );
                json.put( "rowAbove", rowAbove );
                return json;
            }
            catch ( Exception ex ) {
                // Any failure while building the debug object is rethrown unchecked.
                throw new RuntimeException( ex );
            }
        }
        else {
            return Pojos.createJson( entries );
        }
    }

    
    public String toString() {
        return ""+ Pojos.createJson(this);
    }

    
    public Button addButton() {
        Button button = new Button();
        addButton( button );
        return button;
    }
    
    
    public void addButton( Button button ) {
        entries.add( button );
        if ( rowAbove != null ) {
            rowAbove.addLabel();
        }
    }


    /**
     * Adds a field set, wrapped in a NestedFieldSet.
     */
    public FieldSet addFieldSet( String name ) {

        FieldSet fieldSet = new FieldSet();
        // The caller gets the inner FieldSet to fill, while the row holds the NestedFieldSet
        // wrapper.
        NestedFieldSet nestedFieldSet = new NestedFieldSet( fieldSet );
        entries.add( nestedFieldSet );
        if ( rowAbove != null ) {
            rowAbove.addLabel();
        }
        return fieldSet;

    }


    /**
     * Adds a view to the row.
     */
    public View addView( Gui5EnabledView subView ) {

        // Unlike labels, fields, buttons, action groups and field sets, a view adds nothing to the
        // row above.
        View view = new View( subView );
        entries.add( view );
        return view;

    }


    /**
     * Returns <code>true</code> if the row has no entries.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }


    /**
     * @return the row above, which gets a label for each entry added to
     * this row, or <code>null</code>
     */
    public Row getRowAbove() {
        return rowAbove;
    }

    
    public void setRowAbove( Row rowAbove ) {
        this.rowAbove = rowAbove;
    }

    
    /**
     * true if this row holds a caption for a field of the row below
     */
    @FieldName("hasCaptionsAbove")
    private boolean hasCaptionsAbove = false;
    

    @FieldName("bsmTableName")
    private String bsmTableName;


    public boolean hasCaptionsAbove() {
        return hasCaptionsAbove;
    }


    /**
     * Marks the row as holding captions for the fields of the row below.
     */
    public void setHasCaptionsAbove( boolean hasCaptionsAbove ) {
        this.hasCaptionsAbove = hasCaptionsAbove;
    }

    public String getBsmTableName() {
        return bsmTableName;
    }

    public void setBsmTableName( String bsmTableName ) {
        this.bsmTableName = bsmTableName;
    }

    public void addWatch( WatchElement watch ) {
        // Watches are not mirrored into the row above either.
        entries.add(watch);
    }
}
