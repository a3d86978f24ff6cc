/*
 * Runtime exception whose message is built by Phrase.wasStopped from Loc.name("Action"), taking no
 * arguments.
 */
package com.cyteto.v20.util.thread;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

public class TransactionStoppedException extends BsmRuntimeException {

  private static final long serialVersionUID = 1L;


  public TransactionStoppedException() {
    super(Phrase.wasStopped(Loc.name("Action")));
  }

}
