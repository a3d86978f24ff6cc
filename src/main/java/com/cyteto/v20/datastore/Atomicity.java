/*
 * Holds an in-process lock per document key: enter keeps trying to add the key to a shared set and
 * sleeps 10 ms after each failed attempt, and leave removes the key. The lock is not reentrant, so
 * a thread that enters the same key twice waits until it times out. Lock events go to locks.log
 * only while that file exists, and activateLogging creates or deletes the file.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.TimeoutException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class Atomicity {
  /**
   * With the default of 20000 tries and a 10 ms sleep after each failure, enter waits at least
   * about 200 seconds before giving up.
   */
  private static int maxTries = 20000;
  /**
   * Every read and write of this set is synchronized on the set itself.
   */
  private static Set<MultiClientDocumentKey> running = new HashSet<MultiClientDocumentKey>();

  private static boolean logging = false;
  private static PrintWriter logFile;

  static {
    // Logging is switched on at class load if locks.log already exists.
    checkActive();
  }

  private static void checkActive() {
    try {
      String filename = Fullname.fullname("./logs/locks.log");
      logging = false;
      // Closes the previous writer so that toggling logging does not leave file handles open.
      if (logFile != null) {
        logFile.close();
      }
      // The file's presence is the switch for logging; it is opened in append mode, so earlier
      // entries are kept.
      if (new File(filename).exists()) {
        logFile = new PrintWriter(new FileWriter(filename, true));
        logging = true;
      }
    } catch (Exception ex) {
      Server.getServer().log(ex);
    }
  }

  /**
   * Get lock for given document-key.
   * If lock could not be achieved after maxTries, a TimeoutException is thrown.
   * @throws TimeoutException
   */
  public static void enter(MultiClientDocumentKey key) throws TimeoutException {
    int tries = maxTries;
    boolean freeToEnter = false;
    boolean interrupted = false;
    while (!freeToEnter && tries > 0) {
      synchronized (running) {
        if (!running.contains(key)) {
          running.add(key);
          freeToEnter = true;
        }
      }
      if (!freeToEnter) {
        try {
          // no lock achieved -> wait, try again
          Thread.sleep(10);
        } catch (InterruptedException ex) {
          interrupted = true;
        }
      }
      tries--;
    }
    // The interrupt is passed on once the loop ends; leaving early would throw without the lock,
    // and the callers' leave would then free the lock of the thread that holds it.
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    if (!freeToEnter) {
      String message = "Cannot get lock for '" + key + "'";
      if (logging) {
        logFile.println(message);
        logFile.flush();
      }
      throw new TimeoutException(new LocalizedString(null, message));
    } else {
      if (logging) {
        logFile.println("enter: " + key + " \t\t " + ThreadUtils.getNiceTrace().replace('\n','|'));
        logFile.flush();
      }
    }
  }

  public static void leave(MultiClientDocumentKey key) {
    synchronized (running) {
      // Removes the key no matter which thread entered it, so each successful enter must be paired
      // with exactly one leave.
      running.remove(key);
    }
    if (logging) {
      logFile.println("leave: " + key + " \t\t " + ThreadUtils.getNiceTrace().replace('\n','|'));
      logFile.flush();
    }
  }

  /**
   * Applies to later enter calls; a value of 0 or less makes enter throw right away, because the
   * loop never runs.
   */
  public static void setMaxTries(int maxTries) {
    Atomicity.maxTries = maxTries;
  }

  public static void activateLogging(boolean active) {
    try {
      String filename = Fullname.fullname("./logs/locks.log");
      if (active) {
        // Creating or deleting the file only sets the switch; checkActive then opens or closes the
        // writer.
        new File(filename).createNewFile();
      } else {
        new File(filename).delete();
      }
    } catch (Exception ex) {
      BsmLogger.logger.fatal("", ex);
    }
    checkActive();
  }

}
