// Stand-in for the command line driver of the APT (Almost Plain Text) converter fr.pixware.apt.convert.Driver, which no registry serves; it writes HTML only.
package fr.pixware.apt.convert;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Converts an APT file to HTML: a first indented block up to a "-----" line is the title, lines at
 * the left margin are section titles (with leading '*' for deeper levels), indented blocks are
 * paragraphs, blocks starting with "* " are list items and lines between "+--" or "---" lines are
 * verbatim. Arguments: options (-toc, -index, -pi format name value), then output and input file.
 */
public class Driver {

	public static void main( String[] args ) throws IOException {
		int i = 0;
		for( ; i < args.length && args[ i ].startsWith( "-" ); i++ ) {
			if( args[ i ].equals( "-pi" ) )
				i += 3;
		}
		if( args.length - i != 2 )
			throw new IllegalArgumentException( "usage: Driver [-toc] [-index] [-pi format name value] out in" );
		if( !args[ i ].toLowerCase().endsWith( ".html" ) )
			throw new IllegalArgumentException( "Only HTML output is supported: " + args[ i ] );
		List<String> lines = Files.readAllLines( Paths.get( args[ i + 1 ] ), StandardCharsets.UTF_8 );
		try( PrintWriter out = new PrintWriter( Files.newBufferedWriter( Paths.get( args[ i ] ), StandardCharsets.UTF_8 ) ) ) {
			out.println( "<html><body>" );
			boolean title = true, verbatim = false;
			StringBuilder block = new StringBuilder();
			for( String line : lines ) {
				String trimmed = line.trim();
				if( trimmed.startsWith( "+--" ) || ( trimmed.startsWith( "---" ) && !title ) ) {
					flush( out, block, title );
					out.println( verbatim ? "</pre>" : "<pre>" );
					verbatim = !verbatim;
				} else if( verbatim ) {
					out.println( escape( line ) );
				} else if( title && trimmed.startsWith( "---" ) ) {
					flush( out, block, true );
					title = false;
				} else if( trimmed.isEmpty() ) {
					flush( out, block, title );
				} else if( !title && !Character.isWhitespace( line.charAt( 0 ) ) ) {
					flush( out, block, false );
					int level = 1;
					while( level <= trimmed.length() && trimmed.charAt( level - 1 ) == '*' )
						level++;
					out.println( "<h" + level + ">" + escape( trimmed.substring( level - 1 ).trim() ) + "</h" + level + ">" );
				} else {
					block.append( block.length() == 0 ? "" : " " ).append( trimmed );
				}
			}
			flush( out, block, title );
			out.println( verbatim ? "</pre></body></html>" : "</body></html>" );
		}
	}


	private static void flush( PrintWriter out, StringBuilder block, boolean title ) {
		if( block.length() == 0 )
			return;
		String text = block.toString();
		if( title )
			out.println( "<h1>" + escape( text ) + "</h1>" );
		else if( text.startsWith( "* " ) )
			out.println( "<ul><li>" + escape( text.substring( 2 ) ) + "</li></ul>" );
		else
			out.println( "<p>" + escape( text ) + "</p>" );
		block.setLength( 0 );
	}


	private static String escape( String text ) {
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

}
