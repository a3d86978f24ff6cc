/*
 * Entry point to the CMS: it looks up webs, sites and pages, and supplies the page renderer and
 * the site publisher.
 */
package com.cyteto.v20.cms;

public interface CMSManager {

   public Web getWeb( String name );

   public PageRenderer getPageRenderer();

   public Page getPage( String path );

   public Site getSite( String name );

   public SitePublisher getSitePublishher();
   
}
