/*
 * Shows the result of a saved IDQL query inside a portal page and lets the user choose that query.
 * The constructor fills the portlet document's "Query" value from the portlet config, or from user
 * preferences when the config is empty. It then calls reloadPortlet, which refreshes the
 * "IDQLQueries" collection, loads the chosen query document and builds resultView from it.
 * updateView rebuilds the layout from the rav file and embeds resultView; getView calls it on
 * every request, and confirming a new choice fires the Reload action, which saves the choice to
 * the config before reloading.
 */
package com.cyteto.v20.datastore.intro;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.ViewBasedPortlet;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class QueryPortlet extends ViewBasedPortlet {

  private final static String RAV_FILE = "QueryPortlet.rav";
  /**
   * Combined with the two-digit plugin key; for example, instance 3 reads and writes
   * "datastore.intro.SelectedQuery.03".
   */
  private final static String PREFERENCE_PREFIX = "datastore.intro.SelectedQuery.";

  private IdqlQueryManager idqlQueryManager;
  /**
   * Set by reloadPortlet on every path, including errors, and embedded into the CONTENT sub-view
   * by updateView.
   */
  private View resultView;

  public QueryPortlet( Application application,
      UserPreferences userPref,
      IdqlQueryManager idqlQueryManager,
      PortalView portalView,
      PortletConfig portletConfig,
      boolean newPortlet ) {

    super( application, portalView, portletConfig );
    this.idqlQueryManager = idqlQueryManager;

    if ( newPortlet ) {
      // A newly placed portlet drops any preference stored under its instance index, so getQuery
      // cannot pick up a query left there by an earlier portlet with the same index.
      userPref.remove( PREFERENCE_PREFIX + getPluginKey() );
    }

    setActionListener( new ActionListenerHelper( this ) );

    //
    // Setup document
    //

    getDocument( true );

    // The value may be null when nothing is stored; in that case updateView enables the Customize
    // definitions and reloadPortlet shows EmptyView.
    document.addValue( "Query", new Value( getQuery( userPref ) ), false );
    document.setProperty( "Query", "Collection", "IDQLQueries" );
    document.setProperty( "Query", "ShowGoto", false );
    document.setProperty( "Query", "ShowPaste", false );
    document.setProperty( "Query", "ShowRemove", false );
    document.setProperty( "Query", "ShowFind", false );
    document.setProperty( "Query", "AutoTranslate", true );
    // Confirming a choice in this field triggers the Reload action handled by reload(), which
    // saves the selection through reloadPortlet(true).
    document.setProperty( "Query", "OnConfirm", "actionEvent:Reload" );
    document.setProperty( "Query", "CaptionsCategory", "Query" );

    // Passes false because getQuery has already written a preference-derived query to the portlet
    // config.
    reloadPortlet( false );

  }


  public void reload( ActionEvent actionEvent, View view ) {
    reloadPortlet( true );
  }


  private void updateView() {

    clear();

    RapidView rapidView = null;
    Set<String> definitions = new HashSet<String>();

    // Customize definitions apply in customize mode and also while no query is chosen, so a new
    // portlet is not left with a blank layout.
    if ( getCustomize() || J.isEmpty( document.stringValue( "Query" ) ) ) {
      definitions.add( "Customize" );
    }

    try {
      rapidView = new RapidView( application,
          QueryPortlet.class,
          RAV_FILE,
          definitions );
    }
    catch ( IOException ex ) {
      throw new RuntimeException( ex );
    }
    rapidView.install( this );

    // The instance index keeps component names apart between portlets, e.g.
    // "ContentView_QueryPortlet_2".
    String uniqueName = getClass().getSimpleName() + "_" + getInstanceIndex();
    ViewComponent contentComponent = get( "ContentView_" + uniqueName,
        "CONTENT" );
    // The CONTENT sub-view is created only when the installed layout does not already provide one
    // under that name.
    if ( contentComponent == null ) {
      contentComponent = add( SUB_VIEW,
          "ContentView_" + uniqueName,
          new Geometry( 1, 1, 0, 0 ),
          "CONTENT" );
      ( ( SubViewComponent ) contentComponent ).setFit( true );
    }
    ( ( ParentComponent ) contentComponent ).setSubView( resultView );

    redisplay();

  }


  private void reloadQueries() {

    // Query names are wrapped as values and published under "IDQLQueries", the collection the
    // Query field offers, so newly saved queries appear after each reload.
    ValueList queryNames = new ValueList( idqlQueryManager.getNames( true,
        true ),
        new StringToValueAdapter() );
    application.getCollectionManager().put( "IDQLQueries", queryNames );

  }


  /**
   * The portlet config's extra config takes precedence over the user preference. A document link,
   * or a string that parses as one, is reduced to its first key. A null value or a link whose data
   * is not found gives null, and any other string is returned unchanged.
   */
  private String getQuery( UserPreferences userPref ) {

    Value query = new Value( Value.STRING );
    if ( J.isEmpty( portletConfig.getExtraConfig() ) ) {

      query = userPref.get( PREFERENCE_PREFIX + getPluginKey() );
      if ( J.notNull( query ) ) {
        // Only a preference that was found is copied into the portlet config, and that copy saves
        // the whole portal config.
        setQuery( query.stringValue() );
      }

    }
    else {
      query = new Value( portletConfig.getExtraConfig() );
    }

    if ( query == null || query.isNull() ) {
      return null;
    }
    if ( query.getType() == Value.DOCUMENT_LINK ) {
      try {
        return Links.getFirstKey( application, query.documentLinkValue() );
      }
      catch ( DataNotFoundException ex ) {
        return null;
      }
    }
    else {
      String queryString = query.stringValue();
      // getLink returns null for strings that do not parse as a link, and those strings are then
      // used directly as the query name.
      DocumentLink legacyLink = getLink( queryString );
      if ( legacyLink != null ) {
        // Convert legacy DocumentLink string to key
        try {
          return Links.getFirstKey( application, legacyLink );
        }
        catch ( DataNotFoundException ex ) {
          return null;
        }
      }
      return queryString;
    }

  }


  private String getPluginKey() {

    String pluginKey = "" + getInstanceIndex();
    // Single-digit indices get one leading zero: 7 gives "07", 12 gives "12".
    if ( getInstanceIndex() < 10 ) {
      pluginKey = "0" + getInstanceIndex();
    }
    return pluginKey;

  }


  private DocumentLink getLink( String queryString ) {
    try {
      return new DocumentLink( queryString );
    }
    catch ( MalformedDocumentLinkException ex ) {
      return null;
    }
  }


  private void setQuery( String queryDocument ) {

    portletConfig.setExtraConfig( queryDocument );
    // Every call saves the entire portal configuration.
    portalView.getPortalConfig().save();

  }


  /**
   * {@inheritDoc}
   */
  public View getView() {
    // The layout is rebuilt on every call rather than cached, so a change of customize mode shows
    // up the next time the view is fetched.
    updateView();
    return super.getView();
  }


  /**
   * {@inheritDoc}
   */
  public void reloadPortlet() {
    reloadPortlet( false );
  }


  /**
   * Reloads the query collection and the result view of this portlet.
   * 
   * @param save whether the selected query is stored in the portlet config
   */
  public void reloadPortlet( boolean save ) {

    String queryName = document.stringValue( "Query" );

    // Only reload() passes true; construction and reloadPortlet() leave the stored config
    // untouched.
    if ( save ) {
      setQuery( queryName );
    }

    reloadQueries();

    if ( J.isEmpty( queryName ) ) {
      resultView = application.getViewManager().createView( new Gui5Ref( "EmptyView" ) );
    }
    else {
      try {
        DocumentLink link = new DocumentLink( "Settings",
            "IDQLQuery",
            new Value( queryName ) );
        // Access control is switched off on this link before the Settings/IDQLQuery document keyed
        // by the query name is fetched.
        link.setAccessControl( false );
        Document idqlDocument = application.getDocument( link );
        if ( idqlDocument == null ) {
          resultView = application.getViewManager().createView( new Gui5Ref( "EmptyView" ) );
        }
        else {

          SearchConfig searchConfig = new SearchConfig();
          // Single results use the List mode, tools appear only in customize mode, and sums are
          // always requested.
          searchConfig.onSingleResult = QueryManager.OnSingleResult.List;
          searchConfig.showTools = getCustomize();
          searchConfig.showSum = true;

          resultView = QueryManager.createSearchResult( idqlDocument,
              searchConfig );

          if ( application.gui5() ) {
            if ( resultView.getDocument().hasValue( "Entries" ) ) {
              resultView.getDocument().setProperty( "Entries",
                  "StateId",
                  "gui_QueryPortlet_" + queryName.replace( ' ', '_' ) );
            }
          }

        }
      }
      catch ( DataNotFoundException ex ) {
        // A missing or forbidden query document becomes a message view labelled with the caption
        // of the configured extra config, so the portlet shows text instead of failing.
        resultView = application.createMessageView(
            new LocalizedString( "Error",
                "Document not found in datastore" ).toString( application )
                + ": "
                + application.getCaption( portletConfig.getExtraConfig() ) );
      }
      catch ( AccessException ex ) {
        resultView = application.createMessageView( new LocalizedString( "Application",
            "AccessDenied" ).toString( application )
            + ": "
            + application.getCaption( portletConfig.getExtraConfig() ) );
      }
      catch ( Error err ) {
        // Errors are wrapped in BaseException and shown as a message; unlike other exceptions,
        // they are not logged.
        resultView = application.createMessageView( new BaseException( err ), "" );
      }
      catch ( Exception ex ) {
        application.log( ex );
        resultView = application.createMessageView( ex, "" );
      }
    }

    // Runs after every branch, errors included, so the layout always holds the latest resultView.
    updateView();

  }


  /**
   * {@inheritDoc}
   */
  public String getTitle() {

    String name = document.stringValue( "Query" );
    // The generic System/Query caption is used only while the value is null; otherwise the chosen
    // name is captioned in the Query category.
    return name == null ? application.getCaption( "System", "Query" )
        : application.getCaption( "Query", name );

  }


  /**
   * {@inheritDoc}
   */
  public String getExtraConfig() {
    // Reports the current selection, which can differ from the config's stored extra config until
    // a Reload saves it.
    return document.stringValue( "Query" );
  }

}
