/*
 * A request made to a running transaction; both Stop and Kill count as stop requests.
 */
package com.cyteto.v20.util.thread;

public enum TransactionRequest {

  Stop(true),
  Kill(true);

  private boolean isStopRequest;


  TransactionRequest(boolean isStopRequest) {
    this.isStopRequest = isStopRequest;
  }


  public boolean isStopRequest() {
    return isStopRequest;
  }
}
