/*
 * Builds one Document from a SAX stream by tree depth: the root element becomes the document, its
 * name the type and its attributes access rights and properties; second-level elements become
 * fields; deeper elements become items of the current collection field. Text arrives through
 * characters() into currentValue and is converted only when the element closes, using the type
 * recorded at its start. Notification stays off during the load and is switched on in endDocument.
 * After getDocument(), clear() drops the reference before the next file.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Callback class for SAX document parsing. A working instance holds only one
 * document at a time. After loading it, clear() should be called to release the
 * reference.
 */
public class SaxCallback extends DefaultHandler {

    private static Logger logger = Logger.getLogger("bsm");

    /**
     * Replaced at each root element and kept until clear().
     */
    private Document document;

    private String clientId;

    private String currentFieldName;
    private String currentValue;
    /**
     * Type of the current field; endElement uses it to convert the text and to tell collections
     * apart.
     */
    private byte currentType;
    /**
     * True only while text inside a scalar field or collection item should be kept, so whitespace
     * between collection items is ignored.
     */
    private boolean parsingValue = false;

    private String currentLinkCaption;

    /**
     * 1 is the root, 2 a field, 3 a collection item; deeper levels also take the collection-item
     * branch of startElement.
     */
    private byte treeLevel = 0;

    public SaxCallback(String clientId) {
        this.clientId = clientId;
    }

    public void startDocument() {

    }

    public void endDocument() {
        document.setNotifyOn(true);
    }

    public Document getDocument() {
        return document;
    }

    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
            throws SAXException {

        try {
            treeLevel++;

            if (treeLevel == 1) {
                String v = null;

                // UseAccessRights decides when present; otherwise rights are used only if an
                // AccessRights attribute exists.
                boolean useAccessRights = false;
                v = attrs.getValue("UseAccessRights");

                if (v == null) {
                    if (attrs.getValue("AccessRights") != null) {
                        useAccessRights = true;
                    }
                } else {
                    useAccessRights = Value.toBoolean(v);
                }

                CreateAccessRights createAccessRights = null;
                v = attrs.getValue("CreateAccessRights");
                // A malformed rights string is logged and left null, so the document is still
                // created.
                try {
                    createAccessRights = v != null ? new CreateAccessRights(v) : null;
                } catch (ParseException e) {
                    logger.error(e.getMessage(), e);
                }

                GeneralAccessRights generalAccessRights = null;
                v = attrs.getValue("GeneralAccessRights");
                try {
                    generalAccessRights = v != null ? new GeneralAccessRights(v) : null;
                } catch (ParseException e) {
                    logger.error(e.getMessage(), e);
                }

                document = new Document(useAccessRights, generalAccessRights, createAccessRights, clientId);
                document.setType(qName);
                // Off before any property or value is set, so loading fires no notifications.
                document.setNotifyOn(false);

                // Every root attribute except AccessRights becomes a property, the rights
                // attributes read above included.
                for (int i = 0; i < attrs.getLength(); i++) {
                    String pname = attrs.getQName(i);
                    String pvalue = attrs.getValue(i);
                    if (pname.equals("AccessRights")) {
                        try {
                            document.setInitialAccessRights(new IndividualAccessRights(pvalue));
                        } catch (ParseException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    } else {
                        document.setProperty(pname, new Value(pvalue));
                    }
                }

            } else if (treeLevel == 2) {
                currentFieldName = qName;
                currentValue = null;
                currentLinkCaption = null;

                // IsKey and IsPersistent count as true only for the exact text 1; absent, IsKey is
                // false and IsPersistent true.
                boolean key = false;
                String v = attrs.getValue("IsKey");
                if (v != null) {
                    key = v.equals("1");
                }

                boolean isPersistent = true;
                v = attrs.getValue("IsPersistent");
                if (v != null) {
                    isPersistent = v.equals("1");
                }

                String typeName = attrs.getValue("Type");
                if (typeName == null) {
                    typeName = "STRING";
                }
                currentType = Value.type(typeName);

                Value value = null;
                // type 7: collection, its items follow as child elements
                if (currentType == Value.COLLECTION) {
                    // A collection gets an empty list now and collects no text here, since its
                    // items arrive as child elements.
                    value = new Value(new ValueList(document));
                    parsingValue = false;
                } else {
                    value = new Value(currentType);
                    parsingValue = true;
                }

                boolean oldNotifyOn = document.isNotifyOn();
                document.setNotifyOn(false);
                // A field already present is replaced rather than added again.
                if (document.hasValue(qName)) {
                    document.setValue(qName, value);
                } else {
                    try {
                        document.addValue(qName, value, key, isPersistent);
                    } catch (DuplicateValueException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // Every attribute, IsKey, IsPersistent and Type included, becomes a field
                // property, except ___cap, kept as the link caption.
                for (int i = 0; i < attrs.getLength(); i++) {
                    String pname = attrs.getQName(i);

                    if (pname.equals("___cap")) {
                        currentLinkCaption = attrs.getValue(i);
                    } else {
                        document.setProperty(qName, pname, new Value(attrs.getValue(i)));
                    }
                }

                document.setNotifyOn(oldNotifyOn);

            } else {
                // A placeholder Value of the item's Type is appended now; endElement reads its
                // type back and replaces it with the parsed value.
                currentValue = null;
                currentLinkCaption = null;
                parsingValue = true;

                ValueList collection = document.collectionValue(currentFieldName);
                // When the document returns no list for the field, a new one is created and set.
                if (collection == null) {
                    collection = new ValueList(document);
                    document.setValue(currentFieldName, new Value(collection));
                }
                collection.add(new Value(Value.type(attrs.getValue("Type"))));
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked, which aborts the parse.
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

    }

    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {

        if (treeLevel == 2) {
            // collections (type 7) are filled item by item at level 3
            if (currentType != Value.COLLECTION) {
                boolean oldNotifyOn = document.isNotifyOn();
                document.setNotifyOn(false);
                // The gathered text is trimmed and converted to the field's type; a field without
                // text passes null.
                document.setValue(currentFieldName, new Value(trim(currentValue), currentType));
                document.setNotifyOn(oldNotifyOn);

                // type 8: document link, may carry a caption
                if (currentType == Value.DOCUMENT_LINK) {
                    DocumentLink dl = document.documentLinkValue(currentFieldName);
                    // Only an existing link with a ___cap caption is updated; the field is set to
                    // null before the captioned link is set again.
                    if (dl != null && currentLinkCaption != null) {
                        dl.setTempCaption(currentLinkCaption);
                        document.setValue(currentFieldName, (DocumentLink) null);
                        document.setValue(currentFieldName, dl);
                    }
                }
            }
            // Cleared so whitespace after the field closes is not collected into the next value.
            currentFieldName = null;
            currentValue = null;
            parsingValue = false;
        } else if (treeLevel == 3) {
            // The last item holds only the type from startElement; it is swapped for a Value of
            // that type built from the trimmed text, so text " 5 " becomes "5".
            ValueList collection = document.getValue(currentFieldName).collectionValue();
            byte listType = collection.get(collection.size() - 1).getType();
            collection.remove(collection.size() - 1);
            collection.add(new Value(trim(currentValue), listType));
            currentValue = null;
            parsingValue = false;
        }

        // Decremented after the checks so they see the closing element's own depth.
        treeLevel--;
    }

    private String trim(String s) {
        return s != null ? s.trim() : null;
    }

    /**
     * SAX may split one text node into several calls, so decoded pieces are appended until the
     * element ends.
     */
    public void characters(char buf[], int offset, int len) {

        try {
            // Text outside value elements or directly under the root is skipped.
            if (!parsingValue || len == 0 || treeLevel == 1) {
                return;
            }
            String s = StringUtils.decodeXML(new String(buf, offset, len));
            if (currentValue == null) {
                currentValue = s;
            } else {
                if (s != null) {
                    currentValue = currentValue + s;
                }
            }
        } catch (Exception ex) {
            // Decoding failures are logged and rethrown unchecked, aborting the parse.
            logger.error("XML problem", ex);
            throw new RuntimeException(ex);
        }
    }

    public void clear() {
        // Afterwards getDocument() returns null until the next root element.
        document = null;
    }

}
