/*
 * Base class for authenticated API resources. Each HTTP verb handler disables caching, reads the
 * {format} path variable and gets a Login from a pool shared by all resources. It then hands the
 * backend to the subclass's matching method. A failed login is returned as the reply itself.
 * Exceptions from a handler are logged and wrapped in a Reply, and the login goes back to the pool
 * in a finally block whether the call worked or not.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.FromJsonBeanHelper;
import com.cyteto.v20.bean.FromXmlBeanHelper;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.rest.backend.BackendPool;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.backend.Login;
import com.cyteto.v20.util.html.Html;

import java.util.List;

import org.restlet.data.CacheDirective;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public abstract class BsmApiResource extends BsmResource {

    /**
     * The pool is static, so every resource instance and every request shares it. Each borrowed
     * Login must go back through logoff.
     */
    private static BackendPool pool = new BackendPool();


    protected FromJsonBeanHelper fromJsonHelper = new FromJsonBeanHelper();

    protected FromXmlBeanHelper fromXmlHelper = new FromXmlBeanHelper();


    /**
     * The AuthenticationInfo combines client id, authenticated user and application key. Callers
     * that differ in any of these three are passed to the pool as different keys.
     */
    protected Login login() {
        AuthenticationInfo ai = getAuthenticationInfo();

        return pool.getBackend( ai );
    }

    @Get
    public Representation doGet( Representation representation ) {
        noCache();

        String format = J
                .safe( decode( (String)getRequest().getAttributes().get(
                        "format" ) ) );

        Login login = login();
        try {
            if( login.isError() ) {
                // A failed login is rendered as the reply in the requested format, and the
                // subclass is never called. The finally block still returns the login to the pool.
                return createRepresentation( format, login );
            }

            BsmBackend backend = login.getBackend();

            return doGet( backend, representation );

        } catch( Exception ex ) {
            BsmLogger.log( ex );
            return createRepresentation( format,
                    new Reply<>( ex, getTranslator( login ) ) );

        } finally {
            logoff( login );
        }
    }

    @Post
    public Representation doPost( Representation representation ) {
        noCache();

        String format = J
                .safe( decode( (String)getRequest().getAttributes().get(
                        "format" ) ) );

        Login login = login();
        try {
            if( login.isError() ) {
                return createRepresentation( format, login );
            }

            BsmBackend backend = login.getBackend();

            return doPost( backend, representation );

        } catch( Exception ex ) {
            BsmLogger.log( ex );
            // Unlike the other verbs, a failure here is always rendered as JSON, without the
            // schema base URL, whatever format was requested.
            return json( new Reply<>( ex, getTranslator( login ) ) );

        } finally {
            logoff( login );
        }
    }

    @Put
    public Representation doPut( Representation representation ) {
        noCache();

        String format = J
                .safe( decode( (String)getRequest().getAttributes().get(
                        "format" ) ) );

        Login login = login();
        try {
            if( login.isError() ) {
                return createRepresentation( format, login );
            }

            BsmBackend backend = login.getBackend();
            return doPut( backend, representation );

        } catch( Exception ex ) {
            BsmLogger.log( ex );
            return createRepresentation( format,
                    new Reply<>( ex, getTranslator( login ) ) );

        } finally {
            logoff( login );
        }
    }

    /**
     * Returns null when the login or its backend is missing. Otherwise the backend's translator is
     * passed to the error Reply.
     */
    private Translator getTranslator( Login login ) {
        if( login != null && login.getBackend() != null ) {
            return login.getBackend().getTranslator();
        }
        return null;
    }

    public Representation createRepresentation( String format, Reply<?> reply ) {
        // Points at the open /doc/xsd/{direction}/{className} route with the direction fixed to
        // "down", so replies can refer to their schemas.
        String schemaBaseUrl =
                Html.url(
                        getRequest().getRootRef().toString(),
                        "doc/xsd/down" );
        reply.setSchemaBaseUrl( schemaBaseUrl );
        return representation( format, reply );
    }


    private void noCache() {
        // Adds no-cache, no-store and max-age 0, so neither browsers nor proxies keep API replies,
        // which depend on the caller's login.
        List<CacheDirective> directives = getResponseCacheDirectives();
        directives.add( CacheDirective.noCache() );
        directives.add( CacheDirective.noStore() );
        directives.add( CacheDirective.maxAge( 0 ) );
    }


    @Delete
    public Representation doDelete( Representation representation ) {
        noCache();

        String format = J
                .safe( decode( (String)getRequest().getAttributes().get(
                        "format" ) ) );

        Login login = login();
        try {
            if( login.isError() ) {
                return createRepresentation( format, login );
            }

            BsmBackend backend = login.getBackend();
            return doDelete( backend, representation );

        } catch( Exception ex ) {
            BsmLogger.log( ex );
            return createRepresentation( format,
                    new Reply<>( ex, getTranslator( login ) ) );

        } finally {
            logoff( login );
        }
    }

    /**
     * Every handler calls this in its finally block, including after a failed login, so the pool
     * gets back every Login it handed out.
     */
    private void logoff( Login login ) {
        pool.returnBackend( login );
    }

    protected abstract Representation doGet( BsmBackend backend,
            Representation representation );


    protected abstract Representation doPost( BsmBackend backend,
            Representation representation );


    protected abstract Representation doPut( BsmBackend backend,
            Representation representation );


    protected abstract Representation doDelete( BsmBackend backend,
            Representation representation );
}
