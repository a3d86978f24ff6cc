/*
 * Access key placed under FORMAT, whose name is also passed with "Report" to its LocalizedString.
 */
package com.cyteto.v20.report.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class ReportFormatKey extends SimpleKey implements ReportAcl {

  public ReportFormatKey( String name ) {
    super( FORMAT, name, new LocalizedString( "Report", name ) );
  }

}
