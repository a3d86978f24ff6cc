package com.cyteto.v20.pojo;

import java.io.InputStream;
import java.util.Date;

/**
 * Implemented by objects that expose binary content together with optional metadata; all metadata
 * getters may return null when unknown.
 */
public interface CanCreateMimeTypeData {


    /**
     * Returns an {@link InputStream} of the mime content. This {@link InputStream} must then 
     * be closed at a later time by the caller.
     * 
     * @return the mime content, never null
     */
    InputStream getInputStream();


    /**
     * Returns the mime type, if it is known.
     * 
     * @return the mime type
     */
    String getMimeType();


    /**
     * Returns the date of creation of the mime data, if it is known.
     * 
     * @return the date created
     */
    Date getCreatedDate();


    /**
     * Returns the filename for the mime data, if it is known.
     * 
     * @return the filename
     */
    String getFileName();


    /**
     * Returns the size of the mime data, if it is known. Returns null, if the size is not known.
     * 
     * @return the size of the data, or null
     */
    Long getSize();


}
