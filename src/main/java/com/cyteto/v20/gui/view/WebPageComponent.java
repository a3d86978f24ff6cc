/*
 * View component of the WEB_PAGE type that holds one WebPage object, which is null until
 * setWebPage is called.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.util.file.WebPage;

public class WebPageComponent extends AbstractViewComponent {


  public WebPageComponent(String name, Geometry geometry) {

    super(WEB_PAGE, name, geometry);

  }


  private WebPage webPage;


  public WebPage getWebPage() {

    return webPage;

  }


  public void setWebPage(WebPage webPage) {

    this.webPage = webPage;

  }


}
