/*
 * Defines the CMS area: a group of build keys rooted under the standard areas key, the six
 * document types the area handles, and the child nodes its constructor adds. Construction always
 * adds a sites node bound to the AllSitesAction component. It adds a queries node only when the
 * application has the "QueryManager" feature, and then a create-new node. All of these nodes and
 * the superclass receive the same SUPPORTED_TYPES list. Action events reaching the area are passed
 * to an ActionListenerHelper built around the area itself.
 */
package com.cyteto.v20.cms.gui;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.base.CreateDocumentsNode;
import com.cyteto.v20.area.gui.AreaQueryManagerNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.build.impl.ActionBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class CmsArea extends AbstractArea {

  private static final long serialVersionUID = 1L;

  public static final String NAME = "cmsarea";

  /**
   * Keys nest by parent: CMS_AREA_KEY hangs under AREAS_KEY with name "cmsarea". The three keys
   * below hang under it with names "cmsareaqueries", "sites" and "cmsareacreatenew".
   */
  public static final BuildKey CMS_AREA_KEY =
    new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, NAME );

  public static final BuildKey CMS_QUERIES_KEY =
    new SimpleBuildKey( CMS_AREA_KEY, NAME + "queries" );

  public static final BuildKey SITES_KEY =
    new SimpleBuildKey( CMS_AREA_KEY, "sites" );

  public static final BuildKey CMS_CREATE_NEW_KEY =
    new SimpleBuildKey( CMS_AREA_KEY, NAME + "createnew" );

  private static final String ICON = "world";

  public static final LocalizedString CAPTION =
      new LocalizedString( "Document", "CMS" );

  /**
   * Handles every event received by actionPerformed; it is constructed with this area instance.
   */
  private ActionListenerHelper actionListenerHelper =
    new ActionListenerHelper( this );

  /**
   * Filled once in the static block below with six type names. The same list instance is passed to
   * the superclass and to the queries and create-new nodes.
   */
  public static final List<String> SUPPORTED_TYPES;

  static {
    SUPPORTED_TYPES = new ArrayList<String>();
    SUPPORTED_TYPES.add( "Site" );
    SUPPORTED_TYPES.add( "Web" );
    SUPPORTED_TYPES.add( "Page" );
    SUPPORTED_TYPES.add( "Layout" );
    SUPPORTED_TYPES.add( "TextSet" );
    SUPPORTED_TYPES.add( "TextBlock" );
  }

  public CmsArea( Application application ) {

    // The area colour comes from turning the string "#000033" into a colour through
    // Value.colorValue.
    super(
        application,
        NAME,
        CAPTION,
        CMS_AREA_KEY,
        BuildAcl.CMS_AREA,
        ICON,
        SUPPORTED_TYPES,
        new Value( "#000033" ).colorValue() );

    // The sites node wraps the AllSitesAction instance looked up from the application's
    // components, not a new action.
    AllSitesAction sitesAction = application.getComponentOfType(
        AllSitesAction.class );

    ActionBuildNode sites = new ActionBuildNode( SITES_KEY, sitesAction );

    add( sites );

    // Without the QueryManager feature, neither IdqlQueryManager nor QueryManagerAction is looked
    // up, and the area has only the sites and create-new nodes.
    if ( application.hasFeature( "QueryManager" ) ) {

      IdqlQueryManager idqlQueryManager = application.getComponentOfType(
          IdqlQueryManager.class );

      QueryManagerAction queryManagerAction =
        application.getComponentOfType( QueryManagerAction.class );

      AreaQueryManagerNode queries = new AreaQueryManagerNode(
          application,
          this,
          idqlQueryManager,
          queryManagerAction,
          CMS_QUERIES_KEY,
          "find",
          new LocalizedString( "System", "Queries" ),
          BuildAcl.CMS_QUERIES,
          SUPPORTED_TYPES );

      add( queries );
    }

    // Added after sites and, if present, queries. It uses the "new" icon, the "Default" argument,
    // the CMS_CREATE_NEW access entry and the same type list.
    CreateDocumentsNode createNew = new CreateDocumentsNode(
        application,
        this,
        CMS_CREATE_NEW_KEY,
        "new",
        new LocalizedString( "Intro", "Create" ),
        BuildAcl.CMS_CREATE_NEW,
        "Default",
        SUPPORTED_TYPES );

    add( createNew );

  }

  /**
   * No chart document type is offered; this and getCharts both return null.
   */
  @Override
  public String getChartDocumentType() {
    return null;
  }

  public RegisteredCollection getCharts() {
    return null;
  }

  @Override
  public void actionPerformed( ActionEvent event ) throws Exception {
    actionListenerHelper.handle( event );
  }

  /**
   * The area acts as its own Action, so this returns the area itself.
   */
  public Action getAction() {
    return this;
  }

  @Override
  public View getParamView() {
    return null;
  }

  /**
   * The hooks run before an action and before a child action do nothing in this area.
   */
  @Override
  protected void beforeAction() {}

  @Override
  protected void beforeChildAction() {}

}
