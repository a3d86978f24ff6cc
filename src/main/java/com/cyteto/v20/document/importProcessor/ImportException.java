/*
 * Exception that writes its localized message to the given logger at error level as soon as it is
 * built, so creating one logs it even before it is thrown.
 */
package com.cyteto.v20.document.importProcessor;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

import org.apache.log4j.Logger;

public class ImportException extends BaseException {

  public ImportException(Logger logger, Throwable rootCause, LocalizedString localizedMessage) {
    super(rootCause, localizedMessage);
    logger.error(localizedMessage.toString());
  }

  public ImportException(Logger logger, LocalizedString localizedMessage) {
    super(localizedMessage);
    logger.error(localizedMessage.toString());
  }
}
