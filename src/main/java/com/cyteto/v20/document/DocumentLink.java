package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.link.ClassicLinkData;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.LinkData;
import com.cyteto.v20.document.link.LinkDataHelper;
import com.cyteto.v20.document.link.ParseResult;
import com.cyteto.v20.document.link.StandardDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.Nullable;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A DocumentLink provides a reference to a document. The underlying data structure is LinkData
 *
 */
public class DocumentLink implements Serializable, Nullable {
    private static final long serialVersionUID = 1;
    /*
     * Internal data structure: datastore name, document type and keys.
     */
    protected LinkData data;

    /**
     * Format for parsing and formatting document links
     */
    private static DocumentLinkFormat documentLinkFormat = new StandardDocumentLinkFormat();

    /**
     * Cached caption
     */
    private String caption;

    /**
     * A default null link
     */
    public static final DocumentLink NULL_LINK = new DocumentLink();

    public static final byte STANDARD = 0;
    public static final byte DISPLAY = 1;
    public static final byte DEBUG = 3;
    public static final byte OLD_STYLE = 4;

    /**
     * Creates a link with the same contents.
     *
     * @param original Original link
     */
    public DocumentLink(DocumentLink original) {
        // A null original yields a hard-referenced, empty link, because setValue(null) clears
        // data, caption and document.
        this(original == null ? false : original.getSoftReference(), original);
    }

    public DocumentLink(boolean softReference) {
        this.softReference = softReference;
    }

    /**
     * Creates a link with the same contents.
     *
     * @param original Original link
     */
    public DocumentLink(boolean softReference, DocumentLink original) {
        this(softReference);
        setValue(original);
    }

    /**
     * Set the value of this Link.
     */
    public void setValue(DocumentLink original) {
        if (original == null) {
            data = null;
            caption = null;
            setDocument(null);
        } else {
            // The data is cloned so later key or datastore changes on this link do not alter the
            // original.
            data = original.data == null ? null : original.data.cloneData();
            caption = original.caption;
            // The document is re-wrapped according to this link's softReference flag, not the
            // original's, and may already be null if the original held a cleared soft reference.
            setDocument(original.checkDocument());
        }
    }

    private boolean accessControl = true;

    public DocumentLink() {
    }

    /**
     * Constructor with address string. This constructor accepts BSM id link syntax and old syntax. Link text may be null.
     *
     * @param address Address string
     * @throws MalformedDocumentLinkException
     */
    public DocumentLink(String address) throws MalformedDocumentLinkException {
        // A null parse result, as for "$Context", leaves data null so the link is a null link.
        ParseResult parseResult = parseImpl(address);
        if (parseResult != null) {
            setTempCaption(parseResult.caption);
            data = LinkDataHelper.createData(parseResult);
        }
    }

    /**
     * Constructor with address string with parse format
     *
     * @param address            Address string
     * @param documentLinkFormat Format to parse link text
     * @throws MalformedDocumentLinkException
     */
    public DocumentLink(String address, DocumentLinkFormat documentLinkFormat) throws MalformedDocumentLinkException {
        ParseResult parseResult = parseImpl(address, documentLinkFormat);
        if (parseResult != null) {
            setTempCaption(parseResult.caption);
            data = LinkDataHelper.createData(parseResult);
        }
    }

    public DocumentLink(String server, String datastore, String documenttype, Value[] keys) {
        // server is ignored
        this(datastore, documenttype, keys);
    }

    public DocumentLink(String datastore, String documenttype, Value[] keys) {
        setDatastore(datastore);
        setDocumentType(documenttype);
        for (int i = 0; keys != null && i < keys.length; i++) {
            addKey(keys[i]);
        }
    }

    public DocumentLink(String server, String datastore, String documenttype, Value key) {
        // server is ignored
        this(datastore, documenttype, key);
    }

    public DocumentLink(String datastore, String documenttype, Value key) {
        ParseResult parseResult = new ParseResult(datastore, documenttype, key);
        data = LinkDataHelper.createData(parseResult);
    }

    /**
     * Parse link text with default format.
     *
     * @param address Address string
     * @return Parse result
     * @throws MalformedDocumentLinkException
     */
    private static ParseResult parseImpl(String address) throws MalformedDocumentLinkException {
        return parseImpl(address, null);
    }

    /**
     * Parse link text
     *
     * @param address Address string
     * @param differentDocumentLinkFormat Format to parse link text
     * @return Parse result
     * @throws MalformedDocumentLinkException
     */
    private static ParseResult parseImpl(String address, DocumentLinkFormat differentDocumentLinkFormat) throws MalformedDocumentLinkException {
        if (differentDocumentLinkFormat != null) {
            return differentDocumentLinkFormat.parse(address);
        }
        // Non-blank text not starting with "^" is taken as old syntax; null, blank or "^"-prefixed
        // text goes to the standard format.
        if (address != null && address.trim().length() > 0 && !address.startsWith("^")) {
            return parseOldStyle(address);
        }
        return documentLinkFormat.parse(address);
    }

    /**
     * Parses the address of server, datastore and document key
     *
     * @param address
     */
    private static ParseResult parseOldStyle(String address) throws MalformedDocumentLinkException {
        // "$Context" names no concrete document and produces no data.
        if (address.equals("$Context")) {
            return null;
        }
        ParseResult parseResult = new ParseResult();
        // Everything before the "//" that starts the address is kept as the caption, e.g. "Invoice
        // 7//.:db/inv/7" gives caption "Invoice 7".
        int pos = findEndOfComment(address);
        if (pos == -1) {
            throw new MalformedDocumentLinkException("\"" + address + "\" Address must start with \"//\"");
        }
        parseResult.caption = address.substring(0, pos);
        int lastPos = pos;
        // The server name between "//" and ":" is read past but never stored.
        pos = address.indexOf(":", lastPos + 1);
        if (pos == -1) {
            throw new MalformedDocumentLinkException("\"" + address + "\" Syntax error, missing \":\" in //<server>:<datastore>/");
        }
        // The server part is skipped
        lastPos = pos;
        pos = address.indexOf("/", lastPos + 1);
        if (pos == -1) {
            throw new MalformedDocumentLinkException("\"" + address + "\" Syntax error, missing / in <datastore>/<document_type>");
        }
        parseResult.datastore = address.substring(lastPos + 1, pos);
        lastPos = pos;
        pos = address.indexOf("/", lastPos + 1);
        if (pos == -1) {
            throw new MalformedDocumentLinkException("\"" + address + "\" Syntax error, missing / in <document_type>/<keys>");
        }
        parseResult.documentType = address.substring(lastPos + 1, pos);
        // A trailing "/" with nothing after it is rejected here, so decodeKeysOldStyle always gets
        // a non-empty string from this path.
        if (address.length() == pos + 1) {
            throw new MalformedDocumentLinkException("\"" + address + "\" Syntax error, missing keys in <document_type>/<keys>");
        }
        String[] keys = decodeKeysOldStyle(address.substring(pos + 1));
        for (int i = 0; i < keys.length; i++) {
            String key;
            if (keys[i] != null && keys[i].startsWith("//")) {
                key = LinkDataHelper.prepare(keys[i], true);
            } else {
                key = LinkDataHelper.prepare(keys[i], true);
            }
            parseResult.keys.add(key);
        }
        return parseResult;
    }

    /**
     * The server is always the local one.
     *
     * @return Always ".".
     */
    public String getServer() {
        return ".";
    }

    public void setServer(String s) {
        // The server is always the local one, so nothing is stored.
    }

    public String getDatastore() {
        return getElement(1);
    }

    /**
     * Sets the datastore.
     *
     * @param datastore Datastore
     */
    public void setDatastore(String datastore) {
        data = LinkDataHelper.setDatastore(data, datastore);
    }
    
    public String getType() {
        return getElement(2);
    }

    public String getDocumentType() {
        return getElement(2);
    }

    public void setDocumentType(String documenttype) {
        setType(documenttype);
    }

    public void setType(String type) {
        data = LinkDataHelper.setType(data, type);
    }

    /**
     * Add a new key to the link
     *
     * @param key Key
     */
    public void addKey(Value key) {
        if (J.isNull(key)) {
            addKey(null, false);
        } else if (key.getType() == Value.DOCUMENT_LINK) {
            addKey(key.documentLinkValue().toStringEncoded(), true);
        } else {
            addKey(key.stringValue(), false);
        }
    }

    /**
     * Get the link's old style toString with keys encoded.
     */
    public String toStringEncoded() {
        // Standard links are QP-encoded as a whole; others become "^.|datastore|type|count|key..."
        // with each key QP-encoded so "^" and "|" inside keys cannot break the separators.
        if (isStandardLink()) {
            return StringUtils.encodeQP(toString(), "");
        }
        int keyCount = getKeyCount();
        String link = "^." + "|" + getDatastore() + "|" + getDocumentType() + "|" + keyCount;
        for (int i = 0; i < keyCount; i ++) {
            String unencoded = getKey(i, false);
            link = link + "|" + StringUtils.encodeQP(unencoded, "^|");
        }
        return link;
    }

    /**
     * Adds a key to the link.
     *
     * @param key              Key value
     * @param isDocumentLink
     */
    public void addKey(String key, boolean isDocumentLink) {
        data = LinkDataHelper.addKey(data, LinkDataHelper.prepare(key, isDocumentLink));
    }

    /**
     * Returns the number of keys in the link
     */
    public int getKeyCount() {
        // Data holds datastore and type before the keys, so a size of 5 means 3 keys; sizes of 2
        // or less mean no keys.
        if (data != null && data.size() > 2) {
            return data.size() - 2;
        }
        return 0;
    }

    /**
     * Returns the key with the given index
     *
     * @param index key index
     */
    public String getKey(int index) {
        return getKey(index, true);
    }

    /**
     * Returns the key with the given index
     *
     * @param index key index
     */
    public String getKey(int index, boolean decode) {
        // Elements are 1-based here: 1 is datastore, 2 is type, so key 0 is element 3, which
        // getElement shifts to data index 2.
        String key = getElement(index + 3);
        // Keys are decoded only when they carry QP escapes; pass false to get the stored form, as
        // encodeKeys and toStringEncoded do.
        if (decode && StringUtils.needDecode(key)) {
            return StringUtils.decodeQP(key);
        }
        return key;
    }

    /**
     * Sets a classic key of the link
     */
    public void setKey(int index, Value value) {
        String string = LinkDataHelper.createString(value);
        boolean isLink = value != null && value.getType() == Value.DOCUMENT_LINK;
        setKey(index, string, isLink);
    }

    /**
     * Sets the key with the given index
     */
    public void setKey(int index, String key, boolean isDocumentLink) {
        data = LinkDataHelper.setKey(data, index, LinkDataHelper.prepare(key, isDocumentLink));
    }

    private String getElement(int index) {
        index --;
        return data == null ? null : data.get(index);
    }

    /**
     * Returns the link formatted with the standard document link format
     */
    public String toString() {
        return documentLinkFormat.format(this);
    }

    /**
     * Return caption of link, localized and with human readable key values
     */
    public String toString(String language, boolean showType) {
        // A cached caption wins and is cut to 255 characters including the type prefix; the
        // computed caption below is not cut.
        if (checkCaption() != null) {
            String caption = (showType ? Captions.getInstance().get("Document", getDocumentType(), language) + " " : "") + checkCaption();
            if (caption.length() > 255) {
                caption = caption.substring(0, 255);
            }
            return caption;
        }
        DocumentTemplate template = null;
        try {
            // A missing server or template shows up as a NullPointerException here and falls back
            // to joining raw keys.
            template = Server.getServer().getTemplate(getDatastore(), getDocumentType());
        } catch (NullPointerException npe) {
        }
        // The computed caption is stored in the field, so later calls return it via checkCaption
        // without recomputing.
        caption = "";
        if (template == null) {
            for (int i = 0; i < getKeyCount(); i ++) {
                if (i > 0) {
                    caption += " ";
                }
                caption += getKey(i);
            }
        } else {
            int index = 0;
            // Template key fields are matched to link keys in order; index counts only key fields,
            // so non-key fields in between are skipped.
            for (int i = 0; i < template.size(); i ++) {
                DocumentField field = template.getField(i);
                if (field.isKey()) {
                    if (index > 0) {
                        caption = caption + " ";
                    }
                    if (field.getType() == Value.DOCUMENT_LINK) {
                        try {
                            // Type 8 keys are themselves links, rendered through their own caption
                            // without type; unparsable ones show the raw key.
                            caption = caption + new DocumentLink(getKey(index)).toString(language, false);
                        } catch (MalformedDocumentLinkException ex) {
                            caption += getKey(index);
                        }
                    } else {
                        caption += template.getField(i).formatAndLocalize(language, new Value(getKey(index)));
                    }
                    index++;
                }
            }
        }
        if (showType) {
            return Captions.getInstance().get("Document", getDocumentType(), language) + " " + caption;
        }
        return caption;
    }

    /**
     * Returns the link with a certain format
     *
     * @param format Format constant of this class, DocumentLink.STANDARD, DocumentLink.DISPLAY, DocumentLink.DEBUG or DocumentLink.OLD_STYLE
     */
    public String toString(byte format) {
        // Any link missing datastore, type or keys formats as "", whatever format is asked for.
        if (getServer() == null || getDatastore() == null || getDocumentType() == null || getKeyCount() == 0) {
            return "";
        }
        if (format == DEBUG) {
            return debug();
        }
        if (format == OLD_STYLE) {
            return oldStyle();
        }
        String keyString;
        keyString = null;
        // DISPLAY falls through to a null result when no caption is cached, since only STANDARD
        // builds a key string.
        if (format == DISPLAY && caption != null) {
            return caption;
        }
        if (format == STANDARD) {
            keyString = "//" + getServer() + ":" + getDatastore() + "/" + getDocumentType() + "/" + encodeKeys();
            if (keyString.length() > 120) {
                System.out.println("Warning: keys for this document link are longer that 120 characters: '" + keyString + "'");
            }
        }
        return keyString;
    }

    /**
     * Returns true if this equals otherObject
     *
     * @param otherObject Other link to check equality. The passed object must be an instance of DocumentLink! Otherwise false is returned. Don't check equaly with strings!
     */
    public boolean equals(Object otherObject) {
        return equals(otherObject, false);
    }

    /**
     * Returns true if this equals otherObject
     *
     * @param otherObject Other link to check equality. If the other object is no link or does not equal the method returns false.
     * @param compareLoadStatus If true, both links must either have a loaded document or none
     */
    public boolean equals(Object otherObject, boolean compareLoadStatus) {
        if (otherObject == null) {
            return false;
        }
        if (!(otherObject instanceof DocumentLink)) {
            return false;
        }
        // Two null links are equal even if one of them has stale partial state, and a null and a
        // non-null link never are.
        if (J.isNull(this) != J.isNull(otherObject)) {
            return false;
        }
        DocumentLink other = (DocumentLink) otherObject;
        if (compareLoadStatus &&
                ((checkDocument() == null && other.checkDocument() != null) ||
                        (checkDocument() != null && other.checkDocument() == null))) {
            return false;
        }
        int dataSize = data == null ? 0 : data.size();
        int otherSize = other.data == null ? 0 : other.data.size();
        if (dataSize != otherSize) {
            return false;
        }
        // Datastore, Type and all keys
        for (int i = dataSize - 1; i >= 0; i --) {
            if (!StringUtils.equal(data.get(i), other.data.get(i), false, false, false)) {
                return false;
            }
        }
        // Check bsm id if a bsm id is set in one of the links
        if (isStandardLink()) {
            if (!other.isStandardLink()) {
                // If two links have an id and an old style it's better to not compare them
                BsmLogger.logger.fatal(new RuntimeException("Links with bsm id and old style should not be compared"));
                return false;
            }
            if (!J.equal(getPrimaryKey(), other.getPrimaryKey())) {
                return false;
            }
        } else {
            if (other.isStandardLink()) {
                // If two links have an id and an old style it's better to not compare them
                BsmLogger.logger.fatal(new RuntimeException("Links with bsm id and old style should not be compared"));
                return false;
            }
        }
        return true;
    }

    public boolean isValid() {
        if (data != null) {
            if (data.isStandardLink()) {
                // A standard link is valid with datastore, type and a primary key; a classic link
                // needs at least one key element.
                return data.size() > 1 && data.getPrimaryKey() != null;
            }
            return data.size() > 2;
        }
        return false;
    }


    /**
     * Returns a string with all link fields
     */
    public String debug() {
        String result = "Caption='" +
                caption + "'," +
                " Server='" + getServer() + "'," +
                " Datastore='" + getDatastore() + "'," +
                " DocumentType='" + getDocumentType() + "'," +
                "";
        for (int i = 0; i < getKeyCount(); i ++) {
            result = result +
                    "  " + i + " '" + getKey(i) + "'";
        }
        if (isStandardLink()) {
            result += " bsmid=" + getPrimaryKey();
        }
        result = result +
                " Document='" + checkDocument() + "'";
        return result;
    }

    public void setAccessControl(boolean on) {
        accessControl = on;
    }

    public boolean getAccessControl() {
        return accessControl;
    }

    public int hashCode() {
        // Consistent with equals only as far as equal links format to the same standard string.
        return toString().hashCode();
    }

    public String encodeKeys() {
        if (getKeyCount() == 0) {
            return "";
        }
        String result = "";
        for (int i = 0; i < getKeyCount(); i ++) {
            if (i > 0) {
                result += "|";
            }
            // A null key is emitted as an empty segment so later keys keep their position between
            // "|" separators.
            if (getKey(i) == null) {
                result += "";
            } else {
                result += getKey(i, false);
            }
        }
        return result;
    }

    private static String[] decodeKeysOldStyle(String keys) {
        if (keys == null || keys.length() == 0) {
            String[] result = new String[1];
            result[0] = "";
            return result;
        }
        // "$COLON$" marks the older encoding, in which ":" inside keys was written out as that
        // token.
        if (keys.indexOf("$COLON$") != -1) {
            return decodeKeysVeryOldStyle(keys);
        }
        // Count the number of not escaped : (:)
        int count = 1;
        if (keys.indexOf(':') != -1) {
            char last = ' ', current = ' ';
            for (int i = 0; i < keys.length(); i ++) {
                current = keys.charAt(i);
                if (current == ':') {
                    if (last == '\\') {
                        current = ' ';
                    } else {
                        count++;
                    }
                } else if (current == '\\' && last == '\\') {
                    current = ' ';
                }
                last = current;
            }
        }
        String[] result = new String[count];
        // Simple case:
        // keys doesn't contain any unescaped : and there will be only one element
        if (count == 1) {
            // "\\\\" is unescaped first, then "\\:" and "\\/"; unescaping in another order could
            // turn the second backslash of a pair into an escape.
            result[0] = StringUtils.change("\\/", "/", StringUtils.change("\\:", ":", StringUtils.change("\\\\", "\\", keys)));
            return result;
        }
        int lastIndex = 0;
        count = 0;
        char last = ' ', current = ' ';
        // This second pass must split exactly where the counting pass above counted, or result
        // would be over- or under-filled.
        for (int i = 0; i < keys.length(); i ++) {
            current = keys.charAt(i);
            if (current == ':') {
                if (last == '\\') {
                    current = ' ';
                } else {
                    result[count] = StringUtils.change("\\/", "/", StringUtils.change("\\:", ":", StringUtils.change("\\\\", "\\", keys.substring(lastIndex,  i))));
                    lastIndex = i + 1;
                    count++;
                }
            } else if (current == '\\' && last == '\\') {
                current = ' ';
            }
            last = current;
        }
        result[count] = StringUtils.change("\\/", "/", StringUtils.change("\\:", ":", StringUtils.change("\\\\", "\\", keys.substring(lastIndex))));
        return result;
    }

    public static String[] decodeKeysVeryOldStyle(String keys) {
        DataTokenizer cutter = new DataTokenizer(keys, ":");
        String[] result = new String[cutter.countTokens()];
        int i = 0;
        while (cutter.hasMoreTokens()) {
            result[i++] = StringUtils.change("$COLON$", ":", cutter.nextToken());
        }
        return result;
    }

    /**
     * Format the link in the old style.
     */
    public String oldStyle() {
        if (getServer() == null || getDatastore() == null || getDocumentType() == null || getKeyCount() == 0) {
            return "";
        }
        String keyString;
        keyString = null;
        // Keys that are links are themselves rendered in old style, and every ":" in a key becomes
        // "$COLON$" so it is not read as a separator.
        keyString = "//" + getServer() + ":" + getDatastore() + "/" + getDocumentType() + "/";
        for (int i = 0; i < getKeyCount(); i ++) {
            String key = getKey(i);
            try {
                if (key != null && key.startsWith("^")) {
                    key = new DocumentLink(key).oldStyle();
                }
            } catch (MalformedDocumentLinkException ex) {
                key = getKey(i);
            }
            if (key != null) {
                key = StringUtils.change(":", "$COLON$", key);
            }
            keyString += (i == 0 ? key : (":" + key));
        }
        return keyString;
    }

    /**
     * Search for the comment in the link
     *
     * @param text Text to check
     * @return Position of the "//" that ends the comment, or -1
     */
    private static int findEndOfComment(String text) {
        int lastPos = text.lastIndexOf("//");
        // With a single "//" it is the start of the address; with several, the last one is used
        // unless "$COLON$" follows it, which shows it sits inside old encoded keys.
        if (text.indexOf("//") == lastPos) {
            return lastPos;
        }
        if (text.indexOf("$COLON$", lastPos) != -1) {
            // The last "//" belongs to encoded keys, so search again before it
            return findEndOfComment(text.substring(0, lastPos));
        }
        return lastPos;
    }

    /**
     * Sets cached caption
     *
     * @param caption Caption
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Sets cached caption of the link
     *
     * @param caption Caption
     */
    public void setTempCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Gets cached caption of the link
     *
     * @return Caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Get the caption, if the caption was cached
     *
     * @return Caption, or null
     */
    public String checkCaption() {
        return caption;
    }

    /**
     * Creates an extended document link from this link
     */
    public ExtendedDocumentLink createExtended() {
        return new ExtendedDocumentLink(this);
    }

    /**
     * Creates a document link for the given document
     *
     * @param document Document to link to
     */
    public DocumentLink(Document document) {
        this(false, document);
    }

    /**
     * Creates a document link for the given document
     *
     * @param document Document to link to
     */
    public DocumentLink(boolean softReference, Document document) {
        this(softReference);
        if (document == null) {
            return;
        }
        setDocument(document);
        String datastoreName = document.getDatastoreName();
        if (J.isEmpty(datastoreName)) {
            datastoreName = ".";
        }
        Long primaryKey = document.getPrimaryKey();
        if (primaryKey != null) {
            // A document with a primary key gets a standard link; otherwise the link is built from
            // its key field values.
            data = new ClassicLinkData(datastoreName, document.getType(), primaryKey);
        } else {
            // Figure out the key values
            List<Object> dataList = null;
            List<Integer> keyIndexes = document.getData().getKeyIndexes();
            dataList = new ArrayList<>(2 + keyIndexes.size());
            dataList.add(datastoreName);
            dataList.add(document.getType());
            for (int i = 0; i < keyIndexes.size(); i ++) {
                dataList.add(document.getValue(keyIndexes.get(i)));
            }
            data = LinkDataHelper.createData(dataList);
        }
    }

    /**
     * Constructor with datastore, type and id
     *
     * @param datastoreName Datastore
     * @param documentType Document type
     * @param id Document ID
     */
    public DocumentLink(String datastoreName, String documentType, DocumentId id) {
        setDatastore(datastoreName);
        setDocumentType(documentType);
        setId(id);
    }

    /**
     * Create a link with datastore, type and a primary key
     *
     * @param datastoreName Datastore
     * @param type Document type
     * @param primaryKey Primary key
     */
    public DocumentLink(String datastoreName, String type, PrimaryKeyFormat primaryKey) {
        setDatastore(datastoreName);
        setType(type);
        // Each key string of the primary key is added as a plain key, in the order
        // PrimaryKeyFormat yields them.
        for (String key : primaryKey) {
            addKey(key, false);
        }
    }

    public DocumentLink(LinkData data) {
        this.data = data;
    }

    public DocumentLink(String datastoreName, String type, long primaryKey) {
        this.data = new ClassicLinkData(datastoreName, type, primaryKey);
    }

    /**
     * Sets the document id
     *
     * @param id Document ID
     */
    public void setId(DocumentId id) {
        // A standard id sets the primary key on data, which must be non-null here; classic ids
        // overwrite keys by index.
        if (id.isStandardLink()) {
            setPrimaryKey(id.getPrimaryKey());
        } else {
            // Set all key fields
            for (int i = 0; i < id.size(); i ++) {
                setKey(i, id.get(i), false);
            }
        }
    }

    /**
     * Returns the document id
     *
     * @return Document
     */
    public DocumentId getId() {
        return new DocumentId(this);
    }

    /**
     * Get the ClientId of the link. Refer to {@link NewDocumentLink}
     *
     * @return Always null
     */
    public String getClientId() {
        return null;
    }

    /**
     * Returns a version of this link without the document type
     */
    public NoTypeDocumentLink noType() {
        return new NoTypeDocumentLink(this);
    }

    /**
     * Returns a simple document link without a cached document
     */
    public DocumentLink clean() {
        DocumentLink clean = new DocumentLink(this);
        clean.setDocument(null);
        return clean;
    }

    /**
     * Returns a copy of the document link without cached document
     */
    public DocumentLink unlink() {
        DocumentLink unlinked = new DocumentLink(this);
        unlinked.setDocument(null);
        return unlinked;
    }

    /**
     * Declared false, but the constructors taking a flag set it before any document is stored;
     * setDocument relies on it to pick the wrapper.
     */
    private boolean softReference = false;

    /**
     * Cached document
     */
    private transient Object document;

    /**
     * Returns the document assigned to this link
     */
    public Document getDocument() {
        return checkDocument();
    }

    /**
     * Returns the document assigned to this link
     */
    public Document checkDocument() {
        if (document == null) {
            return null;
        }
        if (softReference) {
            // May return null once the garbage collector has cleared the soft reference.
            return (Document) ((SoftReference) document).get();
        }
        return (Document) document;
    }

    /**
     * Assign a document to this link
     */
    public void setDocument(Document document) {
        if (softReference) {
            // A null document is still wrapped, and checkDocument then returns null through the
            // wrapper.
            this.document = new SoftReference<>(document);
        } else {
            this.document = document;
        }
    }

    /**
     * Returns true if the document is held by a SoftReference
     */
    public boolean getSoftReference() {
        return softReference;
    }

    public boolean isStandardLink() {
        return data == null ? false : data.isStandardLink();
    }

    public static DocumentLink parse(String linkText) throws MalformedDocumentLinkException {
        if (linkText == null) {
            return new DocumentLink(linkText);
        }
        // Text starting with "+" is delegated to NewDocumentLink's parser.
        if (linkText.startsWith("+")) {
            return NewDocumentLink.parse(linkText);
        }
        return new DocumentLink(linkText);
    }

    /**
     * Creates a new link from this existing one
     */
    public DocumentLink createCopy() {
        return new DocumentLink(this);
    }

    public Long getPrimaryKey() {
        return data == null ? null : data.getPrimaryKey();
    }

    @Override
    public boolean isNull() {
        return data == null || data.size() == 0;
    }

    public void setPrimaryKey(long primaryKey) {
        // Throws NullPointerException when the link has no data yet.
        data.setPrimaryKey(primaryKey);
    }
}
