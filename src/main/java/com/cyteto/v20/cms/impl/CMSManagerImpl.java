/*
 * Serves as the CMS entry point. It keeps the config, data realm, page renderer and site publisher
 * passed to its constructor, plus the application's client id, read once during construction. Each
 * of the three lookups builds an EntityAddress from a CMSDataRealmType constant and the given id.
 * It then asks the data realm to find that address for the stored client id and casts the result
 * to Site, Web or Page.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cms.CMSConfig;
import com.cyteto.v20.cms.CMSDataRealm;
import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.CMSManager;
import com.cyteto.v20.cms.PageRenderer;
import com.cyteto.v20.cms.Site;
import com.cyteto.v20.cms.SitePublisher;
import com.cyteto.v20.cms.Web;
import com.cyteto.v20.entity.EntityAddress;

public class CMSManagerImpl implements CMSManager, ApplicationComponent {

  private CMSConfig config;

  private CMSDataRealm dataRealm;

  private PageRenderer pageRenderer;

  private SitePublisher sitePublisher;

  /**
   * Read once in the constructor and used by every lookup below.
   */
  private String clientId;

  public CMSManagerImpl(
    final CMSConfig config,
    final CMSDataRealm dataRealm,
    final PageRenderer pageRenderer,
    final SitePublisher sitePublisher,
    final Application application) {
    this.config = config;
    this.dataRealm = dataRealm;
    this.pageRenderer = pageRenderer;
    this.sitePublisher = sitePublisher;
    this.clientId = application.getClientId();
  }


  @Override
  public Site getSite( final String siteid ) {
    // If the realm returns an entity of another class, the cast throws ClassCastException. A null
    // result passes the cast and is returned as null.
    return (Site)dataRealm.find(
        clientId, new EntityAddress( CMSDataRealmType.SITE, siteid ) );
  }


  @Override
  public Web getWeb( final String webid ) {
    // Same lookup as getSite, but with the WEB type and a cast to Web.
    return (Web)dataRealm.find(
        clientId, new EntityAddress( CMSDataRealmType.WEB, webid ) );
  }


  @Override
  public com.cyteto.v20.cms.Page getPage( final String pageid ) {
    return (com.cyteto.v20.cms.Page)dataRealm.find(
        clientId, new EntityAddress( CMSDataRealmType.PAGE, pageid ) );
  }


  @Override
  public PageRenderer getPageRenderer() {
    return this.pageRenderer;
  }


  @Override
  public SitePublisher getSitePublishher() {
    return this.sitePublisher;
  }

}
