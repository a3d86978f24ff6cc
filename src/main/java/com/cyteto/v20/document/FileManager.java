package com.cyteto.v20.document;

import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stores files belonging to document fields in a directory.
 * Each document field gets its own subdirectory; the files are deleted on exit.
 */
public class FileManager {
	private File dir;
	
	public FileManager( File dir ) {
		this.dir = dir;
		dir.mkdirs();
	}
		
	public String newFile( Document doc, String fieldName, File tmpFile, String fileName )
	throws IOException
	{
		String unique = unique( doc, fieldName );
		
		File dir2 = new File( dir, unique );
		dir2.mkdirs();
		
		File tmpFile2 = new File( dir2, fileName );
		// Canonical paths make a name such as ../x, which would resolve outside dir2, fail this
		// check.
		if( !isInside( dir2, tmpFile2 ) ) {
			throw new IOException( "File name does not denote a file in " + dir2 + ": " + fileName );
		}
		tmpFile2.deleteOnExit();
		
		FileUtils.move( tmpFile, tmpFile2 );
		
		return "$FMGR/"+unique+"/"+fileName;
	}
	public String getCaption( Document doc, String fieldName, String replaceValue )
	{
		String createdUrl = "$FMGR/" + unique( doc, fieldName )+"/";
		String out = replaceValue;
		// If replaceValue is shorter than the prefix, substring throws and the value is used
		// unchanged; the prefix itself is never compared.
		try { out = replaceValue.substring( createdUrl.length() );
		} catch( Exception e ) { }
		
		return FileUtils.unPurifyFileName2( out );
	}
	public File[] getFileObjects( Document doc, String fieldName ) {
		File dir2 = new File( dir, unique( doc, fieldName ) );
		// Cleanup as much as possible
		dir2.deleteOnExit();
		return dir2.listFiles();
	}
	
	public void clear( Document doc ) {
		for( int i = 0; i < doc.size(); i++ ) {
			deleteFiles( doc, doc.getName( i ) );
		}
	}

	public void deleteFiles( Document doc, String fieldName )
	{
		File[] files = getFileObjects( doc, fieldName );
		for( int i = 0; files != null && i < files.length; i++ ) {
			files[i].delete();
		}
	}
	
	private static boolean isInside( File base, File file ) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /a/bc from passing as inside /a/b.
		return filePath.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
	}
	
	private String unique( Document doc, String fieldName ) {
		String dlink = new DocumentLink( doc ).toString();
		// Every method computes this name the same way, which is how getFileObjects finds the
		// files that newFile stored.
		return FileUtils.purifyFileName2( dlink +"_"+fieldName+"\n" );
	}
	
	public File getDir() {
		return dir;
	}
}
