/*
 * Lays a view out in four border tables and one table per tab, and translates between tab indexes
 * and the "region:TabGrid_<n>" names. clear() fills regionTables with NORTH, WEST, EAST and SOUTH
 * tables, and every constructor calls it, so these tables exist before getRegion is used.
 * getRegion and getTabTable add a table to the view only the first time it is asked for, and
 * getTabTable keeps each table it creates in tabTables. clear() rebuilds the region tables and
 * drops the cached tab tables.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.DefaultDocumentLayout;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class BorderView extends View {
  
  /**
   * The tab table names and the tab region names share this prefix, and tabRegionIndex parses it
   * back out.
   */
  private static final String TAB_TABLE_PREFIX = "TabGrid_";
  
  /**
   * Only regions that clear() puts here may be passed to getRegion, because that method calls the
   * table without a null check.
   */
  private Map<Region,RegionTable> regionTables = new HashMap<Region,RegionTable>();
  /**
   * Holds the tab tables by tab index, filled lazily by getTabTable and emptied by clear().
   */
  private Map<Integer,TableComponent> tabTables = new HashMap<Integer,TableComponent>();

  public BorderView(Application application, Gui5Ref ref) {
    
    super(application, ref);
    // Fills the region tables, which getRegion relies on.
    clear();
  }  

  public BorderView(Application application) {
    
    super(application);
    clear();
  }
  
  public BorderView(View view) {
    
    this(view.getApplication(), view.getRef());
    // Goes through the other constructor first so that the maps are filled, then takes over the
    // other view's document.
    setDocument(view.getDocument());
  }

  public void install(byte layout, boolean withToolbar, boolean warnUnsavedData) {
    
    // Starts at row 0.
    install(layout, withToolbar, 0, warnUnsavedData);
  }

  public void install(byte layout, boolean withToolbar, int startrow, boolean warnUnsavedData) {
    
    DefaultDocumentLayout documentLayout =
        new DefaultDocumentLayout(withToolbar, startrow, VisualConfig.getInstance(application));
    documentLayout.install(this);
    setWarnUnsavedData(warnUnsavedData);
  }
  
  public RegionTable getRegion(Region region) {
    
    RegionTable table = regionTables.get(region);
    table.setRegion(region);
    // The table is added to the view only while no component of that name is present, so repeated
    // calls return the same table without adding it twice.
    if (get(table.getName()) == null) {
      add(table, null, "*");
    }
    return table;
  }
  
  public TableComponent getTabTable(String tabName) {
    
    int index = getTabs().getTabIndex(tabName);
    // getTabIndex gives -1 for an unknown tab name.
    if (index == -1) {
      throw new RuntimeException("Unknown tab name '" + tabName + "'");
    }
    String tableName = TAB_TABLE_PREFIX + index;
    TableComponent tabTable = tabTables.get(index);
    if (tabTable == null) {
      // New tab mode needs both gui4 and view support, and install(ViewComponent) checks the same
      // condition.
      boolean newTabs = application.gui4() && getSupportNewTabs();
      // The last geometry value is 3 + index, so tab 0 gets 3 and tab 2 gets 5, which follows the
      // values 0 to 2 that clear() gives the region tables.
      tabTable = new TableComponent(tableName, new Geometry(1, 1, 0, 3 + index));
      tabTable.setWidth("100%");
      if (newTabs) {
        // Im new tab Mode bekommt die Tabelle eine eigene Region
        tabTable.setRegion(tableName);
      }
      tabTables.put(index, tabTable);
      add(tabTable, null, tabName);
    }
    return tabTable;
  }
  
  @Override
  public void install(ViewComponent viewComponent) {
    
    // In new tab mode the TABS component is not passed to the parent, while every other type is
    // installed normally.
    if (viewComponent.getType() == TABS) {
      boolean newTabs = application.gui4() && getSupportNewTabs();
      if (!newTabs) {
        super.install(viewComponent);
      }
    } else {
      super.install(viewComponent);
    }
  }
  
  /**
   * Generiert einen Region-Bezeichner, der dem Tab mit dem Index tabIndex zugeordnet
   * ist. 
   */
  public static String tabRegionName(int tabIndex) {
    
    // For example, tabIndex 2 gives "region:TabGrid_2".
    return "region:" + tabTableName(tabIndex);
  }
  
  /**
   * Wird der Name einer Tab Region übergeben, so kann die Indexnummer der Region
   * bestimmt werden
   */
  public static int tabRegionIndex(String name) {
    
    // "region:TabGrid_2" gives 2, "region:TabGrid_x" gives -1 through the NumberFormatException,
    // and a name with any other start gives -1.
    if (StringUtils.startsWith(name, "region:" + TAB_TABLE_PREFIX, true)) {
      try {
        return Integer.parseInt(StringUtils.after(name, "region:" + TAB_TABLE_PREFIX));
      } catch (NumberFormatException ex) {
        return -1;
      }
    }
    return -1;
  }
  
  public static String tabTableName(int tabIndex) {
    
    return TAB_TABLE_PREFIX + tabIndex;
  }
  
  /**
   * Liefert für einen mit region: beginnenden Bezeichner den die Region
   * bezeichnenden Teil des Strings, ansonsten null
   */
  public static String regionOf(String name) {
    
    if (StringUtils.startsWith(name, "region:", true)) {
      // "region:North" gives "North".
      return StringUtils.after(name, "region:");
    }
    return null;
  }

  @Override
  public void clear() {
    
    super.clear();
    // Emptying the maps after super.clear() drops old tables, so the next getRegion or getTabTable
    // adds fresh ones.
    regionTables.clear();
    tabTables.clear();
    regionTables.put(Region.NORTH, new RegionTable("NorthTable", new Geometry(3, 1, 0, 0)));
    regionTables.put(Region.WEST,  new RegionTable("WestTable",  new Geometry(1, 1, 0, 1)));
    regionTables.put(Region.EAST,  new RegionTable("EastTable",  new Geometry(1, 1, 2, 1)));
    regionTables.put(Region.SOUTH, new RegionTable("SouthTable", new Geometry(3, 1, 0, 2)));
  }
}
