/*
 * Exceptions raised by the template mapping processor, each of which writes its message at error
 * level to the supplied logger as soon as it is constructed.
 */
package com.cyteto.v20.document.mapping.processor;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizedString;

import org.apache.log4j.Logger;

public class TemplateMappingProcessorException extends DatastoreException {

    private static final String CAPTION_CATEGORY = "templatemappingprocessor";

    /**
     * A plain message is wrapped as a localized string under the shared caption category; the
     * logger must not be null, since every constructor calls error on it.
     */
    public TemplateMappingProcessorException(Logger logger, String message) {
        super(new LocalizedString(CAPTION_CATEGORY, message));

        logger.error(message);
    }

    public TemplateMappingProcessorException(Logger logger, LocalizedString localizedMessage) {

        super(localizedMessage);

        logger.error(localizedMessage.toString());
    }

    /**
     * Only the cause's message is logged, which may itself be null.
     */
    public TemplateMappingProcessorException(Logger logger, Throwable rootCause) {
        super(rootCause);

        logger.error(rootCause.getMessage());
    }

    public TemplateMappingProcessorException(Logger logger, Throwable rootCause, LocalizedString localizedMessage) {
        super(rootCause, localizedMessage);

        logger.error(localizedMessage.toString());
    }
}
