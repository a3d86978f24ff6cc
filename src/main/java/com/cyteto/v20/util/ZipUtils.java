package com.cyteto.v20.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Zip;

/**
 * Static utility class for zip files.
 */
public class ZipUtils
{

	/**
	 * Lists all entries of a given zip file, recursively
	 */
	public static ZipEntry[] ls( File zipFile )
		throws ZipException, IOException
	{
		ZipFile zip = new ZipFile(zipFile);
		try { return ls( zip, "", true ); }
		finally { zip.close(); }
	}

	/**
	 * Lists all entries of a given zip file in specific directory.
	 * If dir is "", then the root directory of the zip file
	 * is listed. If recursive is true, lists all entries in given
	 * directory, otherwise lists only entries that are directly
	 * placed in this directory.
	 */
	public static ZipEntry[] ls( File zipFile, String dir, boolean recursive )
		throws ZipException, IOException
	{
		ZipFile zip = new ZipFile(zipFile);
		try { return ls( zip, dir, recursive ); }
		finally { zip.close(); }
	}

	/**
	 * Lists all entries of a given zip file in specific directory.
	 * If dir is "", then the root directory of the zip file
	 * is listed. If recursive is true, lists all entries in given
	 * directory, otherwise lists only entries that are directly
	 * placed in this directory.
	 */
	public static ZipEntry[] ls( ZipFile zipFile, String dir, boolean recursive )
	{
		List<ZipEntry> list = new ArrayList<ZipEntry>();

		// The directory gets a trailing slash so "a" cannot match "ab/"; a blank dir stays as is
		// and stands for the root.
		if (! dir.endsWith("/") && ! dir.trim().equals("")) dir += '/';

		for (Enumeration<? extends ZipEntry> i = zipFile.entries(); i.hasMoreElements(); )
		{
			ZipEntry entry = (ZipEntry)i.nextElement();
			// Directory entries are never listed, only files.
			if (! entry.isDirectory())
			{
				// find directory of this entry
				File file = new File( entry.getName() );
				String pathName = file.getPath();
				// Keeps the parent path with its trailing separator: "a/b/c.txt" gives "a/b/".
				pathName = pathName.substring( 0, pathName.length() - file.getName().length() );

				// fix path separator, different for different operating systems
				pathName = pathName.replace( File.separatorChar, '/' );
				// && binds before ||. With dir "a/", a recursive listing includes "a/b/c.txt",
				// while a flat one only includes names like "a/x.txt".
				if (recursive && pathName.startsWith(dir) || !recursive && pathName.equals(dir) )
				{
					list.add(entry);
				}
			}
		}

		ZipEntry[] result = new ZipEntry[list.size()];
		return list.toArray(result);
	}


	/**
	 * Test. Usage: filename dir {recursive}
	 */
	public static void main( String[] args ) throws Exception
	{
		boolean recursive = false;
		if (args.length > 2)
		{
			// Only "true", in any case, turns recursion on.
			recursive = args[2].toLowerCase().equals("true");
		}

		ZipFile zipFile = new ZipFile(args[0]);
		ZipEntry[] list = ls( zipFile, args[1], recursive );

		for (int i = 0; i < list.length; i++)
		{
			System.out.println( (i+1) + ": " + list[i] );
		}
	}


    /**
     * Ant tasks expect to run inside a project. A fresh initialized Project and empty Target let
     * execute() run without a build file.
     */
    private static class Expander extends Expand
    {
        public Expander()
        {
            project = new Project();
            project.init();
            taskType = "unzip";
            taskName = "unzip"; // shows up in logs as this name.
            target = new Target();
        }
    }

    /**
     * Unpacks a zip file into a target directory.
     */
    public static void unpack ( String zipfile, String target )
    {
        unpack( new File( zipfile ), new File( target ) );
    }

    /**
     * Unpacks a zip file into a target directory.
     */
    public static void unpack( File zipfile, File target )
    {
        // Failures surface as Ant's unchecked BuildException, not as IOException.
        Expander expand = new Expander();
        expand.setSrc( zipfile );
        expand.setDest( target );
        expand.execute();
    }


    /**
     * Unpacks a zip file into a target directory.
     */
    public static void unzip( File zipfile, File target )
    {
        unpack( zipfile, target );
    }


    private static class Zipper extends Zip
    {
        public Zipper()
        {
            project = new Project();
            project.init();
            taskType = "zip";
            taskName = "zip"; // shows up in logs as this name.
            target = new Target();
        }
    }

    /**
     * Creates a zip file from a directory.
     */
    public static void zip( File dir, File zipfile )
    {
        // Entries are stored relative to dir.
        Zipper zip = new Zipper();
        zip.setBasedir( dir );
        zip.setDestFile( zipfile );
        zip.execute();
    }
}
