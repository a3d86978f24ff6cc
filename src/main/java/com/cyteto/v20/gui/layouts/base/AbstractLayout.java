/*
 * Holds the per-layout display settings that concrete layouts share: toolbar visibility, offsets,
 * spacing, initial tab, layout type and flags. It also keeps per-fieldset and per-tab maps whose
 * getters fill in defaults for names never stored. Subclasses supply the rows through getRows, and
 * isFieldOnTab scans those rows to find a field. The layout type starts as MultiColumn and is then
 * replaced in the constructor from a system property.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.gui.layouts.FieldRow;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractLayout implements Layout {


    /**
     * Create empty layout
     */
    public AbstractLayout( int componentSpacing ) {

        setSpacing( componentSpacing );

        // The system property bsm.gui.layout.defaultType picks the starting layout type for each
        // new layout. It must match a LayoutType constant name exactly, and MultiColumn is used
        // when it is absent.
        String defaultType = System.getProperty(
                "bsm.gui.layout.defaultType", "MultiColumn" );

        // Field initializers run before this body, so type already holds MultiColumn. If valueOf
        // rejects the name, the failure is logged and that value stays in place.
        try {
            this.type = LayoutType.valueOf( defaultType );
        }
        catch ( Exception ex ) {
            BsmLogger.logger.fatal( "Invalid LayoutType '" + defaultType
                    + "' in system property 'bsm.gui.layout.defaultType'", ex );
        }

    }


    private boolean showStandardToolbar = true;


    @Override
    public boolean getShowStandardToolbar() {
        return this.showStandardToolbar;
    }


    public void setShowStandardToolbar(boolean showStandardToolbar) {
        this.showStandardToolbar = showStandardToolbar;
    }


    private int xOffset = 0;


    @Override
    public int getXOffset() {
        return this.xOffset;
    }


    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }


    private int yOffset = 0;


    @Override
    public int getYOffset() {
        return this.yOffset;
    }


    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }


    private int spacing = 0;


    private String initialTab;


    @Override
    public int getSpacing() {
        return this.spacing;
    }


    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }


    @Override
    public String getInitialTab() {
        return this.initialTab;
    }


    public void setInitialTab(String initialTab) {
        this.initialTab = initialTab;
    }


    @Override
    public boolean isFieldOnTab(String field, String tabName) {
        // The rows come from the subclass. A null list for an unknown tab counts as the field not
        // being on it, and the scan stops at the first row that contains the field.
        List<FieldRow> rows = getRows( tabName );
        if (rows != null) {
            for ( FieldRow row : rows ) {
                if (row.containsField( field ) ) {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean standardLayout = false;



    @Override
    public boolean isStandardLayout() {
        return this.standardLayout;
    }


    @Override
    public void setStandardLayout( boolean standardLayout ) {
        this.standardLayout = standardLayout;
    }


    private boolean newDocumentLayout = false;


    @Override
    public boolean isNewDocumentLayout() {
        return this.newDocumentLayout;
    }


    @Override
    public void setNewDocumentLayout( boolean newDocumentLayout ) {
        this.newDocumentLayout = newDocumentLayout;
    }


    /**
     * This starting value is in place before the constructor reads the system property; setType
     * can change it later.
     */
    private LayoutType type = LayoutType.MultiColumn;


    @Override
    public LayoutType getType() {
        return this.type;
    }


    @Override
    public void setType( LayoutType type ) {
        this.type = type;
    }


    private boolean hideSingleFieldsets = true;


    @Override
    public boolean getHideSingleFieldsets() {
        return this.hideSingleFieldsets;
    }


    @Override
    public void setHideSingleFieldsets( boolean hideSingleFieldsets ) {
        this.hideSingleFieldsets = hideSingleFieldsets;
    }


    /**
     * A fieldset with no entry counts as expanded, so only explicitly stored values change the
     * answer.
     */
    private Map<String, Boolean> fieldSetExpanded = new HashMap<>();


    @Override
    public boolean getFieldSetExpanded( String fieldSet ) {
        Boolean expanded = this.fieldSetExpanded.get( fieldSet );
        return expanded == null ? true : expanded;
    }


    public void setFieldSetExpanded( String fieldSet, boolean expanded ) {
        this.fieldSetExpanded.put( fieldSet, expanded );
    }


    /**
     * A fieldset with no entry counts as not fixed.
     */
    private Map<String, Boolean> fieldSetFixed = new HashMap<>();


    @Override
    public boolean getFieldSetFixed( String fieldSet ) {
        Boolean fixed = this.fieldSetFixed.get( fieldSet );
        return fixed == null ? false : fixed;
    }


    public void setFieldSetFixed( String fieldSet, boolean fixed ) {
        this.fieldSetFixed.put( fieldSet, fixed );
    }


    private Map<String, String> tabConditions = new HashMap<>();


    @Override
    public String getTabCondition( String tab ) {
        // Returns null for a tab that has no stored condition.
        return this.tabConditions.get( tab );
    }


    public void setTabCondition( String tab, String condition ) {
        this.tabConditions.put( tab, condition );
    }


    /**
     * Each key is either the bare fieldset name or tab + "_" + fieldset. The getter and setter
     * build keys the same way, so a condition is found only when it is read with the same tab
     * argument it was stored under.
     */
    private Map<String, String> fieldsetConditions = new HashMap<>();


    @Override
    public String getFieldsetCondition( String tab, String fieldset ) {
        String key = fieldset;
        if (tab != null) {
            // For example, tab "Main" with fieldset "Address" gives the key "Main_Address", while
            // a null tab gives just "Address".
            key = tab + "_" + fieldset;
        }
        return this.fieldsetConditions.get( key );
    }


    public void setFieldsetCondition( String tab, String fieldset,
            String condition ) {
        String key = fieldset;
        if (tab != null) {
            key = tab + "_" + fieldset;
        }
        this.fieldsetConditions.put( key, condition );
    }

}
