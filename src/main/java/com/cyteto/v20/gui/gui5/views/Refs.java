/*
 * Central registry that maps Gui5Refs and ActionStrings to views, captions, icons and areas. The
 * static block fills a shared map of timeline actions keyed by ref, and a list of plugin name
 * prefixes; later registerTimelineAction calls add to the same map. createView tries, in order, a
 * document link (entity starting with "^"), a chain of fixed refs, a new-row link starting with
 * "+.|", and finally a TimelineViewAction from the map. The caption, icon and area lookups follow
 * the same split: document links ask the application, and anything else asks the matching timeline
 * action.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.gui.ArchiveSearchView;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.background.BackgroundTasksAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.FlyerViewAction;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UnknownRefException;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Actions;
import com.cyteto.v20.gui.gui5.start.StartView;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarAction;
import com.cyteto.v20.gui.gui5.timelineaction.Create;
import com.cyteto.v20.gui.gui5.timelineaction.Find;
import com.cyteto.v20.gui.gui5.timelineaction.ReloadConfigs;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineAction;
import com.cyteto.v20.gui.gui5.timelineaction.TimelinePerformAction;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.importing.gui.ImportViewAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.macro.gui.MacroView;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.queue.QueueTasksAction;
import com.cyteto.v20.report.chart.gui5.ChartViewAction;
import com.cyteto.v20.report.designer.ReportDesignerViewAction;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerViewCreator;
import com.cyteto.v20.workflow.gui.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

public class Refs {
  
  /**
   * Timeline action holding a fixed ref, icon, caption and area. It does not implement
   * TimelineViewAction, so the fallback in createView never builds a view from it, and its refs
   * open only through the explicit branches of createView.
   */
  private static class SystemView implements TimelineAction {
    
    Gui5Ref ref;
    String icon;
    LocalizeableObject caption;
    Area area;
    
    SystemView( Gui5Ref ref, String icon, LocalizeableObject caption, Area area ) {
      this.ref = ref;
      this.icon = icon;
      this.caption = caption;
      this.area = area;
    }
    
    public Gui5Ref getName() {
      return ref;
    }
    
    public String getIcon( ActionString actionString ) {
      return icon;
    }
    
    public LocalizeableObject getCaption(
            Application application, ActionString actionString ) {
      return caption;
    }
    
    public Area getArea( Areas areas, ActionString actionString ) {
      return area;
    }
    
  }
  
  
  /**
   * Plugin name prefixes, tried in insertion order by getTimelineAction(Gui5Ref); the first prefix
   * that an app instance starts with wins.
   */
  private static List<String> plugins = new ArrayList<>();
  /**
   * Lookup table for all registered timeline actions, keyed by the ref each action reports through
   * getName, plus the three entries put directly at the end of the static block.
   */
  private static StrictMap<Gui5Ref, TimelineAction> timelineActions = new StrictHashMap<>();
  
  static {
    registerTimelineAction( new SystemView( 
      OverviewView.REF, 
      null,
      Loc.name( OverviewView.REF.getEntity() ), 
      null 
    ) );
    registerTimelineAction( new SystemView( 
            new Gui5Ref( "ChartTest" ), 
            null,
            Loc.name( "ChartTest" ), 
            null 
    ) );
    // The "Workflow" ref is captioned with the assistant's localized name.
    registerTimelineAction(
      new SystemView( 
              new Gui5Ref( "Workflow" ), 
              null,
              Loc.name( AssistantView.REF.toString() ), 
              null 
      )
    );
    registerTimelineAction(
      new SystemView( 
              AssistantView.REF, 
              null,
              Loc.name( AssistantView.REF.toString() ), 
              null 
      )
    );
    // "Find" and "Search" both use the localized name for "Search"; cleanup also maps the ref
    // "Find" to SearchView.REF.
    registerTimelineAction(
      new SystemView( 
              new Gui5Ref( "Find" ), 
              null,
              Loc.name( "Search" ), 
              null 
      )
    );
    registerTimelineAction(
      new SystemView( 
              new Gui5Ref( "Search" ), 
              null,
              Loc.name( "Search" ), 
              null 
      )
    );
    registerTimelineAction(
      new SystemView( 
              StartView.REF, 
              "fff_flag_blue",
              StartView.CAPTION, 
              null 
      )
    );
    registerTimelineAction(
      new SystemView( 
              Interpreter.REF, 
              "fff_page_white_code",
              Interpreter.CAPTION, 
              Areas.getAdminArea() 
      )
    );
    registerTimelineAction(
      new SystemView( 
              MacroView.REF, 
              "fff_control_end",
              MacroView.CAPTION, 
              Areas.getAdminArea() 
      )
    );
    registerTimelineAction(
      new SystemView( 
              QueryManagerView.REF, 
              "find",
              QueryManagerView.CAPTION, 
              Areas.getReportingAndChartsArea() 
      )
    );

    registerTimelineAction( new TeamCalendarAction() );
    registerTimelineAction( new BackgroundTasksAction() );
    registerTimelineAction( new QueueTasksAction() );
    registerTimelineAction( new ImportViewAction() );
    registerTimelineAction( new ReportDesignerViewAction() );
    registerTimelineAction( new ChartViewAction() );
    
    // Each plugin name is added to plugins, so that app refs whose instance begins with that name
    // resolve to the action registered under ("app", name), which is how PluginViewAction builds
    // its ref.
    plugins.add( "infomarket" );
    // The InfoMarket action produces a view only when the application has the "InfoMarket" module,
    // whereas forum passes null and needs no module.
    registerTimelineAction(
      new PluginViewAction( 
            "infomarket", 
            "infomarket", 
            Loc.name( "InfoMarket" ), 
            null,
            "InfoMarket"
      )
    );
    plugins.add( "flyer" );
    registerTimelineAction(
      new FlyerViewAction( 
            "flyer" 
      )
    );
    plugins.add( "forum" );
    registerTimelineAction(
      new PluginViewAction( 
            "forum", 
            "forum", 
            Loc.name( "Forum" ), 
            null,
            null
      )
    );
    
    // Stored under their NAME constants directly, rather than through registerTimelineAction and
    // getName.
    timelineActions.put( ReloadConfigs.NAME, new ReloadConfigs() );
    timelineActions.put( Create.NAME, new Create() );
    timelineActions.put( Find.NAME, new Find() );
  }
  
  /**
   * @return the new view; errors during initialization are shown to the user (error dialog possible)
   * @throws UnknownRefException if no view can be created for the ref
   */
  public static Gui5EnabledView createView( Gui5Application application, Gui5Ref ref )
          throws MalformedDocumentLinkException, DataNotFoundException, AccessException,
              UnknownRefException, ApplicationException {
    // Document links come first: the document is loaded and a document view is created. Only this
    // branch reports the new view through Gui5Application.viewCreated.
    DocumentLink link = getDocumentLinkForAction( ActionString.open( ref ) );
    Gui5EnabledView view = null;
    if( link != null ) {
      Document document = application.load( link );
      view = application.createDocumentView( document );
      Gui5Application.viewCreated( (View)view );
    } else if( ref.equals( OverviewView.REF ) ) {
      view = application.getOverviewView();
    } else if( ref.equals( GlobalDataView.REF ) ) {
      view = application.getGlobalDataView();
    } else if( ref.equals( SearchView.REF ) || ref.equals( SearchView.OLD_REF ) ) {
      view = SearchView.getInstance( application );
    } else if( ref.getEntity().startsWith( "ChartTest" ) ) {
      view = new EmptyView( application, ref );
    } else if( ref.getEntity().startsWith( "_Fields" ) ) {
      view = new EmptyView( application, ref );
      // Adds a STRING field named "v" to the empty document.
      view.getDocument().addValue( "v", Value.STRING );
    } else if( ref.getEntity().equals( "Frame" ) ) {
      view = new FrameView( application, ref.getInstance() );
    } else if( ref.equals( Dock.REF ) ) {
      view = application.getDock();
    } else if( ref.equals( StartView.REF ) ) {
      view = application.getStartView();
    } else if( ref.equals( TestView.REF ) ) {
      view = new TestView( application );
    } else if( ref.equals( AssistantView.REF ) || ref.equals( AssistantView.OLD_REF ) ) {
      view = application.getAssistant( application );
    } else if( ref.isAnInstanceOf( Interpreter.REF ) ) {
      // The interpreter view is created only when the menu holds the script interpreter entry;
      // otherwise the ref counts as unknown.
      MenuEntry menuEntry = application.getMenu( ).get( "Administration.SystemManagement.ScriptInterpreter" );
      if( menuEntry == null ) throw new UnknownRefException( ref );
      view = application.getInterpreter().createView();
    } else if( ref.equals( QueryManagerView.REF ) ) {
      view = application.getComponentOfType( QueryManagerView.class );
    } else if( ref.equals( HomeView.REF ) ) {
      view = application.getHomeView();
    } else if( ref.equals( IntroView.REF ) ) {
      view = application.getIntroView();
    } else if( ref.equals( ContextView.REF ) ) {
      view = application.getContextView();
    } else if( ref.equals( ArchiveSearchView.REF ) ) {
        view = application.getComponentOfType( ArchiveSearchView.class );
    } else if( ref.equals( MailerView.REF ) ) {
      view = MailViewCreator.createMailView( application );
    } else if( ref.equals( MacroView.REF ) ) {
      view = new MacroView( application );
    } else if( ref.getEntity().equals( BallotManagerView.REF.getEntity() ) ) {
      // Without an instance the ballot manager opens; with one, the voting dialog for that
      // instance opens.
      if( ref.getInstance() == null ) {
        view = BallotManagerViewCreator.createView( application );
      } else {
        view = WorkflowMessage.getInstance( application )
                .getVotingDialog( ref.getInstance() );
      }
    } else if( ref.toString().startsWith( "+.|" ) ) {
      // A new-row ref is parsed back into its field, index and parent, and the parent view,
      // fetched through getView, builds the edit-row view itself. Parse failures propagate as
      // MalformedDocumentLinkException.
      NewDocumentLink newRef = NewDocumentLink.parse( ref.toString() );
      Gui5EnabledView parent = application.getView( newRef.getParent(), true );
      view = parent.createEditRowView( newRef, true );
    } else {
      TimelineAction timelineAction = getTimelineAction( ref );
      // Only TimelineViewAction entries can build views. Other actions, missing entries, and a
      // PluginViewAction whose module is absent all leave view null.
      if( timelineAction != null && timelineAction instanceof TimelineViewAction ) {
          view = ( ( TimelineViewAction )timelineAction ).createView( application, ref );
      }
    }
    // Every branch that yields null ends here as UnknownRefException, before init is tried.
    if( view == null ) throw new UnknownRefException( ref );
    try {
      view.init();
    } catch( ApplicationException ex ) {
      application.show( ex );
    }
    return view;
  }
  
  /**
   * A document link maps to the area configured for its datastore and type, falling back to the
   * admin area for the "Config" and "Clients" datastores. A link in any other datastore with no
   * configured area gives null without consulting timeline actions. Non-link actions take the area
   * of their timeline action, or null if there is none.
   */
  public static Area getAreaForAction( ActionString action, Areas areas ) {
    DocumentLink link = getDocumentLinkForAction( action );
    if( link != null ) {
      Area area = areas.getAreaForDocumentType( link.getDatastore(), link.getType() );
      if( area != null ) return area;
      if( J.equal( "Config", link.getDatastore() ) || J.equal( "Clients", link.getDatastore() ) ) {
          return Areas.getAdminArea();
      }
    } else {
      TimelineAction timelineAction = getTimelineAction( action );
      if( timelineAction != null ) return timelineAction.getArea( areas, action );
    }
    return null;
  }
  
  public static String getCaption( ActionString action, Application application, boolean withType ) {
    return getCaption( action, application, withType, null );
  }
  
  /**
   * Resolution order: the document-link caption from the application, then the timeline action's
   * localized caption (null if the action has none), then defaultCaption, then the ref's text.
   */
  public static String getCaption( ActionString action, Application application, boolean withType, String defaultCaption ) {
    DocumentLink link = getDocumentLinkForAction( action.getRef() );
    if( link != null ) {
      return application.getCaption( link, withType );
    } else { 
      TimelineAction timelineAction = getTimelineAction( action );
      if( timelineAction != null ) {
        LocalizeableObject caption = timelineAction.getCaption( application, action );
        return caption == null ? null : caption.toString( application );
      } else {
        return defaultCaption != null ? defaultCaption : "" + action.getRef();
      }
    }
  }
  
  /**
   * Pushes fresh captions for the view's open action to the dock and to the current transaction's
   * actions. Each lookup falls back to the view's own caption of the matching kind.
   */
  public static void updateCaption( Gui5EnabledView view ) {
    Gui5Application application = ( Gui5Application )view.getApplication();
    Actions actions = application.getCurrentTransaction().getActions();
    ActionString actionString = ActionString.open( view.getRef() );
    Action action = new Action( actionString );
    String caption = Refs.getCaption( actionString, application, true, view.getCaption( true ) );
    action.setCaption( caption );
    action.setTooltip( actionString.getCaption( application, true, caption ) );
    // The caption variable is reused for the short form, so the tooltip has to be set from the
    // full caption before this line.
    caption = Refs.getCaption( actionString, application, false, view.getCaption( false ) );
    action.setShortCaption( caption );
    application.getDock().updateCaption( action );
    actions.updateCaption( action );
  }
  
  public static String getIconForAction( ActionString action, Application application ) {
    DocumentLink link = getDocumentLinkForAction( action );
    if( link != null ) {
      return application.getIcon( link );
    } else {
      TimelineAction timelineAction = getTimelineAction( action );
      return timelineAction == null ? null : timelineAction.getIcon( action );
    }
  }
  
  public static boolean isViewDirty( Gui5Ref ref, Gui5Application application ) {
    // A ref with no commit-buffer entry counts as clean.
    CommitBufferEntry entry = application.getCommitBuffer().get( ref );
    return entry != null && entry.isDirty();
  }

  public static boolean supportRecent( ActionString action ) {
    // Open actions always qualify; other actions qualify only when their timeline action is a view
    // or perform action.
    if( action.isOpenAction() ) return true;
    TimelineAction timelineAction = getTimelineAction( action );
    if( timelineAction != null ) {
      if( timelineAction instanceof TimelineViewAction || timelineAction instanceof TimelinePerformAction ) return true;
    }
    return false;
  }
  
  public static Gui5Ref cleanup( Gui5Ref ref ) {
    // Only the ref whose text is exactly "Find" is replaced, by SearchView.REF; every other ref is
    // returned unchanged.
    if( ref.toString().equals( "Find" ) ) return SearchView.REF;
    return ref;
  }
  
  public static DocumentLink getDocumentLinkForAction( ActionString action ) {
    Gui5Ref ref = action.getRef();
    return ref == null ? null : getDocumentLinkForAction( ref );
  }
  
  public static DocumentLink getDocumentLinkForAction( Gui5Ref ref ) {
    // Only entities beginning with "^" are document links, and a malformed one is rethrown
    // unchecked as RuntimeException. Any other ref, including a null ref, gives null.
    if( ref != null && ref.getEntity().startsWith( "^" ) ) {
      try {
        return new DocumentLink( ref.getEntity() );
      } catch( MalformedDocumentLinkException ex ) {
        throw new RuntimeException( ex );
      }
    }
    return null;
  }

  public static void registerTimelineAction( TimelineAction timelineAction ) {
    timelineActions.put( timelineAction.getName(), timelineAction );
  }
  
  public static TimelineAction getTimelineAction( ActionString action ) {
    // Global actions are looked up by their action name turned into a ref; all others by the ref
    // they point at.
    if( action.isGlobalAction() ) {
      return getTimelineAction( new Gui5Ref( action.getActionName() ) );
    } else {
      return getTimelineAction( action.getRef() );
    }
  }
  
  public static TimelineAction getTimelineAction( Gui5Ref ref ) {
    // App refs are narrowed to the first matching plugin prefix: for example, instance "forum2"
    // starts with "forum", so the lookup uses ("app", "forum") and finds the forum
    // PluginViewAction.
    if( ref.getEntity().equals( "app" ) ) {
      String name = ref.getInstance();
      if( name != null ) {
        for( String plugin: plugins ) {
          if( name.startsWith( plugin ) ) {
            ref = new Gui5Ref( "app", plugin );
            break;
          }
        }
      }
    }
    // An exact match wins; otherwise the same ref without its instance is tried.
    TimelineAction timelineAction = timelineActions.get( ref );
    if( timelineAction == null ) timelineAction = timelineActions.get( ref.withoutInstance() );
    return timelineAction;
  }
  
  public static void updateCaption( Document document ) {
    // Acts only in a GUI5 application. The view is found in the commit buffer by a ref built from
    // the document, and nothing happens when no view for that ref is there.
    if( document.getApplication().gui5() ) {
      Gui5Application application = (Gui5Application)document.getApplication();
      CommitBuffer commitBuffer = application.getCommitBuffer();
      Gui5Ref ref = new Gui5Ref( document );
      Gui5EnabledView view = commitBuffer.find( ref );
      if( view != null ) {
        updateCaption( view );
      }
    }
  }
  
}
