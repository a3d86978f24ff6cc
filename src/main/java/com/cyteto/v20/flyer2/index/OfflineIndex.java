/*
 * Regenerates a static HTML index of the flyer folder tree on a background daemon thread. Callers
 * ask for a rebuild through sheduleRegenerate, which drops a token into a small static queue. The
 * worker thread created by start takes each token and runs generate inside a transaction. generate
 * first moves the current index.html aside as index-last.html and writes a waiting page as
 * index.html. It then renders the main template into index-new.html and moves that over
 * index.html. All state (queue, thread, flags) is static, so every instance of the component
 * shares one worker and one queue.
 */
package com.cyteto.v20.flyer2.index;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.FlyerStatistics;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;
import org.picocontainer.Startable;

/**
 * Component that generates offline index files
 * part of flyer.
 *
 */
public class OfflineIndex implements ServerComponent, Startable {


    /**
     * Template names are resolved through TemplateManager at the application's GUI level.
     */
    private final static String MAIN_INDEX_TEMPLATE = "flyer-main-index";
    private final static String WAITING_TEMPLATE = "flyer-waiting";
    /**
     * The capacity is 10, but sheduleRegenerate only adds a token when the queue is empty.
     * Repeated requests made while a token is still waiting therefore collapse into one rebuild.
     */
    private static BlockingQueue< Object > work = new ArrayBlockingQueue< Object >( 10 );


    /**
     * Runs on the worker thread with the worker's own application. It does nothing when no Flyer
     * exists for that application.
     */
    private static void generate( Application app ) {

        // Must run before rendering so the components and datastores the templates may reach have
        // been requested from the application.
        initDatastores( app );

        Flyer flyer = Flyer.getInstance( app );
        if ( flyer != null )
            try {

                // Prepare index files
                // to generate
                File indexFile =
                        new File(
                                Fullname.fullname( flyer.getFlyerConfig().getFilesRoot() +
                                        "/index.html" ) );
                // index-last.html keeps the previous index while the new one is built. It is
                // removed only after the new index has been moved into place.
                File lastIndexFile =
                        new File(
                                Fullname.fullname( flyer.getFlyerConfig().getFilesRoot() +
                                        "/index-last.html" ) );
                // The real index is rendered into a separate file. If merging fails, index.html
                // still holds the waiting page and index-last.html still holds the previous index.
                File newIndexFile =
                        new File(
                                Fullname.fullname( flyer.getFlyerConfig().getFilesRoot() +
                                    "/index-new.html" ) );

                // Move current offline-index-file
                // as "last" snapshot
                if ( indexFile.exists() )
                    FileUtils.move( indexFile, lastIndexFile );

                // Write a waiting page as index while
                // the new index is being generated
                {
                    // The waiting page gets an empty Velocity context, so its template can rely on
                    // no variables.
                    Template tmpl =
                            TemplateManager.getInstance( app ).get(
                                    WAITING_TEMPLATE, app.getGuiLevel() );
                    FileWriter fout = new FileWriter( indexFile );
                    try {
                        tmpl.merge( new VelocityContext(), fout );
                    }
                    finally {
                        fout.close();
                    }
                }

                Folder root = flyer.getRoot();

                Template tmpl = TemplateManager.getInstance( app ).get(
                        MAIN_INDEX_TEMPLATE, app.getGuiLevel() );

                FileWriter fout = new FileWriter( newIndexFile );
                try {
                    // These five keys (application, root, currentTime, userName, stats) are the
                    // only variables the main index template receives.
                    Context c = new VelocityContext();
                    c.put( "application", app );
                    c.put( "root", root );
                    c.put( "currentTime", app.now() );
                    c.put( "userName", app.getUserDisplayName( false ) );
                    c.put( "stats", FlyerStatistics.get( flyer, 0L, TimeUnit.SECONDS ) );
                    tmpl.merge( c, fout );
                }
                finally {
                    fout.close();
                }

                // Seems everything went well :-)
                FileUtils.move( newIndexFile, indexFile );
                // Reached only if every earlier step succeeded, so the snapshot is discarded only
                // once the new index is in place.
                if ( lastIndexFile.exists() )
                    lastIndexFile.delete();

            }
            catch( Exception ex ) {
                // Every exception thrown in the steps above ends up here, including file moves and
                // writes, and is reported through BSM.fatal.
                BSM.fatal( ex, "Error loading velocity template: " +
                        MAIN_INDEX_TEMPLATE );
            }

    }


    /**
     * Static, so the one-time setup runs once for the whole process until reload clears it.
     */
    private static boolean initDatastores = false;


    /**
     * Requests the mailer, InfoMarketPersister and every datastore named in DatastoreConfigs from
     * the application, discarding the results.
     */
    private static void initDatastores( Application app ) {

        if ( !initDatastores )
            try {

                // The flag is set before the calls. A failure part-way is logged and not retried
                // until reload resets the flag.
                initDatastores = true;

                app.getComponentOfType( BsmMailer.class );
                InfoMarketPersister infoMarketPersister =
                        app.getComponentOfType( InfoMarketPersister.class );
                infoMarketPersister.getRandomKeyWord();
                for ( String name : DatastoreConfigs.getNames() )
                    app.getDatastore( name );

            }
            catch ( Exception ex ) {
                app.log( ex );
            }

    }


    /**
     * Reads the system property on every call. With it absent, the default "0" keeps scheduling
     * off.
     */
    public static void sheduleRegenerate() {
        if ( Value.toBoolean( System.getProperty(
                "bsm.flyer.OfflineIndexGenerator.active", "0" ) ) )
            if ( work.size() == 0 )
                try {
                    work.put( new Object() );
                }
                catch ( InterruptedException ex ) {
                    // Ignore
                }

    }


    /**
     * Volatile so the worker sees a change made by stop or start on another thread.
     */
    private static volatile boolean running = true;
    /**
     * Holds the single worker thread. run sets it back to null when its loop ends.
     */
    private static Thread thread;


    @Override
    public void reload() {
        // Clearing the flag makes the next generate call run the datastore setup again.
        initDatastores = false;
    }


    @Override
    public void start() {

        // The property is read again on each start. When it is off, running becomes false and an
        // existing worker leaves its loop after its next token.
        running = Value.toBoolean( System.getProperty(
                "bsm.flyer.OfflineIndexGenerator.active", "0" ) );
        // A second start while a worker exists only updates the running flag.
        if ( thread == null ) {
            thread = new Thread() {
                        @Override
                        public void run() {
                            // The thread does nothing unless the server has already started by the
                            // time it runs.
                            if ( Server.hasStarted() ) {
                                setName( "bsm.flyer.OfflineIndexGenerator" );
                                // One ComponentApplication is created per worker thread and reused
                                // for every regeneration it performs.
                                ComponentApplication app = new ComponentApplication( "0" );
                                while ( running )
                                    try {
                                        // Blocks until a token arrives from sheduleRegenerate or
                                        // stop.
                                        work.take();
                                        // stop wakes the worker with a token, and this check keeps
                                        // that token from triggering one more rebuild.
                                        if ( !running )
                                            break;
                                        app.startTransaction( "Flyer Offline Index" );
                                        generate( app );
                                    }
                                    catch ( InterruptedException ex ) {
                                    }
                                    finally {
                                        // Runs after every pass of the loop, so each
                                        // startTransaction is paired with an end even when
                                        // generate fails.
                                        app.endTransaction();
                                    }
                                // Lets a later start create a fresh worker after this one has
                                // stopped.
                                thread = null;
                            }

                        }


                    };
            // As a daemon, the worker does not keep the JVM alive at shutdown.
            thread.setDaemon( true );
            thread.start();
        }
    }


    @Override
    public void stop() {
        // Clears the flag and wakes a thread blocked in take so the loop can end.
        running = false;
        // offer does not block, so stop returns even when the queue is full.
        work.offer( new Object() );
    }


    public static OfflineIndex getInstance() {
        // All fields are static, so the instance returned by the server carries no state of its
        // own.
        return Server.getServer().getComponentOfType( OfflineIndex.class );
    }

}
