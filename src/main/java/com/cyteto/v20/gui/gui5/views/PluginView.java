/*
 * Frame view backed by the JavaScript class bsm.view.Frame; it is recreatable and shown in the
 * timeline. Its URL comes from its ref: for entity "app" it is "apps/" plus the instance, so
 * Gui5Ref("app","forum") gives "apps/forum", and for any other entity it is the ref's text.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class PluginView extends Gui5JavascriptView {
  
  private String url;
  
  public PluginView( Application application, Gui5Ref ref, String icon, String caption ) {
    super( application, ref );
    setType( "frame" );
    setJavascriptBaseClass( "bsm.view.Frame" );
    setRecreatable( true );
    setIcon( icon );
    setCaption( caption );
    setShowInTimeline( true );
    url = ref.toString();
    if( ref.getEntity().equals( "app" ) ) {
      url = "apps/" + ref.getInstance();
    }
  }
  
  public String getUrl() {
    return url;
  }
  
  public Gui5EnabledView createNewInstance( Gui5Ref ref )
          throws MalformedDocumentLinkException, DataNotFoundException {
    // Copies this view's icon and caption onto a new view for the other ref.
    return new PluginView( application, ref, getIcon(), getCaption( false ) );
  }
  
  @Override
  protected View createNewInstanceForReopen() {
    return this;
  }
  
}
