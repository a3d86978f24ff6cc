package com.cyteto.v20.flow.item;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.util.XMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Data item built from one xml node, with one field per mapping entry.
 */
public class XmlItem extends SimpleItem {

    /**
     * Field name to XPath expression, evaluated relative to the node of the item.
     */
    public static class Mapping extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;
    }


    public XmlItem( Node node, Mapping mapping ) throws XPathExpressionException {
        // The node name serves as both the type and the name of the item.
        super( node.getNodeName(), node.getNodeName() );

        for ( Map.Entry<String, String> entry : mapping.entrySet() ) {
            set( entry.getKey(), new Value( XMLUtils.createPathExpression( entry.getValue() ).evaluate( node ) ) );
        }
    }
}
