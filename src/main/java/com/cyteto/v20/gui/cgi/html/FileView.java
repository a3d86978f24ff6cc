/*
 * Writes a file's contents into the page, either passed through HTMLFileRewriter when rewriteURLs
 * has set a rewriter, or copied line by line unchanged. Any failure, including a missing file,
 * leaves the marker * * * in the output instead of an error.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.velocity.VelocityContext;

/**
 * Implementation of a view that displays a file.
 */
public class FileView extends PaneImpl
{

	protected String filename;

	protected URLRewriter rewriter;

	/**
	 * Constructor.
	 *
	 * @param filename Full name of the file to display.
	 */
	public FileView( String filename )
	{
		this.filename = filename;
	}

	/**
	 * Writes HTML text of the file.
	 */
	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String viewName,
		boolean gui4 )
		throws GuiRuntimeException
	{
		try
		{
			if( rewriter != null )
			{
				// The rewriter path reads raw bytes; the plain path reads characters in the
				// platform default charset and writes each line ending as println's.
				try( FileInputStream in = new FileInputStream( filename ) )
				{
					HTMLFileRewriter.filterHTML( in,
						guiRuntime.getOut(), rewriter, true );
				}
			}
			else
			{
				try( BufferedReader in = new BufferedReader( new FileReader( filename ) ) )
				{
					String line = in.readLine();

					while( line != null )
					{
						guiRuntime.getOut().println( line );
						line = in.readLine();
					}
				}
			}
		}
		catch( FileNotFoundException ex )
		{
			// A missing file only writes the marker; other failures are also printed to standard
			// output.
			guiRuntime.getOut().println( "* * *" );
		}
		catch( Exception ex )
		{
			System.out.println( ex );
			guiRuntime.getOut().println( "* * *" );
		}
		catch( Throwable ex )
		{
			System.out.println( ex );
			guiRuntime.getOut().println( "* * *" );
		}
	}

	/**
	 * Sets URL rewriter.
	 * @see HTMLFileRewriter
	 */
	@Override
	public void rewriteURLs( URLRewriter rewriter )
	{
		this.rewriter = rewriter;
	}
}
