/*
 * Declares the report branch of the access control key tree: REPORT sits under the root key, and
 * FORMAT and DESIGNER sit under REPORT. Classes implementing this interface use these keys
 * unqualified.
 */
package com.cyteto.v20.report.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface ReportAcl {

  public static final AccessControlKey REPORT = new SimpleKey( RootKey.ROOT, "report",
      new LocalizedString( "ACL", "Base for report functionality" ) );

  public static final AccessControlKey FORMAT =
      new SimpleKey( REPORT, "format",
          new LocalizedString( "ACL", "Report format" ) );

  /**
   * Access to the report template designer.
   */
  public static final AccessControlKey DESIGNER = new SimpleKey( REPORT, "designer",
      new LocalizedString( "Document", "ReportDesigner" ) );
}
