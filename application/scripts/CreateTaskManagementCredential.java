// Creates the credential 'credentials.TaskManagement' (an action) that the REST API's task management
// (jvmthreads, usertransactioninfos) asks for; the rights of that action decide who holds it.
// Run by a logged-in application: application.performAction( "bshfile:CreateTaskManagementCredential.java" )
import com.cyteto.v20.rest.modules.task.TaskManagementCredential;

acl = application.getAcl();
acl.get( TaskManagementCredential.CREDENTIAL, true );
print( "Credential 'credentials.TaskManagement' created, enabled for "
    + application.getUser().getLogin() + ": " + acl.enabled( TaskManagementCredential.CREDENTIAL, false ) );
