/*
 * Holds an area's display data (name, icon, localized caption and color) and two ordered sets of
 * document type keys. addDocumentType fills only the first set; the chart set has no adder and is
 * filled through the set its getter returns.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ein Bereich mit seinen Dokumenttypen, gespeichert als "datastore.type"
 */
public class Area {
    
    
    private String name;
    private String icon;
    private LocalizeableObject caption;
    private Color color;
    /**
     * Keeps the order in which keys were first added and drops duplicates: adding ("crm",
     * "Contact") twice leaves one "crm.Contact".
     */
    private Set<String> documentTypes = new LinkedHashSet<>();
    private Set<String> chartDocumentTypes = new LinkedHashSet<>();
    
    
    public Area( String name, String icon, LocalizeableObject caption, Color color) {
        this.name = name;
        this.icon = icon;
        this.caption = caption;
        this.color = color;
    }
    
    
    public void addDocumentType( String datastore, String documentType) {
        // Joins the two parts with a dot into the key stored in the set.
        documentTypes.add( datastore + "." + documentType);
    }
    
    
    public String getName() {
        return name;
    }
    
    
    public String getIcon() {
        return icon;
    }
    
    
    public LocalizeableObject getCaption() {
        return caption;
    }
    
    
    public Color getColor() {
        return color;
    }
    
    
    /**
     * Returns the live set, so changes made by callers change the area itself.
     */
    public Set<String> getDocumentTypes() {
        return documentTypes;
    }
    
    
    /**
     * The live set, which is the only way to add chart document types.
     */
    public Set<String> getChartDocumentTypes() {
        return chartDocumentTypes;
    }
    
}
