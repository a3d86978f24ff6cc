/*
 * Migration plugin that moves two legacy report action names onto access control keys from
 * ReportAcl. "ReportMakerFormat_EDIT" becomes the "EDIT" key under the report format key, and
 * "ReportDesigner" becomes DESIGNER. migrate returns true only for these two names and false for
 * any other, which it leaves untouched.
 */
package com.cyteto.v20.report.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.migration.AbstractMigrationPlugin;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;

public class ReportAccessManager extends AbstractMigrationPlugin
    implements ReportAcl, ApplicationComponent {

  public ReportAccessManager( AccessControlList accessControlList,
                              ActionManager actionManager ) {
    super( accessControlList, actionManager );
  }


  @Override
  public boolean migrate( String actionName, Application application )
      throws DatastoreException, AccessException, ApplicationException {
    // actionName must not be null, since equals is called on it.
    if ( actionName.equals( "ReportMakerFormat_EDIT" ) ) {
      accessControlList
          .migrate( actionName, new ReportFormatKey( "EDIT" ), application );
      return true;
    } else if ( actionName.equals( "ReportDesigner" ) ) {
      accessControlList
          .migrate( actionName, DESIGNER, application );
      return true;

    } else {
      return false;
    }

  }

}
