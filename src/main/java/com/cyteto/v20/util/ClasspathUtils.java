package com.cyteto.v20.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Utility methods for classpath / resource access.
 */
public class ClasspathUtils {

	/**
	 * Lists the classnames in the given package.
	 * Classnames with a <code>$</code> sign are skipped.
	 * @param packageName
	 * @param recursive
	 * @param context used to fetch the classloader
	 * @return list with Java classnames that match the given criteria, non null
	 * @throws IOException
	 */
	public static List<String> getClassNames( String packageName, boolean recursive, Class<?> context ) throws IOException {

		String name = packageName;
		name = name.replace('.', '/');
		// The trailing slash asks for the package directory, e.g. "com.foo" becomes "com/foo/", so
		// a class file with the same name is not matched.
		if ((!name.endsWith("/"))) {
			name = name + "/";
		}

		URL baseURL = context.getClassLoader().getResource(name);

		List<String> result = new ArrayList<>();

		if ( baseURL != null ) {
			URLConnection connection= baseURL.openConnection();

			if (connection instanceof JarURLConnection) {

				JarFile jarFile= ( (JarURLConnection) connection).getJarFile();
				JarEntry jarEntry= ( (JarURLConnection) connection).getJarEntry();

				// A jar entry that is not a directory means the name points at a file rather than
				// a package.
				if (!jarEntry.isDirectory()) {
					throw new RuntimeException("Package name invalid: '" + packageName + "'");	
				}

				ZipEntry[] files = ZipUtils.ls( jarFile, jarEntry.toString(), recursive );

				for ( int i=0; i<files.length; i++ ) {

					if ( files[ i ].getName().endsWith( ".class" )) {

						File file = new File( files[ i ].getName());
						String fileName = file.getName();

						if ( fileName.indexOf( '$' ) == -1 ) { // skip inner classes etc

							// Jar entry names use '/', so "com/foo/Bar.class" becomes
							// "com.foo.Bar" after both replacements and the suffix cut.
							String className = file.getPath().replace(File.separatorChar, '.');
							className = className.replace('/', '.');
							className = StringUtils.before(className, ".class");

							result.add( className );	
						}	
					}
				}
			}
			else {
				File file = new File( baseURL.getFile());
				// Position of the package path inside the absolute file path, so cutting each path
				// here keeps only the package-relative part; e.g. "/cp/com/foo/Bar.class" cut at
				// "com/foo/" gives "com/foo/Bar.class".
				int baseIndex = (file.getPath().replace(File.separatorChar, '/') + '/').lastIndexOf(name);

				File[] files = FileUtils.ls( file, recursive );

				for ( int i=0; i<files.length; i++ ) {

					if ( files[ i ].getName().endsWith( ".class" )) {

						String fileName = files[ i ].getName();

						if ( fileName.indexOf( '$' ) == -1 ) { // skip inner classes etc

							String className = files[ i ].getPath();
							className = className.substring(baseIndex).replace(File.separatorChar, '/');
							// Separators are '/' at this point, so replacing '/' yields the
							// dotted class name.
							className = className.replace('/', '.');
							className = StringUtils.before(className, ".class");

							result.add( className );
						}	
					}
				}
			}			
		}

		return result;		
	}



	/**
	 * Takes the basePackage as base for the children.
	 * Depending on whether or not the child starts with a dot,
	 * the full package will be returned.
	 * @param basePackage
	 * @param childPackage
	 * @return expanded package
	 */
	public static String getFullPackage( String basePackage, String childPackage ) {

		if ( basePackage == null ) {
			return childPackage;
		}
		else if ( childPackage == null ) {
			return basePackage;
		}
		
		else if ( childPackage.charAt( 0 ) == '.' ) {
			return basePackage + childPackage;
		}
		else {
			return childPackage;
		}	
	}
	
	
}
