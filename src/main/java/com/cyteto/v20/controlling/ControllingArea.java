/*
 * Registers the controlling area under the areas build key with its name, caption, access key and
 * the colour red. In servlet applications it adds a DrillNode child. Action events are passed to
 * an ActionListenerHelper, and the drilling component is looked up lazily. Charts, chart document
 * type and parameter view are all null.
 */
package com.cyteto.v20.controlling;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.controlling.drill.Drilling;
import com.cyteto.v20.controlling.drill.gui.DrillNode;
import com.cyteto.v20.controlling.drill.impl.StandardDrilling;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class ControllingArea extends AbstractArea implements ApplicationComponent  {

  private static final long serialVersionUID = 1L;

  public static final String NAME = "controllingarea";

  public static final BuildKey CONTROLLING_AREA_KEY = new SimpleBuildKey(
      StandardApplicationBuilder.AREAS_KEY,
      NAME );

  public static final LocalizedString CAPTION = new LocalizedString( "Controlling", "Controlling" );


  private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );


  private Drilling drilling;


  /**
   * A static list, empty here, passed to the superclass as the area's supported types.
   */
  public static final List<String> SUPPORTED_TYPES = new ArrayList<String>();


  public ControllingArea( Application application ) {
    super(
        application,
        NAME,
        CAPTION,
        CONTROLLING_AREA_KEY,
        BuildAcl.CONTROLLING_AREA,
        NAME,
        SUPPORTED_TYPES,
        Color.RED );

    // Only servlet applications get the drill node, because DrillNode needs a ServletApplication.
    if ( application instanceof ServletApplication ) {
      add( new DrillNode( (ServletApplication) application, this ) );
    }
  }


  @Override
  public String getChartDocumentType() {
    return null;
  }


  @Override
  public RegisteredCollection getCharts() {
    return null;
  }


  @Override
  public void actionPerformed( ActionEvent actionEvent ) throws Exception {
    actionListenerHelper.handle( actionEvent );

  }


  @Override
  public Action getAction() {
    return this;
  }


  @Override
  public View getParamView() {
    return null;
  }

  
  /**
   * Looks up the StandardDrilling component on first use and caches it. If the lookup returns
   * null, it is tried again on the next call.
   */
  public Drilling getDrilling() {
    if ( drilling == null ) {
      drilling = application.getComponentOfType( StandardDrilling.class );
    }
    return drilling;
  }
  

  /**
   * Both hooks do nothing, so no extra step runs before an action or a child action.
   */
  @Override
  protected void beforeAction() {
  }
  
  
  @Override
  protected void beforeChildAction() {
  }
}
