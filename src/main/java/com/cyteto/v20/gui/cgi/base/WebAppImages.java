/*
 * Answers, per image name, whether a file exists in the images folder of the configured WAP
 * directory, caching each answer in a static map until reload. It also builds, once per run, a
 * temporary CSS file that maps icon class names to image URLs for the GIF icons at the top of that
 * folder and the PNGs below its famfamfam subfolder.
 */
package com.cyteto.v20.gui.cgi.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.image.ImageUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Checks whether a particular image is installed with the web application.
 *
 */
public class WebAppImages implements ServerComponent
{

	/**
	 * Static and synchronized, so every instance and thread shares one cache; false answers are
	 * stored too, so a missing image is checked on disk and logged only once per cache lifetime.
	 */
	private static Map<String, Boolean> imagesExist =
		Collections.synchronizedMap( new HashMap<String, Boolean>() );

	/**
	 * CSS file that contains references to all WAP images and is created by
	 * this class.
	 */
	private static File imagesCssFile;

	private SystemConfig systemConfig;

	private static final Logger logger = Logger.getLogger( "bsm.locale" );

	/**
	 * Constructor setting the system config.
	 */
	public WebAppImages( SystemConfig systemConfig )
	{
		this.systemConfig = systemConfig;
	}

	@Override
	public void reload()
	{
		// Forgets all cached answers, so files added or removed since then are looked up on disk
		// again by the next exists call.
		imagesExist.clear();
	}

	/**
	 * Checks whether an image exists.
	 */
	public boolean exists( String image )
	{
		Boolean exists = imagesExist.get( image );

		if( exists == null )
		{
			File file =
				new File( Fullname.fullname(
					systemConfig.getWAPDir() + "/images/" + image ) );

			exists = new Boolean( file.exists() );
			imagesExist.put( image, exists );

			if( exists == false )
			{
				logger.fatal( "Missing image file " + image );
			}
		}

		return exists.booleanValue();
	}

	/**
	 * Returns a CSS file with all images present in the images folder of
	 * a web application.
	 */
	public static File getImagesCss()
	{
		// Created lazily; if the temporary file cannot be created, the field stays null, null is
		// returned, and the next call tries again.
		if( imagesCssFile == null )
		{
			try
			{
				File file = File.createTempFile( "images-", ".css" );
				file.deleteOnExit();
				try
				{
					PrintWriter out = new PrintWriter( new FileWriter( file ) );

					File imageDir = new File( Fullname.fullname( BSM.
						getSystemConfig().getWAPDir() + "/images/" ) );
					DirectoryScanner scanner = new DirectoryScanner();
					scanner.setBasedir( imageDir );

					List<String> includes = new ArrayList<String>();
					includes.add( "*_i1_16.gif" );
					includes.add( "famfamfam/**/*.png" );
					scanner.setIncludes( includes.toArray(
						new String[ includes.size() ] ) );
					scanner.scan();

					for( String fileName : scanner.getIncludedFiles() )
					{
						// Lowercased only for the class name; the url() keeps fileName as scanned,
						// so Save_i1_16.gif gets a lowercase selector but still points at
						// images/Save_i1_16.gif.
						String icon = fileName.toLowerCase();

						if( icon.endsWith( "_i1_16.gif" ) )
						{
							icon = J.before( icon, "_i1_16.gif" );
						}
						else if( icon.endsWith( ".png" ) )
						{
							icon = J.before( icon, ".png" );
						}

						// Paths under famfamfam get the fff_ prefix on their class name.
						if( icon.startsWith( "famfamfam/" ) )
						{
							icon = "fff_" + J.after( icon, "famfamfam/" );
						}

						out.println( ".icon-" + icon +
							" { background-image:url( images/" + fileName +
							") ! important; }" );
					}

					out.close();
				}
				catch( IOException ex )
				{
					BsmLogger.log( ex );
				}

				// Set even when writing failed, so a partial or empty CSS file is returned from
				// then on without being written again.
				imagesCssFile = file;
			}
			catch( IOException ex )
			{
				BsmLogger.log( ex );
			}
		}
		return imagesCssFile;
	}

	public static WebAppImages getInstance()
	{
		return Server.getServer().getComponentOfType( WebAppImages.class );
	}

	public static String filename( String image )
	{
		return ImageUtils.imageFromIcon( image );
	}
}
