/*
 * Login and current-document state that the check steps compare against.
 */
package com.cyteto.v20.webtest.gui4.script;

import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.DocumentLink;

public class SessionInfo {
  public DocumentLink documentLink;
  public ChangeState changeState;
  public boolean isLoggedIn;
}
