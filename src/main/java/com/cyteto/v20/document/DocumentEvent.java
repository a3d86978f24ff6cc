package com.cyteto.v20.document;

/**
 * Implements an event, caused by a document modification.
 */
public class DocumentEvent {

    /**
     * Value changed event.
     * Constant VALUE_CHANGED.
     */
    public static final byte VALUE_CHANGED = 0;

    /**
     * State changed event.
     * Constant STATE_CHANGED.
     */
    public static final byte STATE_CHANGED = 1;

    /**
     * Structure changed event.
     * Constant STRUCTURE_CHANGED.
     */
    public static final byte STRUCTURE_CHANGED = 2;

    /**
     * Document duplicated event.
     * Constant DOCUMENT_WAS_DUPLICATED.
     */
    public static final byte DOCUMENT_WAS_DUPLICATED = 3;

    /**
     * Disposed document event.
     * Constant DOCUMENT_WAS_DISPOSED.
     */
    public static final byte DOCUMENT_WAS_DISPOSED = 4;

    /**
     * Event type.
     */
    protected byte eventType;

    /**
     * Document.
     */
    protected Document source;

    /**
     * Value index.
     */
    protected int valueIndex = -1;

    /**
     * Fieldname.
     */
    protected String fieldName;

    /**
     * Target document.
     */
    protected Document target;


    /**
     * Standard constructor.
     *
     * @param eventType event type
     * @param source    source
     */
    public DocumentEvent( byte eventType, Document source ) {
        this.eventType = eventType;
        this.source = source;
    }


    /**
     * Alternative constructor.
     *
     * @param eventType  event type
     * @param source     Document
     * @param valueIndex value index
     */
    public DocumentEvent( byte eventType,
                          Document source,
                          int valueIndex ) {
        this.eventType = eventType;
        this.source = source;
        this.valueIndex = valueIndex;
    }


    /**
     * Alternative constructor.
     *
     * @param eventType event type
     * @param source    Document
     * @param fieldname Fieldname
     */
    public DocumentEvent( byte eventType,
                          Document source,
                          String fieldname ) {
        this.eventType = eventType;
        this.source = source;
        fieldName = fieldname;
    }


    /**
     * Alternative constructor.
     *
     * @param eventType event type
     * @param source    Document
     * @param target    Document
     */
    public DocumentEvent( byte eventType, Document source, Document target ) {
        this.eventType = eventType;
        this.source = source;
        this.target = target;
    }


    /**
     * Delivers the event type.
     *
     * @return Event type
     */
    public byte getEventType() {
        return eventType;
    }


    /**
     * Delivers the document.
     *
     * @return Document
     */
    public Document getSource() {
        return source;
    }


    /**
     * Delivers the value index of this event.
     * -1, if the event is not related to a certain value.
     *
     * @return Positive value index or -1
     */
    public int getValueIndex() {
        return valueIndex;
    }


    /**
     * Delivers the name of a field taken from this event.
     * null, if there is no field name associated with this event.
     *
     * @return Fieldname or null
     */
    public String getFieldName() {
        return fieldName;
    }


    /**
     * Delivers the target document.
     *
     * @return Target or null.
     */
    public Document getTarget() {
        return target;
    }


}
