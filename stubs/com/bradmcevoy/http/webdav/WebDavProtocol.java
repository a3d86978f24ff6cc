// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.webdav;

import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.GetableResource;
import com.bradmcevoy.http.HandlerHelper;
import com.bradmcevoy.http.HttpExtension;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.ettrema.http.ICalResource;

import java.io.IOException;
import java.util.List;

/** PROPFIND, for depth 0 and 1 (a larger depth is taken as 1); every known property is answered. */
public class WebDavProtocol implements HttpExtension {

    private final HandlerHelper handlerHelper;

    private final ResourceTypeHelper resourceTypeHelper;

    private final DefaultWebDavResponseHandler responseHandler;

    private final List<PropertySource> propertySources;

    public WebDavProtocol( HandlerHelper handlerHelper, ResourceTypeHelper resourceTypeHelper, DefaultWebDavResponseHandler responseHandler, List<PropertySource> propertySources ) {
        this.handlerHelper = handlerHelper;
        this.resourceTypeHelper = resourceTypeHelper;
        this.responseHandler = responseHandler;
        this.propertySources = propertySources;
    }

    public void addPropertySource( PropertySource source ) {
        propertySources.add( source );
    }

    @Override
    public boolean process( HttpManager manager, Request request, Response response, Resource resource ) throws IOException {
        if ( !"PROPFIND".equals( request.getMethod() ) ) {
            return false;
        }
        if ( !handlerHelper.isAuthorised( request ) ) {
            responseHandler.respondStatus( response, 401 );
        }
        else if ( resource == null ) {
            responseHandler.respondStatus( response, 404 );
        }
        else {
            String path = request.getAbsolutePath();
            StringBuilder responses = new StringBuilder();
            DefaultWebDavResponseHandler.appendResponse( responses, path, properties( resource ) );
            // Any Depth other than "0", a missing header included, lists one level of children
            // here, while WebDAV (RFC 4918) reads a PROPFIND without Depth as infinity.
            if ( !"0".equals( request.getHeader( "Depth" ) ) && resource instanceof CollectionResource ) {
                String base = path.endsWith( "/" ) ? path : path + "/";
                for ( Resource child : ( (CollectionResource) resource ).getChildren() ) {
                    DefaultWebDavResponseHandler.appendResponse( responses, base + child.getName(), properties( child ) );
                }
            }
            responseHandler.respondMultiStatus( response, responses );
        }
        return true;
    }

    private CharSequence properties( Resource resource ) {
        StringBuilder properties = new StringBuilder();
        properties.append( "<D:displayname>" ).append( DefaultWebDavResponseHandler.escape( resource.getName() ) ).append( "</D:displayname>" );
        properties.append( "<D:resourcetype>" );
        for ( String type : resourceTypeHelper.getResourceTypes( resource ) ) {
            properties.append( type );
        }
        properties.append( "</D:resourcetype>" );
        if ( resource instanceof GetableResource ) {
            properties.append( "<D:getcontenttype>" ).append( ( (GetableResource) resource ).getContentType( null ) ).append( "</D:getcontenttype>" );
            properties.append( "<D:getetag>" ).append( DefaultWebDavResponseHandler.escape( etag( resource ) ) ).append( "</D:getetag>" );
        }
        for ( PropertySource source : propertySources ) {
            source.appendProperties( resource, properties );
        }
        return properties;
    }

    /**
     * Calendar data gives its hash, so the tag changes with the content; others give their id.
     */
    public static String etag( Resource resource ) {
        if ( resource instanceof ICalResource && ( (ICalResource) resource ).getICalData() != null ) {
            return "\"" + Integer.toHexString( ( (ICalResource) resource ).getICalData().hashCode() ) + "\"";
        }
        return "\"" + resource.getUniqueId() + "\"";
    }

    @Override
    public String getDavLevel() {
        return "1";
    }

}
