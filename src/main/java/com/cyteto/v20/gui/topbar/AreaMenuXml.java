/*
 * Reads a menu definition file into a list of AreaXml objects, which callers get either as the
 * list or by iterating. load builds an XStream, registers the aliases of both classes and parses
 * the file.
 */
package com.cyteto.v20.gui.topbar;

import com.cyteto.v20.J;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@XStreamAlias("AreaMenu")
public class AreaMenuXml implements Iterable<AreaXml>{
	/**
	 * Being implicit, the Area elements sit directly under the root with no wrapping element.
	 */
	@XStreamAlias("Areas")
	@XStreamImplicit
	List<AreaXml> areas = new ArrayList<AreaXml>();
	
	public List<AreaXml> getAreas() {
		return areas;
	}

	public Iterator<AreaXml> iterator() {
		return areas.iterator();
	}
	
	
	
	/**
	 * Both classes must have their annotations processed before parsing, or the aliases are not
	 * recognised. The reader is closed once parsing ends.
	 */
	public static AreaMenuXml load( File menufile ) throws FileNotFoundException {
		
		XStream xstream = new XStream();
		
		xstream.processAnnotations( AreaMenuXml.class );
		xstream.processAnnotations( AreaXml.class );
		
		// A missing file throws here, before the try block, so there is no reader to close.
		FileReader reader = new FileReader( menufile );
		try {
			return (AreaMenuXml) xstream.fromXML( reader );
		} finally {
			J.close( reader );
		}
	}
}
