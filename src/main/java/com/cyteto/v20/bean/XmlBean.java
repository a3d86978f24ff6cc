/*
 * Exposes the child nodes of one XmlNode as DynaBean properties, and each property is the first
 * child with that name. A simple value is the child's text, and a list is stored as one sub-node
 * per item. A map is stored as sub-nodes named by key, with the attribute Mapped set to true so
 * that get can tell it from a list. Reads return strings, lists of strings or maps of strings, and
 * writes go straight into the parent node.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.xml.XmlNode;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;

public class XmlBean implements DynaBean {

	/**
	 * Node whose named children hold the property values; every set call modifies this node in
	 * place.
	 */
	private XmlNode parent;
	private DynaClass dynaClass;

	/**
	 * Creates a bean for xml nodes
	 * @param dynaClass The dynaClass used to describe the bean. If <code>null</code>, a dynaClass will be automatically
	 * created.
	 */
	public XmlBean( XmlNode parent, DynaClass dynaClass ) {
		this.parent = parent;
		this.dynaClass = dynaClass;
		if ( this.dynaClass == null ) {
			// The derived class is named after the parent node, and it builds its property list
			// from the children present when it is first asked.
			this.dynaClass = new XmlDynaClass( parent, parent.getName() );
		}
	}

	@Override
	public boolean contains( String name, String key ) {
		// Only the first child with this name is consulted; any later children with the same name
		// are ignored by every accessor.
		XmlNode child = parent.getFirst( name );
		if ( child != null ) {
			XmlNode keyed = child.getFirst( key );
			if ( keyed != null ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object get( String name ) {
		XmlNode child = parent.getFirst( name );
		if ( child != null ) {
			// List or mapped?
			if ( child.size() > 0 ) {
				// A child with sub-nodes is read as a map only when Mapped parses as true;
				// otherwise it is read as a list. A child without sub-nodes returns its text, so
				// an empty list written by set reads back as text, not as an empty list.
				String mapped = child.getAttribute( "Mapped" );
				if ( mapped != null
						&& J.notEmpty( mapped )
						&& Value.toBoolean( mapped ) ) {
					// Mapped
					Map<String, String> map  = new HashMap<>();
					// Keys are the entry element names; if two entries share a name, the later one
					// overwrites the earlier in the map.
					for ( int i = 0; i < child.size(); i++ ) {
						// Get the entry
						XmlNode entry = child.getChild( i );
						// Add the correspondig map-entry
						map.put( entry.getName(), entry.getText() );
					}
					return map;
				} else {
					// List
					List<String> list = new ArrayList<>();
					// Entry element names are ignored; only their texts are collected in node
					// order, e.g. <Tags><Item>a</Item><Item>b</Item></Tags> gives [a, b].
					for ( int i = 0; i < child.size(); i++ ) {
						// Get the entry node
						XmlNode entry = child.getChild( i );
						// Add the text
						list.add( entry.getText() );
					}
					return list;
				}
			} else {
				// Simple
				return child.getText();
			}
		}
		// No such property
		return null;
	}

	@Override
	public Object get( String name, int index ) {
		XmlNode child = parent.getFirst( name );
		if ( child != null ) {
			// Selects by position among all sub-nodes, whatever their names.
			XmlNode indexed = child.getChild( index );
			if ( indexed != null ) {
				return indexed.getText();
			}
		}
		return null;
	}

	@Override
	public Object get( String name, String key ) {
		XmlNode child = parent.getFirst( name );
		if ( child != null ) {
			XmlNode keyed = child.getFirst( key );
			if ( keyed != null ) {
				return keyed.getText();
			}
		}
		return null;
	}

	@Override
	public DynaClass getDynaClass() {
		return dynaClass;
	}

	@Override
	public void remove( String name, String key ) {
		XmlNode child = parent.getFirst( name );
		if ( child != null ) {
			XmlNode keyed = child.getFirst( key );
			if ( keyed != null ) {
				// Only the first entry with this key is removed.
				child.removeFirst( key );
			}
		}
	}

	@Override
	public void set( String name, Object value ) {
		XmlNode child = parent.getFirst( name );
		if ( child == null ) {
			// A missing property node is created on demand, so set never fails for an unknown
			// name.
			child = parent.add( name );
		}
		// An Iterable or array (including a primitive array) is stored as "Item" children.
		if ( value != null && (value instanceof Iterable || value.getClass().isArray() ) ) {
			// Array/List
			child.clear();
			// Dropping Mapped makes a later get read the node as a list, even if it held a map
			// before.
			child.removeAttribute( "Mapped" );
			Iterable<?> i;
			if ( value instanceof Iterable ) {
				// List
				i = (Iterable<?>)value;
			} else {
				// Array
				List<Object> items = new ArrayList<>();
				// java.lang.reflect.Array boxes each element, so int[]{1, 2} becomes Item 1 and
				// Item 2, the same as a list would.
				for ( int n = 0; n < Array.getLength( value ); n++ ) {
					items.add( Array.get( value, n ) );
				}
				i = items;
			}
			for ( Object entry: i ) {
				// Xml string to store
				String text = entry == null ? "" : entry.toString();
				// Store the entry
				child.addSimple( "Item", text );
			}
		} else if ( value != null && value instanceof Map ) {
			// Map
			child.clear();
			// The Mapped flag makes get return a map. Keys are converted with "" + key, so a null
			// key is stored under the name null, and a null value is stored as empty text.
			child.setAttribute( "Mapped", "true" );
			Map<?,?> map = (Map<?,?>)value;
			// Loop over all keys
			for ( Object key: map.keySet() ) {
				// Entry
				Object entry = map.get( key );
				// XML string to store
				String text = entry == null ? "" : entry.toString();
				// Add the entry
				child.addSimple( "" + key, text );
			}
		} else {
			// Simple
			String text = value == null ? "" : value.toString();
			// A null value is stored as empty text, so get then returns an empty string rather
			// than null.
			child.setText( text );
		}
	}

	@Override
	public void set( String name, int index, Object value ) {
		XmlNode child = parent.getFirst( name );
		String text = value == null ? "" : value.toString();
		if ( child == null ) {
			child = parent.add( name );
		}
		// An index at or past the end appends a single entry named Entry, so index 5 on a
		// two-entry list creates the third entry.
		if ( index >= child.size() ) {
			// Add
			child.addSimple( "Entry", text );
		} else {
			XmlNode indexed = child.getChild( index );
			indexed.setText( text );
		}
	}

	@Override
	public void set( String name, String key, Object value ) {
		XmlNode child = parent.getFirst( name );
		String text = value == null ? "" : value.toString();
		if ( child == null ) {
			child = parent.add( name );
			// Mapped is set only when the node is newly created; an existing node keeps whatever
			// attribute it already has.
			child.setAttribute( "Mapped", "true" );
		}
		XmlNode entry = child.getFirst( key );
		if ( entry != null ) {
			entry.setText( text );
		} else {
			// Entry with given name not present
			child.addSimple( key, text );
		}
	}

}
