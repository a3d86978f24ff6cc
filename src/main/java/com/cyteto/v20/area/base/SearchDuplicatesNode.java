/*
 * Offers a duplicate search over all stored documents of one template type, as an area node with a
 * parameter form and one child action. getParamView builds the form: a similarity Level plus a
 * checkbox for each template field flagged "SearchDuplicates". The child action calls
 * searchDuplicatesNow, which reads that form back, joins the checked fields of each document into
 * one compound key and scores it against the key of every earlier document. Pairs scoring at or
 * above the Level get a shared "GroupDuplicateField" value and are shown in a report grouped on
 * that field. searchDuplicatesNow reads paramView without creating it, so getParamView must have
 * run first.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.phonetics.SoundexWrapper;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Root of the region for searching for duplicates. 
 */
public class SearchDuplicatesNode extends AreaSubNode {
    
    /**
     * Used for captions, the language given to the Soundex helper, the query, showing views and
     * logging.
     */
    private Application application;
    private DocumentTemplate documentType;
    /**
     * Created on the first getParamView call and reused afterwards; searchDuplicatesNow reads the
     * user's choices from its document.
     */
    private View paramView;
    
    /**
     * Similarity scale from 0 to 5 that the chosen Level is compared against; EQUAL matches the
     * hit of 5 that searchDuplicatesNow gives to identical keys.
     */
    public static int DIFFERENT = 0;
    public static int SLIGHTLY_SIMILAR = 1;
    public static int SOMEWHAT_SIMILAR = 2;
    public static int VERY_SIMILAR = 3;
    public static int NEARLY_EQUAL = 4;
    public static int EQUAL = 5;
    

    /**
     * Every node built this way gets exactly one child, the action that starts the search.
     */
    public SearchDuplicatesNode( Application application, AreaNode parent,
            DocumentTemplate documentType,
            BuildKey key, String icon,
            LocalizedString caption, AccessControlKey accessControlKey ) {
        
        super( parent, key, icon, caption, accessControlKey );
        
        this.application = application;
        this.documentType = documentType;
        
        add( new SearchDuplicatesNowNode( this ) );
    }
    
    
    /**
     * Key and access key both derive from the parent's keys plus the template's type name, and the
     * caption is the same for every type.
     */
    public static SearchDuplicatesNode create( Application application,
            AreaNode parent, DocumentTemplate documentType ) {
        
        String name = documentType.getType();
        BuildKey key = new SimpleBuildKey( parent.getKey(), name );
        String icon = documentType.getIcon();
        LocalizedString caption = new LocalizedString( "System", "Search duplicates" );
        
        return new SearchDuplicatesNode( application, parent, 
                documentType, key, icon, caption, 
                new SimpleKey( parent.getAccessControlKey(), name, caption ) );
        
    }

    /**
     * No preparation is needed before this node's own action.
     */
    @Override
    protected void beforeAction() {
    }


    /**
     * No preparation is needed before the child action either.
     */
    @Override
    protected void beforeChildAction() {
    }

    
    /**
     * Rebuilds both the form document and its layout on every call, so earlier selections are
     * dropped and Level goes back to EQUAL.
     */
    @Override
    public View getParamView() {
        
        if ( paramView == null ) {
            paramView = new View( application, new Gui5Ref( SearchDuplicatesNode.class, "Params" ) );
        }
        
        Geometry g = new Geometry();
        
        Document d = paramView.getDocument( true );
        
        d.clear();
        paramView.clear();
        
        // Level is stored as the string form of EQUAL; the "StringSimilarity" collection supplies
        // the choices for the field.
        d.addValue( "Level", new Value( ""+EQUAL ), false );
        d.setProperty( "Level", "Caption", new Value( "Similarity" ) );
        d.setProperty( "Level", "Collection", new Value( "StringSimilarity" ) );
        d.setProperty( "Level", "CaptionsCategory", new Value( "Value.StringSimilarity" ) );
        
        // Each row is placed with Geometry: newLine starts a row, next moves to the next cell, so
        // a label and its field share one row.
        paramView.addLabel( g, application.getCaption( "Document", "Similarity" ) );
        
        g = g.newLine();
        paramView.addField( g, "Level" );
        
        g = g.newLine();
        paramView.addSpace( g );
        
        g = g.newLine();
        
        // Only fields whose "SearchDuplicates" property exists and is true get a checkbox; a field
        // without the property gives null and is skipped.
        for ( int i=0; i < documentType.size(); i ++ ) {
            
            DocumentField f = documentType.getField( i );
            
            Value v = f.getProperty( "SearchDuplicates" );
            
            if ( v != null && v.booleanValue() ) {
                d.addValue( f.getName(), new Value( Value.BOOLEAN ), false );
                paramView.addLabel( g, application.getCaption( "Document", f.getName() ) );
                g = g.next();
                paramView.addField( g, f.getName() );
                g = g.newLine();
            }
            
        }
        
        paramView.addSpace( g );
        
        g = g.newLine();
        
        return paramView;
    }
    
    
    /**
     * Builds a compound key for each queried document from its checked fields and compares it with
     * the key of every document seen before it, in query order; matching pairs are collected and
     * shown as a report. It returns early, with a message, when no Level is set or no field is
     * checked.
     */
    public void searchDuplicatesNow() {
        Document d = paramView.getDocument();
        
        SoundexWrapper sw = new SoundexWrapper( application.getLanguage() );
        
        int level = d.intValue( "Level" );
        
        if ( d.getValue( "Level" ).isNull() ) {
            application.getCurrentView().showInfo( 
                    new LocalizedString( "System", "Level of required String similarity has to bes set" ) );
            return;
        }
        
        // Collects every form entry whose boolean value is true: the checked fields and, as the
        // comment below says, possibly "Level".
        List<String> checkFields = new ArrayList<String>();
        
        for ( int i=0; i < d.size(); i ++ ) {
            
            DocumentField f = d.getField( i );
            
            if ( d.booleanValue( f.getName() ) ) {
            
                checkFields.add( f.getName() );

            }
        }
        
        int max = checkFields.size();
        
        // The "Level" entry is among the selected fields unless the lowest level is picked; it is
        // no search field.
        int fieldCount = checkFields.contains( "Level" ) ? max-1 : max;
        if ( fieldCount < 1 ) {
            application.getCurrentView().showInfo( 
                    new LocalizedString( "System", "At least one field has to be selected" ) );
            return;
        }
        
        // Holds each document that took part in at least one match.
        CollectionDocument foundDuplicates = new CollectionDocument( application, false );
        
        // Documents already visited, keyed by their compound key, so each document is compared
        // only with earlier ones and never with itself.
        Map<SimpleCompoundKey, Document> dataMap = new HashMap<SimpleCompoundKey, Document>();
        // Group values given in this search, so values left in the documents are not reused.
        Map<SimpleCompoundKey, Value> groups = new HashMap<SimpleCompoundKey, Value>();
        
        // Loop over all data and compare
        
        Query q = new Query();
        q.setDocumentType( documentType.getType() );
        
        // Comparison is pairwise, so the work grows with the square of the count: 1000 documents
        // with distinct keys cost 1000*999/2 = 499,500 comparisons.
        CollectionDocument cd = application.performQuery( q );
        
        for ( int i=0; i < cd.getDocumentCount(); i ++ ) {
            
            Document currentDoc = cd.getDocument( i );
            
            // The "Level" entry is skipped below; each other selected field fills one slot in list
            // order.
            String[] s = new String[ fieldCount ];
            int sIndex = 0;
            
            for ( int j=0; j < max; j ++ ) {
                String fieldName = checkFields.get( j );
                // A null field value counts as an empty string, so every slot is filled and the
                // keys keep the same shape.
                String stringValue = "";
                
                if ( fieldName.equals( "Level" ) ) {
                    // the similarity level is no search field
                } else {
                
                    if ( !currentDoc.getValue( fieldName ).isNull() ) {
                        stringValue = currentDoc.stringValue( fieldName );
                    }
                    s[sIndex] = stringValue;
                    sIndex ++;
                }
            }
            
            SimpleCompoundKey sck = new SimpleCompoundKey( (Object[]) s );
            // The whole key string is compared, so similarity is judged over all checked fields
            // together, not field by field.
            String match =  sck.toString();
            
            Iterator<SimpleCompoundKey> iter = dataMap.keySet().iterator();
            
            while ( iter.hasNext() ) {
                
                SimpleCompoundKey sckTest = iter.next();
                
                String test = sckTest.toString();
                
                int hit = 0;
                
                // Identical key strings score 5 without the Soundex step; any other pair gets the
                // score from getSoundexDiff of the two full strings.
                if ( test.equals( match ) ) {
                    hit = 5;
                } else {
                    hit = sw.getSoundexDiff( test, match );
                }
                
                
                // Example: A is stored first; B matches A, A has no group yet, so both get B's key
                // as group value; C then matches A, finds A's group and gets the same value.
                if ( hit >= level ) {
                    // found similar
                    
                    Document d2 = dataMap.get( sckTest );

                    // The earlier document keeps its group value if it got one in this search;
                    // otherwise both documents get the current document's key as their group value.
                    Value group = groups.get( sckTest );
                    if ( group == null ) {
                        group = new Value( match );
                        groups.put( sckTest, group );
                        d2.setValue( "GroupDuplicateField", group );
                    }
                    groups.put( sck, group );
                    currentDoc.setValue( "GroupDuplicateField", group );
                    
                    // A document that matches several earlier ones is offered once per match;
                    // DISCARD_DUPLICATE drops the repeats.
                    foundDuplicates.addDocument( d2, ValueList.DISCARD_DUPLICATE );
                    foundDuplicates.addDocument( currentDoc, ValueList.DISCARD_DUPLICATE );
                }
                
            }
            
            // Stored only after the comparisons, so later documents see it.
            dataMap.put( sck, currentDoc );
        }
        
        // The report is built only when at least one pair matched; otherwise the user just gets an
        // info message.
        if ( foundDuplicates.getDocumentCount() > 0 ) {
        
            try {
                // Run report
                
                ReportDefinition report = new ReportDefinition(
                        application.getCaption( "Application", "Duplicates" ),
                        application );
                
                report.setDocumentType( application.getCaption( "Document", "Customer" ) );
                
                report.setTemplate( documentType );
                report.setInternational( true );
                report.setShowSubTotals( ShowSums.BELOW );
                report.setSumsBold( true );
                report.setGroupMode( false );
                report.setShowTotalsInCharts( true );
                // Sum rows get a grey background parsed from the hex string by Value.toInt.
                report.setSumsBackgroundColor( new Color( Value.toInt( "#E5E5E5" ) ) );
                report.setSumsItalic( true );
        	
                // Picks the report columns from the template: descriptive and key fields, checked
                // fields and fields flagged "SearchDuplicates".
                for ( int i=0; i < documentType.size(); i ++ ) {
            
                    DocumentField f = documentType.getField( i );
                    
                    boolean showField = false;
                    
                    Value v = f.getProperty( "SearchDuplicates" );
                    
                    if ( v != null && v.booleanValue() ) {
                        showField = true;
                    }
                    
                    String name = f.getName();
                    
                    boolean isSearchField = false;
                    
                    for ( int j=0; j < max; j ++ ) {
                        String fieldName = checkFields.get( j );
                        if ( fieldName.equals( name ) ) {
                            isSearchField = true;
                        }
                    }
                    
                    
                    
                    if ( f.isDescriptive() || f.isKey() || isSearchField || showField ) {
                        boolean group = false;
                        String sortKey = null;
                        
                        // Each chosen field becomes a plain, ungrouped column captioned from the
                        // "Document" captions.
                        report.add( name, true, false, Aggregator.Type.AGG_NO, group, false, 
                        null, application.getCaption( "Document", name ),
                        1, -1, -1, -1, false, null, null, sortKey, true, null,
                        PeriodicColumnMode.DEFAULT, false, true, false, 
                null, null, null, null,
                null, true, null );
                
                    }
                }
                
                // The group column carries the grouping flag, so documents sharing a group value
                // are grouped together, with subtotals shown below each group.
                report.add( "GroupDuplicateField", false, false, Aggregator.Type.AGG_SUM, true, false, 
                        null, application.getCaption( "Document", "GroupDuplicateField" ),
                        1, -1, -1, -1, false, null, null, "A", true, null,
                        PeriodicColumnMode.DEFAULT, false, true, 
                        false, null, null, null,
                        null, null, true, null );
                
                // Set again after the columns are added, this time with the template's type name in
                // place of the localized caption set earlier.
                report.setDocumentType( documentType.getType() );
                report.setTemplate( documentType );
                
                // The collected duplicates are rendered straight to a view and shown to the user.
                ReportResult result = ReportMaker.createReportResult(
                        application, 
                        report, 
                        new DocumentList( foundDuplicates ), 
                        OutputFormat.VIEW, null );
                
                application.show( result.getView() );
                
            } catch ( ApplicationException ex ) {
                // Failures are only logged: the user gets neither a report nor a message.
                application.log( ex );
            } catch ( IOException ex ) {
                application.log( ex );
            } catch ( ParseException ex ) {
                application.log( ex );
            }
        } else {
            application.getCurrentView().showInfo( 
                    new LocalizedString( "System", "No data found" ) );
        }
        
    }
    
}
