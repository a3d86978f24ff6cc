package com.cyteto.bsm.api.rest;

import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.locale.Translator;

/**
 * Reply to be used if returning a DocumentValidity.
 */
public class ValidityReply extends Reply<Object> {

  
  /**
   * Constructor.
   * 
   * @param validity Returned validity. 
   * @param translator Translator.
   */
  public ValidityReply(
      DocumentValidity validity, 
      Translator translator) {
    // No payload class and -1 are passed because this reply carries only a status and a message.
    super((Class) null, -1);
    // validity 0 means ok, 1 means warnings, anything else is an error
    if (validity.getValidity() == DocumentValidityTypes.VALID) setStatusCode(StatusCode.OK);
    else if (validity.getValidity() == DocumentValidityTypes.WARNINGS)
      setStatusCode(StatusCode.VALIDITY_WARNINGS);
    else
      setStatusCode(StatusCode.VALIDITY_ERROR);
    // The message holds the translated validity log, so it is set for warnings and errors as well
    // as for OK.
    String message = validity.createLog(translator).toString(translator).toString();
    setMessage(message);
  }
  
  
  
}
