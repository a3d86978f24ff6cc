/*
 * Reads XML from a fixed input source, selects nodes with an XPath expression and wraps each node
 * as an item using one shared mapping. read parses the whole document and buffers every item
 * before hasMore and next serve them. Setup, input, parse and XPath failures are written both to
 * the system logger and to the flow's log. In those cases nothing is thrown, and the tap simply
 * yields no items.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.item.XmlItem;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Reads from xml. 
	*/
public class XmlTap extends AbstractStorageBasedTap {

	private Iterator entries;
	private InputSource inputSource;
	private XmlItem.Mapping xmlMapping;
	private String xPathExpression;

	public XmlTap( Target target, Actor onSuccessActor, 
				Actor onFailureActor, InputSource inputSource, 
				String xPathExpression, XmlItem.Mapping xmlMapping ) 
				throws ClassNotFoundException {

		super( target, onSuccessActor, onFailureActor );
		this.inputSource = inputSource;
		this.xPathExpression = xPathExpression;
		this.xmlMapping = xmlMapping;

	}

	/**
	 * Builds a parser, parses the whole input, evaluates the XPath and wraps each selected node,
	 * collecting all items before serving.
	 */
	protected void read( FlowContext context ) {

		List<DataItem> result = new ArrayList<DataItem>();

		try {

			DocumentBuilderFactory factory = XMLUtils.createDocumentBuilderFactory();
			DocumentBuilder builder= XMLUtils.createDocumentBuilder( factory );

			Document xmlDocument = XMLUtils.parse( builder, inputSource );

			// The expression string is compiled anew on every read.
			XPathExpression pathExpression = XMLUtils.createPathExpression( xPathExpression );

			// Asking for NODESET makes the result a NodeList. An expression that matches nothing
			// gives an empty list, and the tap then yields no items.
			NodeList nodeList = (NodeList) pathExpression.evaluate( xmlDocument, XPathConstants.NODESET );

			for( int i=0; i<nodeList.getLength(); i++ ) {

				Node node = nodeList.item( i );
				// Every node gets the same mapping object held by this tap.
				XmlItem xmlItem = new XmlItem( node, xmlMapping );
				result.add( xmlItem );

			}

		} catch( NullPointerException ex ) {

			BsmLogger.logger.error( "Error while connecting to sql server", ex );

			context.getLog().log( new SimpleLogMessage( LogLevel.ERROR,
								new LocalizedString( "Sql", 
										"Error while connecting to sql server" ), ex ) );

		} catch( ParserConfigurationException ex ) {

			// Parser setup, I/O, parse and XPath errors all arise before any item is added. In
			// those cases the error is logged and entries ends up as an empty iterator.
			BsmLogger.logger.error( "Error creating xml parser", ex );

			context.getLog().log( new SimpleLogMessage( LogLevel.ERROR,
								new LocalizedString( "Xml", 
										"Error creating xml parser" ), ex ) );

		} catch( IOException ex ) {

			BsmLogger.logger.error( "Error accessing xml data", ex );

			context.getLog().log( new SimpleLogMessage( LogLevel.ERROR,
								new LocalizedString( "Xml", 
										"Error accessing xml data" ), ex ) );

		} catch( SAXException ex ) {

			BsmLogger.logger.error( "Error parsing xml data", ex );

			context.getLog().log( new SimpleLogMessage( LogLevel.ERROR,
								new LocalizedString( "Xml", 
										"Error parsing xml data" ), ex ) );

		} catch( XPathExpressionException ex ) {

			// The message includes the expression text, so a bad XPath can be traced from the log.
			BsmLogger.logger.error( "Error in xPath expression '" + 
					xPathExpression + "'", ex );

			context.getLog().log( new SimpleLogMessage( LogLevel.ERROR,
								new LocalizedString( "Xml", 
										"Error in xPath expression '" + 
					xPathExpression + "'" ), ex ) );

		}

		// Set after the try block in every case, which replaces items from any earlier read.
		this.entries = result.iterator();

	}

	protected void close( FlowContext context ) {

		entries = null;

	}

	protected boolean hasMore( FlowContext context ) {

		return entries != null && entries.hasNext();

	}

	protected DataItem next( FlowContext context ) {

		return (DataItem) entries.next();

	}
}
