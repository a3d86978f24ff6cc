/*
 * Describes one layout field by placing explicit settings over an optional base field. Tri-state
 * Boolean flags use null to mean "ask the base field" and fall back to a fixed default when there
 * is no base. Name, separators, fieldset, caption and above caption are fixed at construction or
 * by setters, with no fallback to the base. The actions are the union of the given set and the
 * base's actions. Dimension, list style, query, buttons and the other remaining settings are held
 * only here and are set through setters.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.Separator;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Set;
import java.util.TreeSet;

public class SimpleField implements Field {

    
    private String name;
    
    
    private Separator separatorAbove;
    
    
    private Separator separatorBelow;
    
    
    private Set<SimpleAction> actions;
    
    
    private LocalizedString caption;
    
    
    private Boolean required;
    
    
    private Boolean hidden;
    
    
    private Boolean readOnly;
    
    
    /**
     * The field this one builds on; it may be null, in which case the tri-state getters use their
     * own defaults.
     */
    private Field baseField;
    
    
    private Boolean secret;
    
    
    private Boolean fullWidth;
    
    
    private Boolean importantList;
    
    
    private Boolean showAsOverview;
    
    
    
    /**
     * Construct from parent field and specialized field parameters
     */
    public SimpleField( Field baseField, String name, 
            Separator separatorAbove, Separator separatorBelow,
            String fieldSet, Set<SimpleAction> actions, LocalizedString caption, 
            Boolean required, Boolean hidden, Boolean readonly, Boolean secret,
            Boolean fullWidth, Boolean importantList, Boolean showAsOverview,
            String aboveCaption ) {
        
        this.baseField = baseField;
        this.name = name;
        
        this.separatorAbove = separatorAbove;
        this.separatorBelow = separatorBelow;
        this.fieldSet = fieldSet;
        
        this.actions = actions;
        this.caption = caption;
        this.required = required;
        this.hidden = hidden;
        this.readOnly = readonly;
        this.secret = secret;
        
        this.fullWidth = fullWidth;
        this.importantList = importantList;
        this.showAsOverview = showAsOverview;
        
        this.aboveCaption = aboveCaption;
        
        // When the base has actions, they are merged into this field's set. A new TreeSet is
        // created only if no set was given; otherwise the caller's set itself receives the base's
        // actions.
        if ((baseField != null) && (J.notEmpty( baseField.getActions() ))) {
            if (this.actions == null) {
                this.actions = new TreeSet<>();
            }
            this.actions.addAll( baseField.getActions() );
        }
    }
    
    
    /**
     * Construct from parent field without modifications
     */
    public SimpleField( Field field ) {
        // Copies the given field's values as explicit overrides while also keeping it as the base.
        // required takes getAlwaysRequired because no document is available here. Dimension, list
        // style, list columns, list config, collection, query, captions category, group item and
        // width start null, and buttons start at the defaults.
        this( field, field.getName(), 
                field.getSeparatorAbove(),
                field.getSeparatorBelow(),
                field.getFieldSet(),
                field.getActions(), 
                field.getCaption(), 
                field.getAlwaysRequired(), 
                field.getHidden(),
                field.getReadOnly(),
                field.getSecret(),
                field.getFullWidth(),
                field.getImportantList(),
                field.getShowAsOverview(),
                field.getAboveCaption() );
    }
    
    
    @Override
    public String getName() {
        return this.name;
    }


    public Separator getSeparatorAbove() {
        return this.separatorAbove;
    }

    
    public Separator getSeparatorBelow() {
        return this.separatorBelow;
    }
    
    
    @Override
    public Set<SimpleAction> getActions() {
        return this.actions;
    }


    /**
     * The caption never falls back to the base; it is whatever the constructor or setCaption
     * stored.
     */
    @Override
    public LocalizedString getCaption() {
        return this.caption;
    }
    
    
    public boolean getRequired( Document document ) {
        // A base that requires the field for this document wins even when this field's own flag is
        // false, so an override can add a requirement but cannot remove one.
        if ((this.baseField != null) && this.baseField.getRequired( document )) {
            return true;
        }
        if (this.required != null) {
            return this.required; 
        }
        return false;
    }
    
    
    /**
     * Reports only this field's own flag and ignores the base, since no document is given to ask
     * it with.
     */
    public boolean getAlwaysRequired() {
        if ( this.required != null ) {
            return this.required;
        }
        return false;
    }


    @Override
    public boolean getHidden() {
        // The explicit value comes first, then the base, then false. getReadOnly, getSecret,
        // getFullWidth and getShowAsOverview follow the same order.
        if ( this.hidden != null ) {
            return this.hidden;
        }
        if ( this.baseField != null ) {
            return this.baseField.getHidden();
        }
        return false;
    }


    /**
     * Once a value is set here, the base field is no longer consulted for this flag, and there is
     * no setter that restores inheritance.
     */
    public void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }


    @Override
    public boolean getReadOnly() {
        if ( this.readOnly != null ) {
            return this.readOnly;
        }
        if ( this.baseField != null ) {
            return this.baseField.getReadOnly();
        }
        return false;
    }

    
    @Override
    public boolean getSecret() {
        if ( this.secret != null ) {
            return this.secret;
        }
        if ( this.baseField != null ) {
            return this.baseField.getSecret();
        }
        return false;
    }
    
    
    public void setCaption( LocalizedString caption ) {
        this.caption = caption;
    }
    
    
    private Dimension dimension;
    
    
    public Dimension getDimension() {
        return this.dimension;
    }
    
    
    public void setDimension( Dimension dimension ) {
        this.dimension = dimension;
    }



    private ListStyle listStyle;
    
    
    @Override
    public ListStyle getListStyle() {
        return this.listStyle;
    }
    
    
    public void setListStyle( ListStyle listStyle ) {
        this.listStyle = listStyle;
    }
    

    
    private ListColumns listColumns;
    
    
    /**
     * The columnsPerRow argument is ignored; the stored columns are returned as they were set.
     */
    public ListColumns getListColumns( int columnsPerRow) {
        return this.listColumns;
    }
    
    
    public void setListColumns( ListColumns listColumns ) {
        this.listColumns = listColumns;
    }



    private ListConfig listConfig;
    
    
    @Override
    public ListConfig getListConfig() {
        return this.listConfig;
    }
    
    
    public void setListConfig( ListConfig listConfig ) {
        this.listConfig = listConfig;
    }



    public void setSeparatorAbove( Separator separator ) {
        this.separatorAbove = separator;
    }


    public boolean getFullWidth() {
        if (this.fullWidth != null) {
            return this.fullWidth;
        }
        if ( this.baseField != null ) {
            return this.baseField.getFullWidth();
        }
        return false;
    }


    public void setFullwidth( boolean fullWidth ) {
        this.fullWidth = fullWidth;
    }


    public boolean getImportantList() {
        if ( this.importantList != null ) {
            return this.importantList;
        }
        if ( this.baseField != null ) {
            return this.baseField.getImportantList();
        }
        // Unlike the other tri-state flags, importantList defaults to true when neither this field
        // nor a base sets it.
        return true;
    }


    public void setImportantList( boolean importantList ) {
        this.importantList = importantList;
    }


    public boolean getShowAsOverview() {
        if (this.showAsOverview != null) {
            return this.showAsOverview;
        }
        if (this.baseField != null) {
            return this.baseField.getShowAsOverview();
        }
        return false;
    }


    public void setShowAsOverview( boolean showAsOverview ) {
        this.showAsOverview = showAsOverview;
    }


    private String aboveCaption;


    @Override
    public String getAboveCaption() {
        return this.aboveCaption;
    }


    public void setAboveCaption( String aboveCaption ) {
        this.aboveCaption = aboveCaption;
    }


    private String collectionName;


    private String captionsCategory;
    
    
    @Override
    public String getCollectionName() {
        return this.collectionName;
    }


    public void setCollectionName( String collectionName ) {
        this.collectionName = collectionName;
    }


    private String query;


    @Override
    public String getQuery() {
        return this.query;
    }


    public void setQuery( String query ) {
        this.query = query;
    }


    @Override
    public String getCaptionsCategory() {
        return captionsCategory;
    }


    public void setCaptionsCategory( String captionsCategory ) {
        this.captionsCategory = captionsCategory;
    }



    /**
     * Each field starts with its own default button set, which setButtons replaces as a whole.
     */
    private Buttons buttons = new SimpleButtons();



    @Override
    public Buttons getButtons() {
        return this.buttons;
    }
    


    public void setButtons( Buttons buttons ) {
        this.buttons = buttons;
    }
    
    
    private String groupItem;
    
    
    @Override
    public String getGroupItem() {
        return this.groupItem;
    }
    
    
    public void setGroupItem( String groupItem ) {
        this.groupItem = groupItem;
    }
    
    
    private String width;
    
    
    @Override
    public String getWidth() {
        return this.width;
    }
    
    
    public void setWidth( String width ) {
        this.width = width;
    }
    
    
    private String fieldSet;
    
    
    @Override
    public String getFieldSet() {
        return this.fieldSet;
    }
    


    @Override
    public String toString() {
        return this.name;
    }

}
