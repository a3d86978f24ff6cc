/*
 * Ordered list of tab names with an optional All tab kept first (LEFT) or last (RIGHT). It is
 * built either from a Tabs property, which is a number of generic tabs named Tab_1, Tab_2 and so
 * on or a list of names, or from a whitespace-separated order string in which the position of All
 * decides its side. When All is on the right, add inserts other names before the last entry, so
 * All stays at the end.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TabOrder implements Nullable {
    
    private AllTab allTab;
    private boolean genericTabs = false;
    private List<String> tabs = new ArrayList<String>();
    

    public TabOrder( AllTab allTab ) {
    
        this.allTab = allTab;
        
        // The All tab is added at construction for LEFT and RIGHT; with RIGHT, later add calls
        // insert before it.
        if ( allTab != null && allTab != AllTab.NONE ) {
            add( "All" );
        }
    }

    
    public static TabOrder fromTabsProperty( Value tabsProperty, AllTab allTab ) {

        return fromTabsProperty( (tabsProperty == null) ? null
            : tabsProperty.stringValue(), allTab );
    }

    
    public static TabOrder fromTabsProperty( String tabsProperty, AllTab allTab ) {
        TabOrder tabOrder = new TabOrder( allTab );

        if ( StringUtils.isNotEmpty( tabsProperty ) ) {

            try {
                // A plain number such as "3" gives Tab_1, Tab_2 and Tab_3 and marks the tabs as
                // generic. A zero or negative count adds no tab but still sets the flag.
                int count = Integer.parseInt( tabsProperty );
                
                for( int i = 0; i < count; i++ ) {
                    tabOrder.add( "Tab_" + ( i + 1 ) );
                }
                tabOrder.setGenericTabs( true );

            } catch ( NumberFormatException ex ) {
                // not a tab count: a list of tab names
                StringTokenizer tokens = new StringTokenizer( tabsProperty,
                    ", " );
                while ( tokens.hasMoreElements() ) {
                    tabOrder.add( tokens.nextToken().trim() );
                }
            }
        }

        return tabOrder;
    }


    /**
     * Starts with allTab null, so names before All are simply appended. All at index 0 becomes
     * LEFT, and anywhere else RIGHT. Later names then go before All: "A All B" gives A, B, All.
     */
    public static TabOrder fromTabOrder( String tabOrderString ) {
        TabOrder tabOrder = new TabOrder( null );

        StringTokenizer tokens = new StringTokenizer( tabOrderString,
            " \t\r\n" );

        int index = 0;
        while ( tokens.hasMoreElements() ) {

            String tabName = tokens.nextToken().trim();
            tabOrder.add( tabName );
            if ( tabName.equals( "All" ) ) {

                tabOrder.setAllTab( (index == 0) ? AllTab.LEFT
                    : AllTab.RIGHT );
            }
            index++;
        }
        
        return tabOrder;
    }
    
    
    public void setAllTab( AllTab allTab ) {
    
        this.allTab = allTab;
    }


    public void add( String tabName ) {

        // With RIGHT, every name except All goes before the last entry, which holds All. This
        // needs a non-empty list, since an empty one would give index -1.
        if ( ! tabName.equals( "All" ) && allTab == AllTab.RIGHT ) {
            tabs.add( size() - 1, tabName );

        } else {
            tabs.add( tabName );
        }    
    }


    @Override
    public boolean isNull() {
    
        return tabs.isEmpty();
    }


    public int size() {
    
        return tabs.size();
    }


    /**
     * Returns the backing list itself, so a caller's changes alter this order.
     */
    public List<String> getNames() {
        
        return tabs;
    }


    @Override
    public String toString() {
     
        return CollectionUtils.toString( tabs, " " );
    }
    

    public boolean getGenericTabs() {
        
        return genericTabs;
    }


    public void setGenericTabs( boolean genericTabs ) {
    
        this.genericTabs = genericTabs;
    }


    public int getIndex( String tabName ) {
     
        return tabs.indexOf( tabName );
    }


    public AllTab getAllTab() {
    
        return allTab;
    }


    /**
     * Copy without All and with AllTab NONE, so the first named tab has index 0 when
     * StandardLayout computes generic tab ranges.
     */
    public TabOrder noAllTab() {
        
        TabOrder tabOrder = new TabOrder( AllTab.NONE );
        
        for ( String tab : tabs ) {
            if ( ! tab.equals( "All" ) ) {
                tabOrder.add( tab );
            }
        }
        
        return tabOrder;
    }
    
}
