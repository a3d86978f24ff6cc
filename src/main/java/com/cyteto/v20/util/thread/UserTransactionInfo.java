/*
 * Keeps a transaction count and a total time for each user in a static map keyed by UserId, which
 * ThreadInfo.endTransaction fills through getInfo and add. Equality and hash depend on userId
 * alone. getDumpByTime returns a snapshot sorted by total time, highest first, with count, user id
 * and client id breaking ties. reset empties the map.
 */
package com.cyteto.v20.util.thread;

import com.cyteto.v20.access.UserId;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class UserTransactionInfo {

  private long totalTransactionTime = 0;

  private long totalTransactionCount = 0;

  private UserId userId;

  /**
   * The name given when the entry was created; later getInfo calls with another name do not change
   * it.
   */
  private String userName;

  private static Map<UserId, UserTransactionInfo> infos = new HashMap<UserId, UserTransactionInfo>();


  public UserTransactionInfo(UserId userId, String userName) {
    this.userId = userId;
    this.userName = userName;
  }


  @Override
  public int hashCode() {
    return userId.hashCode();
  }


  @Override
  public boolean equals(Object o) {

    if (o instanceof UserTransactionInfo) {
      return userId.equals(((UserTransactionInfo) o).userId);
    }
    else {
      return false;
    }
  }


  /**
   * With create false the result is null for an unknown user. Lookup and insert happen under one
   * lock, so concurrent first calls share a single entry.
   */
  public static UserTransactionInfo getInfo(UserId userId, String userName, boolean create) {

    UserTransactionInfo info = null;

    synchronized (infos) {
      info = infos.get(userId);

      if (info == null && create) {

        info = new UserTransactionInfo(userId, userName);
        infos.put(userId, info);
      }
    }

    return info;
  }


  public long getTotalTransactionTime() {
    return totalTransactionTime;
  }


  public void setTotalTransactionTime(long totalTransactionTime) {
    this.totalTransactionTime = totalTransactionTime;
  }


  public long getTotalTransactionCount() {
    return totalTransactionCount;
  }


  public void setTotalTransactionCount(long totalTransactionCount) {
    this.totalTransactionCount = totalTransactionCount;
  }


  /**
   * Synchronized, so concurrent calls for the same user do not lose updates.
   */
  public synchronized void add(int transactionCount, long transactionTime) {

    totalTransactionCount += transactionCount;
    totalTransactionTime += transactionTime;
  }


  /**
   * Like the other accessors, this clears the map while holding its lock.
   */
  public static void reset() {

    synchronized (infos) {
      infos.clear();
    }
  }


  static class ByTime implements Comparator<UserTransactionInfo> {

    public int compare(UserTransactionInfo o1, UserTransactionInfo o2) {

      // Compares time first, then count, then user id, then client id; sign reduces each
      // difference to -1, 0 or 1.
      long result = o1.totalTransactionTime - o2.totalTransactionTime;

      if (result != 0) {
        return sign(result);
      }

      result = o1.totalTransactionCount - o2.totalTransactionCount;

      if (result != 0) {
        return sign(result);
      }

      result = o1.userId.getId() - o2.userId.getId();

      if (result != 0) {
        return sign(result);
      }

      return o1.userId.getClientId().compareTo(o2.userId.getClientId());
    }


    private int sign(long result) {
      return (result < 0 ? -1 : (result > 0 ? 1 : 0));
    }
  }

  /**
   * Reversed, so the user with the largest total time comes first.
   */
  static Comparator<UserTransactionInfo> byTimeDesc = Collections.reverseOrder(new ByTime());


  public static SortedSet<UserTransactionInfo> getDumpByTime() {

    // A TreeSet treats entries the comparator calls equal as one, which needs the same user id and
    // client id. The order is fixed as each entry is inserted.
    SortedSet<UserTransactionInfo> sorted = new TreeSet<UserTransactionInfo>(byTimeDesc);

    synchronized (infos) {
      // Copies the references under the lock; their totals can keep changing afterwards as add
      // runs.
      sorted.addAll(infos.values());
    }

    return sorted;
  }


  public UserId getUserId() {
    return userId;
  }


  public String getUserName() {
    return userName;
  }
}
