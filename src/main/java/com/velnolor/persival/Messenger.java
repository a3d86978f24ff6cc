/*
 * Sends a text line to a local socket whose port comes from the MessageEventSocketPort system
 * property, reporting the outcome as a message string where empty means success.
 */
package com.velnolor.persival;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class Messenger {

	public Socket getMessageEventSocket() {
		Socket retVal = null;
		try {
			String xMessageEventSocketPort = (String)Peril.getSystemProperty("MessageEventSocketPort");
			if ( (xMessageEventSocketPort != null) && (xMessageEventSocketPort.length() != 0)) {
				// A non-numeric port throws NumberFormatException, which is caught and logged, so
				// the caller gets null just as when no port is set.
				retVal = new Socket(InetAddress.getLocalHost(), new Integer(xMessageEventSocketPort).intValue());
			}

		} catch (Exception e) {
			Peril.log( e, "BundrMessenger.getMessageEventSocket() Exception: " + e.getMessage() );
		}
		return retVal;
	}

	public String sendMessage(String iMess) {
		String retVal = "Kein Socket verfügbar!";
		Socket socket = null;
		try {
			socket = this.getMessageEventSocket();
			if (socket != null) {
				retVal="Versenden an Socket nicht möglich!";
				OutputStream outStream = socket.getOutputStream();
  		        PrintWriter out = new PrintWriter(outStream, true); // Daten an Socket senden
		        out.println(iMess);
		        // The writer flushes on println; checkError reports whether that write failed, and
		        // is read before the stream is closed.
		        boolean writeFailed = out.checkError();
		        outStream.close();
		        socket.close();
		        if (!writeFailed)
		        	retVal="";
			}
		} catch(Exception ex) {
		    retVal = "Fehler beim Versenden:\n"+ex.toString();
		    try {
		    	if (socket != null)
		    		socket.close();
		    } catch (Exception e1) {}
		}

		return retVal;
	}

}
