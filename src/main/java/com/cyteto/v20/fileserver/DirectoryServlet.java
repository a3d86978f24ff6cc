/*
 * Serves files from named mount points to logged-in users over HTTP GET. doGet hands the request
 * URI to getFile, which splits it into a mount name and a relative path, looks the mount up
 * through getMountPoint, and keeps the result only if it is a regular file inside the mount's
 * directory. The file bytes are then streamed to the response. Every failure along the way yields
 * null and an empty response body.
 */
package com.cyteto.v20.fileserver;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WebBasedApplication application = WebBasedApplication.getInstance( request, null );

        // Requests without an application instance or without a login get no body and no content
        // type.
        if ( application == null || ! application.isLoggedIn() ) {
            return;
        }

        File file = getFile( request.getRequestURI(), application );

        if ( file != null ) {

            response.setContentType( MimeTypes.getMimeType( file.getName() ) );
            response.setContentLength( (int)file.length() );

            FileInputStream in = new FileInputStream( file );
            try {
                OutputStream out = response.getOutputStream();

                byte[] buffer = new byte[4096];
                int length;
                // read returns -1 at the end of the stream, which ends the loop; each chunk is at
                // most 4096 bytes.
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }

                out.flush();
                out.close();
            }
            finally {
                // Closing in finally releases the file handle even when writing to the client
                // throws.
                in.close();
            }

        }

    }

    private File getFile( String uri, Application application ) {
        try {
            // Skips the text "dirs" and the one character after it; for "/app/dirs/docs/a/b.txt"
            // this leaves "docs/a/b.txt", giving mount name "docs" and path "/a/b.txt".
            String baseDir = uri.substring( uri.indexOf( "dirs" ) + 5);
            // With no slash after the mount name, indexOf gives -1 and substring throws, which the
            // catch below turns into a logged null.
            String path = baseDir.substring( baseDir.indexOf( "/" ) );
            baseDir = baseDir.substring( 0, baseDir.indexOf( "/" ) );

            MountPoint config = getMountPoint( baseDir, application );

            if ( config == null ) {
                return null;
            }

            String dir = Fullname.fullname( config.getUrl() );
            // The check below normalizes both sides, so ".." segments are resolved before the
            // prefix test, and Path.startsWith compares whole name elements, so "/data2" does not
            // count as inside "/data".
            File file = new File( dir, path );

            // the requested path must stay inside the mount point directory
            if ( ! file.toPath().toAbsolutePath().normalize().startsWith(
                    new File( dir ).toPath().toAbsolutePath().normalize() ) ) {
                return null;
            }

            // A missing file or a directory yields null, which doGet answers with an empty body.
            if ( ! file.isFile() ) {
                return null;
            }

            return file;
        }
        catch ( Exception ex ) {
            application.log( ex );
            return null;
        }
    }

    private MountPoint getMountPoint( String name, Application application ) {

        try {
            DocumentLink link = new DocumentLink(
                ClientsDatastore.DATASTORE_NAME,
                "MountPoint",
                new Value( name ) );

            Document document = application.getDocument( link );
            // A BsmException from the lookup or the conversion makes getFile return null.
            return MountPoint.fromDocument( document );

        }
        catch( BsmException e ) {
            return null;
        }

    }

}
