/*
 * Holds the known areas in one static instance, created and filled with three built-in areas when
 * the class loads. addArea stores each area by name and under each of its document and chart
 * document types, so callers can find an area either by name or by datastore and type. The
 * administration and reporting areas are also kept in static fields for direct access.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.locale.Loc;

import java.util.HashMap;
import java.util.Map;

/**
 * Verwaltet die Bereiche
 */
public class Areas {
    
    
    private static Areas instance;
    private static Area adminArea;
    private static Area reportingAndChartsArea;
    
    
    static {
        
        // The instance must exist before addArea is called on it below.
        instance = new Areas();
        
        adminArea = new Area(
                "Administration",
                "wrench",
                Loc.name( "Administration"),
                BSM.color( "#1e5e83")
        );
        // The administration area is added without document types, so it is reachable only by
        // name.
        instance.addArea( adminArea);
        
        reportingAndChartsArea = new Area(
                "ReportingAndCharts",
                "chart",
                Loc.name( "Reporting and charts"),
                BSM.color( "#e79235"));
        reportingAndChartsArea.addDocumentType( "Settings", "IDQLQuery");
        instance.addArea( reportingAndChartsArea);
        
        // Not kept in a static field; reachable only through getArea("KnowledgeManagement") or a
        // document type lookup.
        Area knowledgeManagementArea = new Area(
                "KnowledgeManagement",
                "lightbulb",
                Loc.name( "KnowledgeManagement"),
                BSM.color( "#f28636"));
        knowledgeManagementArea.addDocumentType( "InfoMarket", "Keyword");
        knowledgeManagementArea.addDocumentType( "InfoMarket", "InfoNode");
        knowledgeManagementArea.addDocumentType( "InfoMarket", "SoftLink");
        instance.addArea( knowledgeManagementArea);
        
    }
    
    
    public static Areas getInstance() {
        return instance;
    }
    private Map<String,Area> areas;
    private Map<String,Area> areasForDocumentType;
    
    
    public Areas() {
        areas = new HashMap<>();
        areasForDocumentType = new HashMap<>();
    }
    
    
    public Area getAreaForDocumentType( String datastore, String documentType) {
        // The key joins datastore and type with a dot, so it matches only where Area lists its
        // types in that form; returns null for an unmapped type.
        return areasForDocumentType.get( datastore + "." + documentType);
    }
    
    
    public static Area getAdminArea() {
        return adminArea;
    }
    
    
    public static Area getReportingAndChartsArea() {
        return reportingAndChartsArea;
    }
    
    
    public Area getArea( String name) {
        return areas.get( name);
    }
    
    
    public void addArea( Area area) {
        // An area added under an existing name replaces the earlier one, and a type that is
        // already mapped is remapped to the area added last.
        areas.put( area.getName(), area);
        for( String documentType : area.getDocumentTypes())
            areasForDocumentType.put( documentType, area);
        for( String documentType : area.getChartDocumentTypes())
            areasForDocumentType.put( documentType, area);
    }
    
}
