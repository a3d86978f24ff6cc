/*
 * Keeps a list of SimpleCallback listeners and passes one string to each of them in the order they
 * were added. A listener added twice is called twice.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.action.SimpleCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Sender class for SimpleCallback listeners
 */

public class EventSender {

   protected List listeners;


   public EventSender() {
      listeners = new ArrayList();
   }


   public void add(SimpleCallback listener) {
      listeners.add(listener);
   }


   public void callback(String value) {
      for (int i=0; listeners!=null && i<listeners.size(); i++) {
         ((SimpleCallback)listeners.get(i)).callback(value);
      }
   }


}
