package com.cyteto.v20.openoffice;

import com.cyteto.v20.openoffice.wrap.DocType;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.XComponentContext;

import java.io.File;

/**
 * Session with an OpenOffice server; the getters below throw OOException when the needed UNO
 * object cannot be obtained.
 */
public interface OOConnection {


  /**
   * Connect to the OpenOffice server
   */
  void connect() throws OOException;

  /**
   * Disconnect from the OpenOffice server
   */
  void disconnect();

  /**
   * Check connection
   * @return true, if the connection is established
   */
  boolean isConnected();

  /**
   * Return the desktop
   */

  XDesktop getDesktop() throws OOException;

  /**
   * Return the component factory
   *
   */

  XMultiComponentFactory getMultiComponentFactory() throws OOException;

  /**
   * Open a file using OpenOffice
   */

  XComponent openFile( XDesktop desktop, File file )
      throws OOException;

  /**
   * Creates a new documen in OpenOffice
   *
   */

  XComponent newDocument( XDesktop desktop, DocType.Type type )
      throws OOException;

  /**
   * Creates a new text document in OpenOffice
   */

  XComponent newTextDocument( XDesktop desktop )
      throws OOException;

  /**
   *  Returns a OpenOffice component for a loaded URL
   *
   * @param desktop The desktop
   * @param url The loaded URL
   */

  XComponent getOOComponent( XDesktop desktop, String url )
      throws OOException;

  /**
   * Returns the text document for a OpenOffice component
   */

  XTextDocument getTextDocument( XComponent xComponent )
      throws OOException;



  /**
   * Component context of the current connection.
   */
  XComponentContext getComponentContext();
  /**
   * Dispatch helper for running UNO dispatch commands; may also fail with a UNO exception.
   */
  XDispatchHelper getXDispatchHelper() throws OOException, com.sun.star.uno.Exception;
  XMultiServiceFactory getXMultiServiceFactory() throws OOException;

}
