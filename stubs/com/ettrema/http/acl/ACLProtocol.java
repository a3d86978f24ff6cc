// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http.acl;

import com.bradmcevoy.http.DeletableResource;
import com.bradmcevoy.http.HttpExtension;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.PutableResource;
import com.bradmcevoy.http.ReplaceableResource;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.bradmcevoy.http.webdav.WebDavProtocol;

/**
 * Reports the privileges of the current user in PROPFIND: read everywhere, write where a
 * resource can be changed. Changing privileges (ACL) is refused.
 */
public class ACLProtocol implements HttpExtension {

    public ACLProtocol( WebDavProtocol webDavProtocol ) {
        webDavProtocol.addPropertySource( ( resource, properties ) -> {
            properties.append( "<D:current-user-privilege-set><D:privilege><D:read/></D:privilege>" );
            if ( resource instanceof PutableResource || resource instanceof ReplaceableResource || resource instanceof DeletableResource ) {
                properties.append( "<D:privilege><D:write/></D:privilege>" );
            }
            properties.append( "</D:current-user-privilege-set>" );
        } );
    }

    @Override
    public boolean process( HttpManager manager, Request request, Response response, Resource resource ) {
        if ( !"ACL".equals( request.getMethod() ) ) {
            return false;
        }
        response.setStatus( 403 );
        return true;
    }

    @Override
    public String getDavLevel() {
        return "access-control";
    }

}
