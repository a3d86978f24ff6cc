/*
 * Describes DynaBean properties by reading the children of an XmlNode, under a name supplied by
 * the caller. Each child becomes one property, typed by the runtime class of its text. The list is
 * built on first request and cached, and getDynaProperty searches that cached list. newInstance
 * pairs this class with the root node of a new Xml document.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

public class XmlDynaClass implements DynaClass {

	private XmlNode parent;
	private String name;
	private DynaProperty[] dynaProperties;

	public XmlDynaClass( XmlNode parent, String name ) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DynaProperty getDynaProperty( String name ) {
		if ( J.isNull( name ) ) {
			throw new IllegalArgumentException( "No property name given" );
		}
		for ( DynaProperty property: getDynaProperties() ) {
			if ( property.getName().equals( name ) ) {
				return property;
			}
		}
		return null;
	}

	@Override
	public DynaProperty[] getDynaProperties() {
		if ( dynaProperties == null ) {
			List<DynaProperty> properties = new ArrayList<>();
			// One property per child in node order; duplicate child names give duplicate entries,
			// and getDynaProperty returns the first.
			for ( int i = 0; i < parent.size(); i++ ) {
				XmlNode child = parent.getChild( i );
				String name = child.getName();
				Object value = child.getText();
				// The type is the runtime class of the child's text, not anything declared in the
				// XML.
				DynaProperty property = new DynaProperty( name, value.getClass() );
				properties.add( property );
			}
			// Cached from here on, so children added to the parent later are not described.
			dynaProperties = properties.toArray( new DynaProperty[properties.size()] );
		}
		return dynaProperties;
	}

	@Override
	public DynaBean newInstance()
		throws
			IllegalAccessException,
			InstantiationException {
		try {
			// newInstance may declare only the two reflection exceptions, so a parser setup
			// failure is rethrown unchecked.
			XmlNode root = new Xml().getRoot();
			return new XmlBean( root,  this );
		} catch ( ParserConfigurationException ex ) {
			throw new RuntimeException( ex );
		}
	}

}
