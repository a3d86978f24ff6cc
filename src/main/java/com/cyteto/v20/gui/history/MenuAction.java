/*
 * Records a click on a menu or toolbar entry as a history action, and rebuilds that action from
 * text. The persisted content is the source name, a space and the entry's dot-separated path.
 * Unpersisting walks that path from the application menu or from the toolbox root. An instance
 * made by the private constructor has no entry and serves only as the parser that GuiHistory
 * registers.
 */
package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationMenu;
import com.cyteto.v20.application.ApplicationToolbox;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

/**
 * A MenuAction can be stored in the GuiHistory. Before a new MenuAction is being stored, the GuiHistory ensures that
 * no duplicates exist in it.
 */
public class MenuAction extends AbstractGuiAction {
  
  /**
   * Chooses the root that a stored path is resolved against: APPMENU uses the application menu,
   * and TOOLBAR uses the ApplicationToolbox component.
   */
  public enum Source {
    APPMENU, TOOLBAR
  }
  
  private String icon;
  
  private MenuEntry menuEntry;
  
  private LocalizedString caption;
  
  private boolean enabled = true;
  
  private Source source;
  
  /**
   * Leaves every field null, so only getType and the unpersist methods may be used on this
   * instance.
   */
  private MenuAction () {
  }
  
  public MenuAction ( MenuEntry menuEntry, Source source ) {
   
    this.menuEntry = menuEntry;
    this.source = source;
    
    icon = ImageUtils.iconFromImage( menuEntry.getImage() );
    
    caption = new LocalizedString( "System", "Menu $0", menuEntry.getCaption() );
    
  }

  @Override
  public LocalizedString getCaption () {
    return caption;
  }

  @Override
  public void perform ( Application application ) throws Exception {
    menuEntry.click();
  }

  @Override
  public String getIcon () {
    return icon;
  }
  
  /**
   * Compares the menu entry only, so one entry reached from the menu and from the toolbar counts
   * as equal. The inherited hashCode uses the type alone, so it stays consistent with this.
   */
  @Override
  public boolean equals ( Object o ) {
    return o instanceof MenuAction && ( (MenuAction) o ).menuEntry.equals( menuEntry );
  }
  
  /**
   * Clicks the entry and stores it only if the click did not change the history size itself. For
   * example, a click that records its own entry takes the size from 3 to 4, so the menu entry is
   * left out.
   */
  public static void performAndKeep ( MenuEntry entry, Source source, ServletApplication application ) {

    GuiHistory guiHistory = GuiHistory.getInstance( application );

    int historySize = guiHistory.size();

    entry.click();

    // only record the menu entry if the click itself did not add to the history
    if ( historySize == guiHistory.size() ) {
      guiHistory.toHistory( new MenuAction( entry, source ) );
    }

  }

  @Override
  protected ActionType getType () {
    return ActionType.MENUACTION;
  }

  @Override
  protected String persistContent () {
    return source.name() + " " + MenuUtils.getPath( menuEntry, "." );
  }

  @Override
  protected AbstractGuiAction unpersistContent ( Application application, String data ) throws Exception {
    // For data "APPMENU a.b.c" this gives "APPMENU". valueOf throws for an unknown name, and
    // GuiHistory's iterator logs that entry and skips it.
    String sourceName = StringUtils.beforeFirst( data, " " );
    Source parsedSource = Source.valueOf( sourceName );
    data = StringUtils.afterFirst( data, " " );
    if ( parsedSource == Source.APPMENU ) {
      ApplicationMenu menu = application.getMenu();
      // Drops the first path segment, turning "a.b.c" into "b.c", which is then followed from the
      // menu root.
      data = StringUtils.afterFirst( data, "." );
      MenuEntry entry = MenuUtils.followPath( menu.getRoot(), data, ".", true );
      // A path that no longer resolves gives a disabled placeholder instead of an error.
      if ( entry == null ) {
        return new NotAvailableAction();
      } else {
        MenuAction action = new MenuAction( entry, parsedSource );
        action.enabled = entry.getEnabled();
        return action;
      }
    } else if ( parsedSource == Source.TOOLBAR ) {
      ApplicationToolbox toolbox = application.getComponentOfType( ApplicationToolbox.class );
      data = StringUtils.afterFirst( data, "." );
      MenuEntry entry = MenuUtils.followPath( toolbox.getRoot(), data, ".", true );
      if ( entry == null ) {
        return new NotAvailableAction();
      } else {
        MenuAction action = new MenuAction( entry, parsedSource );
        action.enabled = entry.getEnabled();
        return action;
      }
    } else {
      return null;
    }
    
  }

  @Override
  public boolean getEnabled () {
    return enabled;
  }
  
  public static MenuAction createUnpersister () {
    return new MenuAction();
  }

}
