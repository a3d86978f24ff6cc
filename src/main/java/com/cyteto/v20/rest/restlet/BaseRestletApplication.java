/*
 * Builds the Restlet routing tree for a REST application from an AppConfig. The constructor copies
 * the settings and registers the modules, and createInboundRoot later wires them into routes.
 * Documentation, token and logout routes sit in an open router that needs no credentials. Requests
 * to /api/{format}/{clientId} pass through an HTTP Basic guard backed by BsmVerifier into a
 * protected router, which holds every module's resources and the XML validator. The clientId and
 * format path variables captured here are the request attributes that the resources and the
 * verifier read later.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.rest.doc.ActionDoc;
import com.cyteto.v20.rest.doc.ApiDoc;
import com.cyteto.v20.rest.doc.ClassDoc;
import com.cyteto.v20.rest.doc.EntityDoc;
import com.cyteto.v20.rest.doc.FieldDoc;
import com.cyteto.v20.rest.doc.ModuleDoc;
import com.cyteto.v20.rest.doc.Redirectlet;
import com.cyteto.v20.rest.doc.ReferenceDoc;
import com.cyteto.v20.rest.doc.StartDoc;
import com.cyteto.v20.rest.doc.TemplateDoc;
import com.cyteto.v20.rest.doc.WikiBasedDoc;
import com.cyteto.v20.rest.doc.XsdDoc;

import java.util.Collection;
import java.util.logging.Level;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.Engine;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

public class BaseRestletApplication extends Application {

    private String authenticationRealmName;

    /**
     * Filled in the constructor. createInboundRoot needs it complete, because both the module
     * routes and every documentation restlet read from it.
     */
    private ModuleContainer moduleContainer = new ModuleContainer();

    private String systemPropertyForActivation;

    private String title;

    private Collection<String> apiPackages;

    private boolean redirectToWiki;


    public BaseRestletApplication( AppConfig appConfig ) {

        this.title = appConfig.getTitle();
        this.authenticationRealmName = appConfig.getAuthenticationRealmName();
        this.systemPropertyForActivation = appConfig.getSystemPropertyForActivation();
        this.redirectToWiki = appConfig.getRedirectToWiki();

        // Set logging
        org.restlet.engine.Engine.getLogger( "org.restlet" )
                .setLevel( Level.WARNING );
        Engine.getAnonymousLogger().setLevel( Level.WARNING );

        // Init modules
        try {
            // The inner try keeps one failing module from stopping the others. The outer try
            // catches a failure of getModules itself, which declares reflection exceptions. In
            // that case the container stays empty or partly filled, and the application still
            // starts.
            for( Module module : appConfig.getModules() ) try {
                moduleContainer.addModule( module );
            } catch( Exception ex ) {
                BsmLogger.logger.fatal(
                        "Error while loading REST module " + module.getName(),
                        ex );
            }
        } catch( Exception ex ) {
            BsmLogger.logger
                    .fatal( "Error while loading modules for REST application "
                            + appConfig.getTitle(), ex );
        }

        // This runs after module loading, and those errors are caught, so it is assigned even when
        // modules fail. The documentation restlets receive this collection as given.
        this.apiPackages = appConfig.getApiPackages();
    }


    public Restlet createInboundRoot() {
        Context context = getContext();

        StartDoc startDoc =
                new StartDoc( context, moduleContainer, title, apiPackages );
        // This local variable shadows the boolean field of the same name. The branch below tests
        // this.redirectToWiki, which is the flag.
        Redirectlet redirectToWiki = new Redirectlet( context, "/../wiki/rest" );
        Redirectlet redirectToBase = new Redirectlet( context, "/" );
        ApiDoc apiDoc =
                new ApiDoc( context, moduleContainer, title, apiPackages );
        ModuleDoc moduleDoc =
                new ModuleDoc( context, moduleContainer, title, apiPackages );
        ReferenceDoc referenceDoc = new ReferenceDoc( context, moduleContainer,
                title, apiPackages );
        WikiBasedDoc wikiDoc =
                new WikiBasedDoc( context, moduleContainer, title, apiPackages );
        EntityDoc entityDoc =
                new EntityDoc( context, moduleContainer, title, apiPackages );
        ActionDoc actionDoc =
                new ActionDoc( context, moduleContainer, title, apiPackages );
        ClassDoc classDoc =
                new ClassDoc( context, moduleContainer, title, apiPackages );
        XsdDoc xsdDoc = new XsdDoc( context, moduleContainer, title, apiPackages );
        TemplateDoc templateDoc =
                new TemplateDoc( context, moduleContainer, title, apiPackages );
        FieldDoc fieldDoc =
                new FieldDoc( context, moduleContainer, title, apiPackages );

        // Create protected area and attach modules
        Router protectedArea = new Router( context );
        // Each module registers its own routes on the protected router, so those routes are
        // reachable only after the guard accepts the request.
        for( Module module : moduleContainer.getModules() ) {
            module.attach( protectedArea );
        }
        protectedArea.attach( "/xmlvalidate", XmlValidator.class );

        // Create basic authentication guard, preventing unauthenticated access
        // to the api area
        ChallengeAuthenticator guard = createGuard( context );
        guard.setNext( protectedArea );

        // Create a open area for unauthenticated access
        Router openArea = new Router( context );

        // When the flag is set, the bare empty path redirects to "/" and "/" redirects to the wiki
        // page, so the application root takes two redirects. Otherwise both paths show the start
        // page.
        if( this.redirectToWiki ) {
            openArea.attach( "", redirectToBase );
            openArea.attach( "/", redirectToWiki );
        } else {
            openArea.attach( "", startDoc );
            openArea.attach( "/", startDoc );
        }
        openArea.attach( "/doc", apiDoc );
        openArea.attach( "/doc/", apiDoc );
        openArea.attach( "/doc/{module}", moduleDoc );
        openArea.attach( "/doc/reference/{reference}", referenceDoc );
        openArea.attach( "/doc/wiki/{page}", wikiDoc );
        openArea.attach( "/doc/classes/{className}", classDoc );
        openArea.attach( "/doc/classes/{className}/", classDoc );
        openArea.attach( "/doc/xsd/{direction}/{className}", xsdDoc );
        openArea.attach( "/doc/xsd/{direction}/{className}/", xsdDoc );
        openArea.attach( "/doc/templates/{templateName}/{entitiesUrl}",
                templateDoc );
        openArea.attach( "/doc/templates/{templateName}/{entitiesUrl}/",
                templateDoc );
        openArea.attach( "/doc/fields/{entitiesUrl}/{fieldName}", fieldDoc );
        openArea.attach( "/doc/fields/{entitiesUrl}/{fieldName}/", fieldDoc );
        openArea.attach( "/doc/{module}", moduleDoc );
        openArea.attach( "/doc/{module}/", moduleDoc );
        openArea.attach( "/doc/{module}/{crud}", entityDoc );
        openArea.attach( "/doc/{module}/{crud}/", entityDoc );
        openArea.attach( "/doc/{module}/{crud}/{action}", actionDoc );
        openArea.attach( "/doc/{module}/{crud}/{action}/", actionDoc );

        // Both forms, with and without a trailing slash, lead to the guard. {format} picks the
        // reply format in BsmApiResource, and {clientId} goes to the password login and into
        // AuthenticationInfo.
        openArea.attach( "/api/{format}/{clientId}", guard );
        openArea.attach( "/api/{format}/{clientId}/", guard );

        PasswordManager passwordManager = PasswordManager.getInstance();

        LocalTime localTime = Server.getServer().getLocalTime();

        // The token endpoint is in the open area, so a client can fetch a token without passing
        // the guard. Like BsmVerifier, it uses PasswordManager.getInstance() and the server's
        // LocalTime.
        openArea.attach( "/token/{clientId}",
                new TokenRestlet( passwordManager, localTime ) );

        openArea.attach( "/logout",
                new LogoutRestlet( authenticationRealmName ) );

        return openArea;
    }


    /**
     * Pairs HTTP Basic challenges in the configured realm with a BsmVerifier. The verifier also
     * accepts bearer tokens and token cookies, and refuses every request while the activation
     * property is not true.
     */
    private ChallengeAuthenticator createGuard( Context context ) {
        Verifier verifier = new BsmVerifier( systemPropertyForActivation );
        ChallengeAuthenticator guard = new BsmChallengeAuthenticator( context,
                ChallengeScheme.HTTP_BASIC, authenticationRealmName );
        guard.setVerifier( verifier );
        return guard;
    }
}
