/*
 * Chooses the template for a page from a layout's "pageType=templateName" mapping entries,
 * returning the part after the first '=' of the first entry whose page type matches, or else the
 * layout's default template name.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.Layout;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class LayoutUtils
{

  private static final Logger logger = Logger.getLogger( "bsm.cms" );


  /**
   * Select the template to be used to display a certain page if using a
   * certain layout.
   */
  public static String getTemplateName( Layout layout, Page page )
  {
    String templateName = layout.getDefaultTemplateName();
    String pageType = page.getPageType();
    for ( Iterator iter = layout.getTemplateMappings().iterator();
          iter.hasNext(); )
    {

      String mapping = ((Value) iter.next()).stringValue();
      // Without '=', sepIndex is -1 and substring throws, so the entry is logged and skipped;
      // "news=a=b" splits at the first '=' and yields "a=b".
      int sepIndex = mapping.indexOf( '=' );
      try
      {
       String currentPageType = mapping.substring( 0, sepIndex );
        if ( StringUtils.equal( pageType, currentPageType, true, true, false ) )
        {
          return mapping.substring( sepIndex + 1 );
        }
      } catch ( Exception ex )
      {
        logger.error( "Invalid template mapping in layout '"
          + layout + "': " + mapping + ". Syntax: pageType=templateName" );
      }
    }
    return templateName;
  }
}
