/*
 * Tracks, per thread id, what that thread is doing (application, user, report, query, script,
 * figure, database operation) and the running totals of the transactions it has ended. The static
 * start/end pairs look up the calling thread's record through getThreadInfo, then set or clear one
 * group of fields. endTransaction adds the elapsed time to the thread's totals and to the user's
 * UserTransactionInfo, then clears the transaction fields. All records live in one static map, and
 * code synchronizes on that map to reach it; a record's own fields are set without a lock.
 * toString renders a record as labelled lines, and getThreadsForApplication picks records by
 * application id.
 */
package com.cyteto.v20.util.thread;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadInfo {

  /**
   * -1 means no transaction is running: toString then prints "No Transaction", and endTransaction
   * sets it back to -1.
   */
  private long applicationId = -1;

  private String clientId;

  /**
   * -1 means no user. endTransaction credits a UserTransactionInfo only when this is set and
   * clientId is non-null.
   */
  private int userId = -1;

  private String userName;

  /**
   * Start time of the running transaction, or -1 between transactions. Elapsed time is another
   * timestamp minus this one, so callers must pass times from the same clock.
   */
  private long transactionTimestamp = -1;

  private String reportName;

  private String reportDocumentType;

  /**
   * Document count of the running report. startTransaction sets it to -1 and endReport sets it to
   * 0.
   */
  private int reportSize;

  private String reportFormat;

  private String query;

  private String script;

  private String figureId;

  private String figureParam;

  private TransactionRequest transactionRequest;

  /**
   * Together with the count below, this adds up every transaction ended on this thread; only
   * endTransaction and the setters change it.
   */
  private long totalTransactionTime = 0;

  private long totalTransactionCount = 0;

  /**
   * Null means unset; toString prints it only when non-null, and startTransaction clears it.
   */
  private Boolean preventStopRequests;

  private String dbOperation;


  /**
   * Returns the record for the thread id, or creates and registers an empty one on first use, so
   * it never returns null. The lookup and the insert each take the map lock on their own.
   */
  public static ThreadInfo getThreadInfo(long threadId) {

    ThreadInfo threadInfo = null;

    synchronized (threadInfos) {
      threadInfo = threadInfos.get(threadId);
    }

    if (threadInfo == null) {
      threadInfo = new ThreadInfo();
      synchronized (threadInfos) {
        threadInfos.put(threadId, threadInfo);
      }
    }

    return threadInfo;
  }


  /**
   * Discards every thread's record, not only this one, and also all per-user totals in
   * UserTransactionInfo.
   */
  public void reset() {

    synchronized (threadInfos) {
      threadInfos.clear();
    }

    UserTransactionInfo.reset();
  }


  public String getClientId() {
    return clientId;
  }


  public void setClientId(String clientId) {
    this.clientId = clientId;
  }


  public int getUserId() {
    return userId;
  }


  public void setUserId(int userId) {
    this.userId = userId;
  }


  public long getTransactionTimestamp() {
    return transactionTimestamp;
  }


  public void setTransactionTimestamp(long transactionTimestamp) {
    this.transactionTimestamp = transactionTimestamp;
  }


  /**
   * Clears any pending request and stop flag, records the application, client, user and start
   * time, and clears report and query state. The user fields are set only when the application has
   * a user; otherwise they keep their earlier values.
   */
  public static void startTransaction(Application application, String transactionName, long timestamp) {
    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.setTransactionRequest(null);
    info.setPreventStopRequests(null);

    info.setApplicationId(application.getId());
    info.setClientId(application.getClientId());

    User user = application.getUser();

    if (user != null) {

      info.setUserId(application.getUserId());
      info.setUserName(user.getDescription());
    }

    info.setTransactionTimestamp(timestamp);

    info.setReportName(null);
    info.setReportDocumentType(null);
    info.setReportFormat(null);
    // Uses -1 here, where endReport uses 0.
    info.setReportSize(-1);

    info.setQuery(null);
  }


  /**
   * Elapsed time is timestamp minus start: a start of 1000 and an end of 1250 add 250 ms and one
   * transaction to this thread's totals, and to the user's when client and user are known.
   * Transaction, user, report, query and request fields are then cleared. Script, figure, db
   * operation and preventStopRequests are left as they are.
   */
  public static void endTransaction(long timestamp) {

    long id = Thread.currentThread().getId();

    ThreadInfo threadInfo = getThreadInfo(id);

    long transactionTime = timestamp - threadInfo.transactionTimestamp;

    threadInfo.totalTransactionTime += transactionTime;
    threadInfo.totalTransactionCount++;

    if (threadInfo.clientId != null && threadInfo.userId != -1) {

      // With true, the user's entry is created on their first transaction, and userName is stored
      // only at that point.
      UserTransactionInfo userInfo =
          UserTransactionInfo.getInfo(
              new UserId(threadInfo.clientId, threadInfo.userId), threadInfo.userName, true);

      userInfo.add(1, transactionTime);
    }

    threadInfo.applicationId = -1;
    threadInfo.clientId = null;
    threadInfo.userId = -1;
    threadInfo.userName = null;
    threadInfo.transactionTimestamp = -1;
    threadInfo.reportName = null;
    threadInfo.reportDocumentType = null;
    threadInfo.reportSize = -1;
    threadInfo.reportFormat = null;
    threadInfo.query = null;
    threadInfo.transactionRequest = null;
  }


  /**
   * Concatenating with "" turns a null output format into the text "null", so reportFormat is
   * non-null and toString still shows the Report section.
   */
  public static void startReport(Report report) {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    ReportDefinition definition = report.getDefinition();

    info.setReportName(definition.getName());
    info.setReportDocumentType(definition.getDocumentType());
    info.setReportSize(report.getDocuments().size());
    info.setReportFormat(report.getOutputFormat() + "");
  }


  public static void endReport() {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.setReportName(null);
    info.setReportDocumentType(null);
    info.setReportSize(0);
    info.setReportFormat(null);
  }


  public static void startQuery(Query query) {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    // Stores the query's toIdql text, not the Query object.
    info.setQuery(query.toIdql());
  }


  public static void endQuery() {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.setQuery(null);
  }


  public String getReportName() {
    return reportName;
  }


  public void setReportName(String reportName) {
    this.reportName = reportName;
  }


  public String getReportDocumentType() {
    return reportDocumentType;
  }


  public void setReportDocumentType(String reportDocumentType) {
    this.reportDocumentType = reportDocumentType;
  }


  public int getReportSize() {
    return reportSize;
  }


  public void setReportSize(int reportSize) {
    this.reportSize = reportSize;
  }


  public String getReportFormat() {
    return reportFormat;
  }


  public void setReportFormat(String reportFormat) {
    this.reportFormat = reportFormat;
  }


  public String getUserName() {
    return userName;
  }


  public void setUserName(String userName) {
    this.userName = userName;
  }


  /**
   * Multi-line form, measured against the current time and showing the user name.
   */
  public String toString() {

    return toString("\n", System.currentTimeMillis(), true);
  }


  /**
   * Joins labelled lines with sep. Transaction lines appear only while transactionTimestamp is
   * set: with a start of 1000 and now at 1500, the current time is 500 ms. The Report section
   * appears only when reportFormat is non-null, and Figure only when figureId is.
   */
  public String toString(String sep, long now, boolean showUserName) {

    StringList result = new StringList(sep);

    long currentTime = -1;

    if (transactionTimestamp != -1) {
      result.add("Transaction");
      currentTime = now - transactionTimestamp;
      result.add("  Current transaction time  : " + currentTime + " ms");

      if (transactionRequest != null) {
        result.add("  Transaction request       : " + transactionRequest);
      }

      if (preventStopRequests != null) {
        result.add("  Prevent stop requests     : " + preventStopRequests);
      }
    }

    if (applicationId != -1) {

      result.add("Application                 : " + applicationId);
      // When false, the name is left out but the user id and client are kept.
      if (showUserName) {
        result.add("User Name / Id / Client     : " + userName + " / " + userId + " / " + clientId);
      }
      else {
        result.add("User Id / Client            : " + userId + " / " + clientId);
      }
    }
    else {
      result.add("No Transaction");
    }

    result.add("Totals");

    // totals include the transaction still running, if any
    result.add("  Transaction count         : " + (totalTransactionCount + (currentTime == -1 ? 0 : 1)));
    // For example, totals of 3 transactions and 900 ms, plus 500 ms running now, print 4 and 1400
    // ms.
    result.add("  Transaction time          : " + (totalTransactionTime + (currentTime == -1 ? 0 : currentTime)) + " ms");

    if (reportFormat != null) {
      result.add("Report");
      result.add("  Name                      : " + reportName);
      result.add("  DocumentType              : " + reportDocumentType);
      result.add("  Size                      : " + reportSize);
      result.add("  Format                    : " + reportFormat);
    }

    if (query != null) {
      result.add("Query                       : " + query);
    }

    if (dbOperation != null) {
      result.add("DB Operation                : " + dbOperation);
    }

    if (script != null) {
      result.add("Script                      : " + script);
    }

    if (figureId != null) {
      result.add("Figure");
      result.add("  Id                        : " + figureId);
      result.add("  Param                     : " + figureParam);
    }

    return result.toString();
  }


  public String getQuery() {
    return query;
  }


  public void setQuery(String query) {
    this.query = query;
  }


  public TransactionRequest getTransactionRequest() {
    return transactionRequest;
  }


  public void setTransactionRequest(TransactionRequest transactionRequest) {
    this.transactionRequest = transactionRequest;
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
   * Copies the values under the lock and filters outside it, so the map is not locked during the
   * scan. The returned list holds the live records themselves.
   */
  public static List<ThreadInfo> getThreadsForApplication(long applicationId) {

    List<ThreadInfo> result = new ArrayList<ThreadInfo>();

    List<ThreadInfo> copy = null;

    synchronized (threadInfos) {
      copy = new ArrayList<ThreadInfo>(threadInfos.values());
    }

    for (ThreadInfo threadInfo : copy) {
      if (threadInfo.getApplicationId() == applicationId) {
        result.add(threadInfo);
      }
    }

    return result;
  }


  public long getApplicationId() {
    return applicationId;
  }


  public void setApplicationId(long applicationId) {
    this.applicationId = applicationId;
  }


  public Boolean getPreventStopRequests() {
    return preventStopRequests;
  }


  public void setPreventStopRequests(Boolean preventStopRequests) {
    this.preventStopRequests = preventStopRequests;
  }


  public static void startScript(String scriptName) {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.setScript(scriptName);
  }


  public static void endScript() {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.setScript(null);
  }


  public String getScript() {
    return script;
  }


  public void setScript(String script) {
    this.script = script;
  }


  public static void startFigure(FigureId figureId, FigureParam param) {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    // A null figure id or param becomes the text "null" through the concatenation, so the Figure
    // section shows whenever startFigure has run.
    info.setFigureId(figureId + "");
    info.setFigureParam(param + "");
  }


  public static void endFigure() {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.setFigureId(null);
    info.setFigureParam(null);
  }


  public String getFigureId() {
    return figureId;
  }


  public void setFigureId(String figureId) {
    this.figureId = figureId;
  }


  public String getFigureParam() {
    return figureParam;
  }


  public void setFigureParam(String figureParam) {
    this.figureParam = figureParam;
  }


  /**
   * Keyed by Thread.getId. Only reset removes entries, so every thread that has used this class
   * keeps its record until then.
   */
  private static Map<Long, ThreadInfo> threadInfos = new HashMap<Long, ThreadInfo>();


  public static void startDbOperation(String string) {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    // Written directly, since there is no setter for dbOperation.
    info.dbOperation = string;
  }


  public static void endDbOperation() {

    ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());

    info.dbOperation = null;
  }
}
