/*
 * REST-facing operations on background tasks, JVM threads, user transaction infos, captions and an
 * echo, all run for one UserApplication. Every task, thread and transaction operation first checks
 * the task-management credential in the application's ACL; on failure it logs and returns an
 * ACCESS_DENIED reply carrying the same message. Caption and echo operations skip that check.
 * Thread and transaction replies are built from live JVM state through ThreadUtils and ThreadInfo.
 * destroy logs the application out.
 */
package com.cyteto.v20.rest.backend;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.rest.modules.system.Caption;
import com.cyteto.v20.rest.modules.system.CaptionFilter;
import com.cyteto.v20.rest.modules.system.Echo;
import com.cyteto.v20.rest.modules.task.BackgroundTask;
import com.cyteto.v20.rest.modules.task.BackgroundTaskFilter;
import com.cyteto.v20.rest.modules.task.JvmThread;
import com.cyteto.v20.rest.modules.task.JvmThreadBean;
import com.cyteto.v20.rest.modules.task.JvmThreadFilter;
import com.cyteto.v20.rest.modules.task.TaskManagementCredential;
import com.cyteto.v20.rest.modules.task.UserTransactionInfo;
import com.cyteto.v20.rest.modules.task.UserTransactionInfoBean;
import com.cyteto.v20.rest.modules.task.UserTransactionInfoFilter;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.TransactionRequest;

import java.util.List;

public class BsmBackend {

    /**
     * The same text is written to the log and returned to the caller on every denial.
     */
    private static final String NO_ACCESS =
        "No access to credential '" + TaskManagementCredential.CREDENTIAL.toString()
      + "'. Use the script 'CreateTaskManagementCredential.java' to create it if necessary.";


    private UserApplication application;


    public BsmBackend( UserApplication application ) {
        this.application = application;
    }


    /**
     * Logs each refusal, so every denied request leaves a log line as well as a denial reply.
     */
    private boolean taskManagementCredentialOk() {
        AccessControlList acl = application.getAcl();
        boolean ok = acl.enabled( TaskManagementCredential.CREDENTIAL, false );
        if ( !ok ) {
            application.log( NO_ACCESS );
        }
        return ok;
    }


    public Reply<BackgroundTask> listBackgroundTasks(
            BackgroundTaskFilter filter, List<String> bsmExtraFields ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    public EntityReply<BackgroundTask> getBackgroundTask(
            String id, List<String> bsmExtraFields ) {

        if ( !taskManagementCredentialOk() ) {
            return new EntityReply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    public Reply<?> metaBackgroundTask( String id, String field ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    public Reply<?> localBackgroundTask( String id, String field ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    /**
     * The user application itself serves as the translator, so translations follow that user's
     * settings.
     */
    public Translator getTranslator() {
        return application;
    }


    public void destroy() {
        application.logout();
    }


    /**
     * Returns one bean per live JVM thread, each paired with the ThreadInfo stored under that
     * thread's id.
     */
    public Reply<JvmThread> listJvmThreads( JvmThreadFilter filter, List<String> bsmExtraFields ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        Reply<JvmThread> reply = new EntityReply<>( JvmThread.class );

        for( Thread t: ThreadUtils.getAllThreads() ) {
            JvmThread bean = JvmThreadBean.create( t, ThreadInfo.getThreadInfo( t.getId() ) );
            reply.add( bean );
        }

        return reply;

    }


    /**
     * The id must be a thread id in text form; it is parsed as a long. A thread that no longer
     * exists gives a not-found reply.
     */
    public EntityReply<JvmThread> getJvmThread( String id, List<String> bsmExtraFields ) {

        if ( !taskManagementCredentialOk() ) {
            return new EntityReply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        long threadId = Value.toLong( id );
        Thread thread = ThreadUtils.getThreadById( threadId );

        if ( thread == null ) {
            return Reply.notFound( "JvmThread: " + id );
        }

        JvmThread bean = JvmThreadBean.create( thread, ThreadInfo.getThreadInfo( threadId ) );
        return new EntityReply<>( JvmThread.class, bean );

    }


    public Reply<?> metaJvmThread( String id, String field ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    public Reply<?> localJvmThread( String id, String field ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    /**
     * The only change applied is the transaction request, and only when the entity gives a
     * non-empty name. The reply bean is built after that change, so it shows the updated request.
     */
    public EntityReply<JvmThread> updateJvmThread( String id, JvmThread entity ) {

        if ( !taskManagementCredentialOk() ) {
            return new EntityReply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        long threadId = Value.toLong( id );
        Thread thread = ThreadUtils.getThreadById( threadId );

        if ( thread == null ) {
            return Reply.notFound( "JvmThread: " + id );
        }

        // Reparses the same id, so this is the info for the thread found above.
        ThreadInfo threadInfo = ThreadInfo.getThreadInfo( Value.toLong( id ) );

        String requestName = entity.getTransactionRequest();
        if ( J.notEmpty( requestName ) ) {
            try {
                // valueOf throws on an unknown name. Any exception while setting the request
                // becomes an error reply built from that exception, and nothing is changed.
                TransactionRequest request = TransactionRequest.valueOf( requestName );
                threadInfo.setTransactionRequest( request );
            } catch( Exception ex ) {
                return new EntityReply<>( ex, null );
            }
        }

        JvmThread bean = JvmThreadBean.create( thread, threadInfo );
        return new EntityReply<>( JvmThread.class, bean );

    }


    /**
     * One bean per transaction info, in the order getDumpByTime returns them. The source type is
     * the thread-utility UserTransactionInfo; the reply holds the REST bean of the same name.
     */
    public Reply<UserTransactionInfo> listUserTransactionInfos(
            UserTransactionInfoFilter filter, List<String> bsmExtraFields ) {

        if ( !taskManagementCredentialOk() ) {
            return new EntityReply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        Reply<UserTransactionInfo> reply = new EntityReply<>( UserTransactionInfo.class );

        // A single thread snapshot and a single timestamp are shared by every bean, so all entries
        // in one reply are measured at the same moment.
        List<Thread> allThreads = ThreadUtils.getAllThreads();
        long now = System.currentTimeMillis();

        for( com.cyteto.v20.util.thread.UserTransactionInfo info:
                com.cyteto.v20.util.thread.UserTransactionInfo.getDumpByTime() ) {
            UserTransactionInfo bean = UserTransactionInfoBean.create( info, allThreads, now );
            reply.add( bean );
        }

        return reply;

    }


    /**
     * The id has the form client, colon, user number, split at the first colon. For example,
     * "c1:42" gives client "c1" and user 42.
     */
    public EntityReply<UserTransactionInfo> getUserTransactionInfo(
            String id, List<String> bsmExtraFields ) {

        if ( !taskManagementCredentialOk() ) {
            return new EntityReply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        String clientId = J.beforeFirst( id, ":" );
        String user = J.afterFirst( id, ":" );

        UserId userId = new UserId( clientId, Value.toInt( user ) );

        com.cyteto.v20.util.thread.UserTransactionInfo info =
                com.cyteto.v20.util.thread.UserTransactionInfo.getInfo( userId, null, false );

        // A user with no recorded transaction info gives a not-found reply.
        if ( info == null ) {
            return Reply.notFound( "UserTransactionInfo: " + id );
        }

        List<Thread> allThreads = ThreadUtils.getAllThreads();
        long now = System.currentTimeMillis();

        UserTransactionInfo bean = UserTransactionInfoBean.create( info, allThreads, now );
        return new EntityReply<>( UserTransactionInfo.class, bean );


    }


    public Reply<?> metaUserTransactionInfo( String id, String field ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    public Reply<?> localUserTransactionInfo( String id, String field ) {

        if ( !taskManagementCredentialOk() ) {
            return new Reply<>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        }

        return null;

    }


    /**
     * Builds one caption per id in the filter, with no credential check.
     */
    public Reply<Caption> listCaptions( CaptionFilter filter, List<String> bsmExtraFields ) {

        Reply<Caption> reply = new EntityReply<>( Caption.class );

        for( String id: filter.getId() ) {
            reply.add( getCaption( id ) );
        }

        return reply;

    }


    public EntityReply<Caption> getCaption( String id, List<String> bsmExtraFields ) {
        Caption bean = getCaption( id );
        return new EntityReply<>( Caption.class, bean );
    }


    /**
     * Resolves a caption id. An id without '|' is a plain caption name. Otherwise the text before
     * the first '|' is a category and the rest is the name. "$link" and "$shortlink" read the name
     * as a document link, with the type included only for "$link"; a malformed link falls back to
     * the name itself. "$allLanguages" splits the name again into category and name, so
     * "$allLanguages|menu|save" asks for every translation of "save" in "menu". Any other category
     * is a normal categorized lookup.
     */
    private Caption getCaption( String id ) {

        String name = id;
        String translation = null;
        List<String> translations = null;

        if ( id.indexOf( '|' ) != -1 ) {

            String category = J.beforeFirst( id, "|" );
            name = J.afterFirst( id, "|" );

            if ( category.equals( "$shortlink" ) || category.equals( "$link" ) ) {
                try {
                    DocumentLink link = new DocumentLink( name );
                    boolean withType = category.equals( "$link" );
                    translation = application.getCaption( link, withType );
                } catch( MalformedDocumentLinkException ex ) {
                    translation = name;
                }
            } else if ( category.equals( "$allLanguages" ) ) {
                category = J.beforeFirst( name, "|" );
                name = J.afterFirst( name, "|" );
                translations = Captions.getInstance().getAllCaptions( category, name );
            } else {
                translation = application.getCaption( category, name );
            }

        } else {

            translation = application.getCaption( name );

        }

        Caption bean = new Caption();
        bean.setId( id );
        // A single translation takes precedence over the list of translations. When both are null,
        // the bean carries only its id.
        if ( translation != null ) {
            bean.setTranslation( translation );
        } else if ( translations != null ) {
            bean.setTranslations( translations );
        }
        return bean;

    }


    /**
     * Needs no credential; it returns the id inside a fixed message.
     */
    public EntityReply<Echo> getEcho( String id, List<String> bsmExtraFields ) {

        EntityReply<Echo> reply = new EntityReply<>( Echo.class );

        Echo echo = new Echo();
        echo.setId( id );
        echo.setEcho( "Echo for id: " + id );

        reply.setEntity( echo );

        return reply;

    }

}
