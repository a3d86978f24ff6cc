/*
 * Streams the first file of a WebPage into the GUI output, passing itself as the URL rewriter. It
 * writes the placeholder "* * *" instead when the page has no files, when the first file does not
 * exist, or when any Throwable is raised while filtering. rewrite turns a URL that ends with the
 * name of any of the page's files into the application's download URL for that file. It then
 * passes every URL, matched or not, through the application's own rewrite.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.HTMLFileRewriter;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.util.file.WebPage;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.velocity.VelocityContext;

/**
 * Displays the contents of a {@link WebPage} in a HTML page.
 */
public class WebPagePane extends PaneImpl implements Pane, URLRewriter {

    private WebPage webPage;

    private ServletApplication application;

    public WebPagePane( WebPage webPage, ServletApplication application ) {
        this.webPage = webPage;
        this.application = application;
    }

    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext,
            String extra, boolean supportGui4 )
    throws GuiRuntimeException {

        try {
            if ( webPage.size() == 0 ) {
                guiRuntime.getOut().println( "* * *" );
            } else if ( !webPage.get( 0 ).exists() ) {
                guiRuntime.getOut().println( "* * *" );
            } else {
                // The first file's absolute path becomes a file: URL, and this pane is passed as
                // the URLRewriter for the filtered HTML.
                HTMLFileRewriter
                    .filterHTMLFast( new URL( "file", "",
                        webPage.get( 0 ).getAbsolutePath() ),
                        guiRuntime.getOut(), this );
            }
        } catch (FileNotFoundException ex) {
            guiRuntime.getOut().println( "* * *" );
        } catch (Exception ex) {
            // Other exceptions are printed to standard output before the placeholder is written.
            System.out.println( ex );
            guiRuntime.getOut().println( "* * *" );
        } catch (Throwable ex) {
            // Errors are caught too, so the caller never sees a failure from this method.
            System.out.println( ex );
            guiRuntime.getOut().println( "* * *" );
        }
    }

    @Override
    public String rewrite( String url ) {

        // The first file whose name ends the URL wins. "pics/logo.png" matches a file named
        // logo.png, and by suffix so would "mylogo.png".
        for (int i = 0; i < webPage.size(); i++) {
            File file = webPage.get( i );

            String fileName = file.getName();

            if ( url.endsWith( fileName ) ) {
                url = application.getFileDownloadURL( file );
                break;
            }
        }

        // Both the download URL and unmatched URLs go through the application rewrite.
        return application.rewrite( url );
    }
}
