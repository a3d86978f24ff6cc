/*
 * Builds diagnostic dumps of the JVM's threads, and offers helpers to stop transactions
 * cooperatively and to run tasks with a timeout. Each thread is classed by searching its stack
 * trace text, first for the servlet class names in foregroundClasses and then for the com.cyteto.
 * prefix. fullDump groups the live stacks by that class, marks threads the ThreadMXBean reports as
 * deadlocked, adds each thread's ThreadInfo, and ends with per-user transaction totals; dumpstack
 * wraps this with server and OS information, as plain text or HTML. Stop handling works through
 * the current thread's ThreadInfo: sendStopResuest marks an application's threads, and
 * checkForStopRequest throws on such a mark unless preventStopRequests is in effect.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.ajax.AjaxServlet;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.cgi.Servlet;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.ThreadType;
import com.cyteto.v20.util.thread.TransactionRequest;
import com.cyteto.v20.util.thread.TransactionStoppedException;
import com.cyteto.v20.util.thread.UserTransactionInfo;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadUtils {

	private static Logger logger = Logger.getLogger( "bsm" );

	public static void niceTrace( Throwable ex ) {

		logger.fatal( getNiceTrace( ex ) );

	}

	public static void niceTrace() {

		logger.fatal( getNiceTrace() );
	}

	/**
	 * The result includes the frames of this method and its caller, and starts with the
	 * "java.lang.Exception: Stack trace" line.
	 */
	public static String getNiceTrace() {

		ByteArrayOutputStream orig = new ByteArrayOutputStream();

		// The current stack is printed into a buffer in the same form Thread.dumpStack() uses,
		// without redirecting System.err.
		new Exception( "Stack trace" ).printStackTrace( new PrintStream( orig ) );

		return format( orig.toString(), "\n" );
	}

	public static String getNiceTrace( Throwable ex ) {

		ByteArrayOutputStream orig = new ByteArrayOutputStream();

		ex.printStackTrace( new PrintStream( orig ) );

		return format( orig.toString(), "\n" );
	}

	public static String getNiceTrace( Throwable ex, String lineBreakToken ) {
		ByteArrayOutputStream orig = new ByteArrayOutputStream();
		ex.printStackTrace( new PrintStream( orig ) );
		return format( orig.toString(), lineBreakToken );
	}

	/**
	 * StringTokenizer drops empty lines. Example with token "<br>" and text "A\n\tat B\n": the
	 * result is "<br>" + dashes + "<br>A<br><br>\tat B<br>" + dashes + "<br>". Empty text yields
	 * only the closing dashes line.
	 */
	private static String format( String text, String lineBreakToken ) {
		StringBuffer result = new StringBuffer();

		StringTokenizer lines = new StringTokenizer( text, "\n" );

		while ( lines.hasMoreTokens() ) {
			// Only the first line gets the dashed header and an extra blank line, because result
			// is no longer empty afterwards.
			if ( result.length() == 0 ) {
				result.append( lineBreakToken + "--------------------------------------------------------------------------------"
						+ lineBreakToken );
				result.append( lines.nextToken() + lineBreakToken );
				result.append( lineBreakToken );
				continue;
			}
			String line = lines.nextToken();
			result.append( line );
			result.append( lineBreakToken );
		}

		result
				.append( "--------------------------------------------------------------------------------" + lineBreakToken );

		return result.toString();
	}

	/**
	 * Climbs parent links from the parent of the current thread's group until it reaches the group
	 * whose parent is null.
	 */
	public ThreadGroup getTopThreadGroup() {

		ThreadGroup parent = Thread.currentThread().getThreadGroup().getParent();

		while ( parent.getParent() != null ) {
			parent = parent.getParent();
		}

		return parent;
	}

	public static void fullDump( boolean showUserNames ) {
		fullDump( System.out, false, showUserNames );
	}

	public static void fullDump( boolean foregroundOnly, boolean showUserNames ) {
		fullDump( System.out, foregroundOnly, showUserNames );
	}

	/**
	 * The OutputStream overloads wrap the stream in an OutputStreamWriter using the platform
	 * default charset, and never produce HTML.
	 */
	public static void fullDump( OutputStream out, boolean showUserNames ) {
		fullDump( new OutputStreamWriter( out ), false, false, showUserNames );
	}

	public static void fullDump( OutputStream out, boolean foregroundOnly, boolean showUserNames ) {
		fullDump( new OutputStreamWriter( out ), foregroundOnly, false, showUserNames );
	}

	public static void fullDump( Writer writer, boolean showUserNames ) {
		fullDump( writer, false, false, showUserNames );
	}

	/**
	 * Output order is: deadlock count, Foreground, Background, Other, then user transactions.
	 * Classification calls getThreadType, which takes a fresh stack, so a thread's class can
	 * reflect a slightly later moment than the printed snapshot.
	 */
	public static void fullDump( Writer writer, boolean foregroundOnly, boolean html, boolean showUserNames ) {

		// An existing PrintWriter is reused rather than wrapped again, so the final flush reaches
		// the caller's writer directly.
		PrintWriter out = ( writer instanceof PrintWriter ) ? ( PrintWriter ) writer : new PrintWriter( writer );

		Set<Long> deadlocks = getDeadlocks();

		out.println( deadlocks.size() + " deadlocked threads" );

		out.println( "\n" );

		List<Thread> allThreads = new ArrayList<Thread>();

		List<Map.Entry<Thread, StackTraceElement[]>> foreground = new ArrayList<Map.Entry<Thread, StackTraceElement[]>>();
		List<Map.Entry<Thread, StackTraceElement[]>> background = new ArrayList<Map.Entry<Thread, StackTraceElement[]>>();
		List<Map.Entry<Thread, StackTraceElement[]>> other = new ArrayList<Map.Entry<Thread, StackTraceElement[]>>();

		Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();

		for ( Map.Entry<Thread, StackTraceElement[]> entry : all.entrySet() ) {
			Thread thread = entry.getKey();
			ThreadType threadType = getThreadType( thread );
			if ( threadType == ThreadType.Foreground ) {
				foreground.add( entry );
			} else if ( threadType == ThreadType.Background ) {
				background.add( entry );
			} else {
				other.add( entry );
			}

			// allThreads collects every thread whatever foregroundOnly says, so the user
			// transaction totals always cover all threads.
			allThreads.add( thread );
		}

		dump( "Foreground", out, foreground, deadlocks, html, showUserNames );
		if ( !foregroundOnly ) {
			dump( "Background", out, background, deadlocks, html, showUserNames );
			dump( "Other", out, other, deadlocks, html, showUserNames );
		}

		dumpUserTransactions( out, allThreads, html, showUserNames );

		// the wrapping writers buffer, so push everything out
		out.flush();
	}

	/**
	 * For each user from UserTransactionInfo.getDumpByTime, this finds the live threads whose
	 * ThreadInfo has the same client id and user id. Stored totals are combined with in-flight
	 * work: e.g. stored 10 transactions / 5000 ms plus one thread whose transaction started 200 ms
	 * ago prints 11 and 5200 ms.
	 */
	private static void dumpUserTransactions( PrintWriter out, List<Thread> allThreads, boolean html, boolean showUserNames ) {

		if ( html ) {
			out.println( "<hr>" );
			// This anchor is the target of the [users] link that dumpstack writes at the top of
			// the HTML page.
			out.println( "<a name=\"users\">" );
			out.println( "<a href=\"#top\">[top]</a>" );
			out.println( "" );
		} else {
			out
					.println( "......................................................................." );
		}
		out.println( "User transactions" );

		long now = System.currentTimeMillis();

		for ( UserTransactionInfo info : UserTransactionInfo.getDumpByTime() ) {
			UserId userId = info.getUserId();

			String userName = info.getUserName();

			int transactionCount = 0;
			long transactionTime = 0;
			StringList runningThreads = new StringList( ", " );
			for ( Thread t : allThreads ) {
				ThreadInfo threadInfo = ThreadInfo.getThreadInfo( t.getId() );
				if ( threadInfo != null && J.equal( threadInfo.getClientId(), info.getUserId().getClientId() ) && threadInfo.getUserId() == info.getUserId().getId() ) {
					runningThreads.add( "Thread:" + t.getId() );
					// A timestamp of -1 means no transaction is running, so such a thread is
					// listed under running threads but adds nothing to the count or time.
					if ( threadInfo.getTransactionTimestamp() != -1 ) {
						transactionCount++;
						transactionTime += ( now - threadInfo.getTransactionTimestamp() );
					}
				}
			}

			out.println( "" );
			// The user name is printed only when showUserNames is set, and is HTML-escaped only in
			// HTML mode.
			if ( showUserNames ) {
				out.println( "User Name / Id / Client : " + ( html ? HtmlUtils.escapeHtml( userName ) : userName ) + " / " + userId.getId() + " / " + userId.getClientId() );
			} else {
				out.println( "User Id / Client : " + userId.getId() + " / " + userId.getClientId() );
			}
			out.println( "  Transaction count     : " + ( info.getTotalTransactionCount() + transactionCount ) );
			out.println( "  Transaction time      : " + ( info.getTotalTransactionTime() + transactionTime ) + " ms" );
			out.println( "  Running threads       : " + runningThreads );

		}

	}

	/**
	 * A single "now" is shared by all threads in a section, so the elapsed times inside each
	 * ThreadInfo text are measured against the same instant.
	 */
	private static void dump( String name, PrintWriter out, List<Map.Entry<Thread, StackTraceElement[]>> threads, Set<Long> deadlocks,
			boolean html, boolean showUserNames ) {

		out.println( "" );
		out.println( "......................................................................." );
		out.println( name );
		long now = System.currentTimeMillis();

		for ( Map.Entry<Thread, StackTraceElement[]> entry : threads ) {
			Thread thread = entry.getKey();
			StackTraceElement[] lines = entry.getValue();

			out.println( "" );
			dump( thread, lines, out, deadlocks, now, html, showUserNames );
		}

	}

	/**
	 * Prints a header block (id, state, deadlock marker, ThreadInfo text), then the thread name
	 * and its frames in the "\tat" form that printStackTrace uses.
	 */
	private static void dump( Thread thread, StackTraceElement[] lines, PrintWriter out, Set<Long> deadlocks, long now, boolean html, boolean showUserNames ) {
		long id = thread.getId();
		out.println( "================================================================" );
		out.println( "Thread Id : " + id );
		out.println( "    State : " + thread.getState() );
		if ( deadlocks.contains( thread.getId() ) ) {
			out.println( "*** [IN DEADLOCK] ***" );
		}
		out.println( "________________________________________________________________" );

		ThreadInfo info = ThreadInfo.getThreadInfo( id );
		if ( info != null ) {
			String text = info.toString( "\n", now, showUserNames );
			out.println( html ? HtmlUtils.escapeHtml( text ) : text );
		}

		out.println( "________________________________________________________________" );

		out.println();
		out.println( thread.getName() );
		for ( StackTraceElement line : lines ) {
			out.println( "\tat " + line );
		}
	}

	public static boolean isForegroundThread( Thread thread ) {
		return getThreadType( thread ) == ThreadType.Foreground;
	}

	/**
	 * Holds the canonical names whose presence anywhere in a stack makes the thread Foreground.
	 * Each class is added in its own try block, so a Throwable while resolving one class only
	 * leaves that name out.
	 */
	public static List<String> foregroundClasses = new ArrayList<String>();

	static {
		try {
			foregroundClasses.add( Servlet.class.getCanonicalName() );
		} catch ( Throwable e ) {

		}

		try {
			foregroundClasses.add( AjaxServlet.class.getCanonicalName() );
		} catch ( Throwable e ) {

		}

		try {
			foregroundClasses.add( FileServlet.class.getCanonicalName() );
		} catch ( Throwable e ) {

		}

		try {
			foregroundClasses.add( Gui5Servlet.class.getCanonicalName() );
		} catch ( Throwable e ) {

		}
	}

	/**
	 * In HTML mode this emits a full page with [users]/[bottom] links and a form whose Start
	 * button calls createDumpstacks from bsm-resources/dumpstack.js. Otherwise it separates
	 * sections with dashed lines.
	 */
	public static void dumpstack( PrintWriter out, boolean html, boolean foregroundOnly, boolean showUserNames ) {

		DateTime today = new DateTime();

		if ( html ) {
			out.println( "<html><head>" );
			out.println( "<title>" + today.getTimeString() + " dumpstack</title>" );
			out.println( "<meta http-equiv=\"expires\" content=\"0\">" );
			out.println( "<meta http-equiv=\"Pragma\" content=\"no-cache\"> " );
			out.println( "<script src=\"bsm-resources/dumpstack.js\" ></script>" );
			out.println( "</head><body>" );

			out.println( "<a name=\"top\" >" );
			out.println( "<a href=\"#users\">[users]</a>" );
			out.println( "<a href=\"#bottom\">[bottom]</a>" );
			out.println( " &nbsp; &nbsp; &nbsp; &nbsp; " );
			out.println( "Create multiple dumpstacks - Number:<input id=\"number\" value=\"5\" size=\"3\"/>" );
			out.println( "Wait between:<input id=\"wait\" value=\"1000\" size=\"4\" /> ms" );
			out.println( "<button onclick=\"createDumpstacks()\" >Start</button>" );
			out.println( "<hr>" );
		}

		out.println( html ? "<pre>" : "\n" );

		out.println( today );

		out.println( "PID " + com.cyteto.v20.util.os.OsUtils.getProcessId() );

		out.println( BsmVersion.getName() );

		out.println( html ? "</pre>" : "" );

		out.println( html ? "<hr>" : "-----------------------------------" );

		out.println( html ? "<pre>" : "\n" );

		out.println( Server.getMemoryInfo() );
		out.println( Server.getDiskInfo() );

		Server.getCacheInfo( out );

		out.println( html ? "<hr>" : "-----------------------------------" );

		out.println( html ? "<pre>" : "\n" );

		for ( String line : com.cyteto.v20.util.os.OsUtils.getOSInfo() ) {
			out.println( line );
		}

		out.println( html ? "</pre>" : "" );

		out.println( html ? "<hr>" : "-----------------------------------" );

		out.println( html ? "<pre>" : "\n" );

		// The PrintWriter is passed straight in, so fullDump reuses it instead of wrapping it
		// again.
		fullDump( out, foregroundOnly, html, showUserNames );

		out.println( html ? "</pre>" : "" );

		if ( html ) {
			out.println( "<hr>" );
			out.println( "<a name=\"bottom\">" );
			out.println( "<a href=\"#top\">[top]</a>" );
			out.println( "</body></html>" );
		}

		// This closes the writer the caller supplied, so nothing can be written to it afterwards.
		out.close();

	}

	/**
	 * The TreeMap keyed by thread id returns threads in ascending id order, and a thread reached
	 * more than once is kept only once.
	 */
	public static List<Thread> getAllThreads() {

		SortedMap<Long, Thread> sorted = new TreeMap<Long, Thread>();

		addThreads( new ThreadUtils().getTopThreadGroup(), sorted );

		return new ArrayList<Thread>( sorted.values() );
	}

	private static void addThreads( ThreadGroup group, SortedMap<Long, Thread> threads ) {

		// Both enumerate calls also recurse into subgroups, and recursion here visits them again;
		// the id-keyed map collapses the duplicates. enumerate ignores entries that don't fit, so
		// the extra ten slots absorb threads started between the count and the copy.
		Thread[] list = new Thread[ group.activeCount() + 10 ];
		group.enumerate( list );

		for ( int i = 0; i < list.length; i++ ) {
			if ( list[ i ] != null ) {
				threads.put( list[ i ].getId(), list[ i ] );
			}
		}

		ThreadGroup[] groupList = new ThreadGroup[ group.activeGroupCount() + 10 ];
		group.enumerate( groupList );

		for ( int i = 0; i < groupList.length; i++ ) {
			if ( groupList[ i ] != null ) {
				addThreads( groupList[ i ], threads );
			}
		}

	}

	public static String getStackTrace( Thread thread ) {
		return getStackTrace( thread, "\n" );
	}

	/**
	 * Each frame's toString is joined with the separator, with no "at" prefix and no thread name.
	 */
	public static String getStackTrace( Thread thread, String separator ) {
		StringList result = new StringList( separator );

		StackTraceElement[] lines = thread.getStackTrace();

		for ( StackTraceElement line : lines ) {
			result.add( "" + line );
		}

		return result.toString();
	}

	public static List<Thread> getAllForegroundThreads() {

		List<Thread> result = new ArrayList<Thread>();

		for ( Thread thread : getAllThreads() ) {
			if ( isForegroundThread( thread ) ) {
				result.add( thread );
			}
		}

		return result;
	}

	/**
	 * The foreground check comes first, because a request thread also has com.cyteto frames
	 * and would otherwise be classed as background.
	 */
	public static ThreadType getThreadType( Thread thread ) {

		// Matching is a plain substring search on the whole trace text, so a listed name also
		// matches frames of classes whose names begin with it. A thread with no frames falls
		// through to Other.
		String trace = getStackTrace( thread );

		for ( String className : foregroundClasses ) {
			if ( trace.indexOf( className ) != -1 ) {
				return ThreadType.Foreground;
			}
		}

		if ( trace.indexOf( "com.cyteto." ) != -1 ) {
			return ThreadType.Background;
		}

		return ThreadType.Other;
	}

	/**
	 * Passing an empty deadlock set means no deadlock marker is printed. PrintWriter over a
	 * StringWriter writes straight through, so the text is complete without a flush.
	 */
	public static String dumpCurrentThread( boolean showUserNames ) {
		Thread t = Thread.currentThread();
		StackTraceElement[] lines = t.getStackTrace();

		StringWriter sout = new StringWriter();

		long now = System.currentTimeMillis();

		dump( t, lines, new PrintWriter( sout ), new HashSet<Long>(), now, false, showUserNames );

		return sout.toString();
	}

	/**
	 * Takes a fresh snapshot of all threads and scans it; returns null when no live thread has
	 * that id.
	 */
	public static Thread getThreadById( long id ) {

		for ( Thread t : getAllThreads() ) {
			if ( t.getId() == id ) {
				return t;
			}
		}

		return null;
	}

	/**
	 * findDeadlockedThreads returns null when there is no deadlock, which becomes an empty set. It
	 * covers threads blocked on monitors and on ownable synchronizers.
	 */
	public static Set<Long> getDeadlocks() {
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

		long[] deadlocksIds = mxBean.findDeadlockedThreads();

		Set<Long> result = new HashSet<Long>();

		if ( deadlocksIds != null ) {
			for ( long id : deadlocksIds ) {
				result.add( id );
			}
		}

		return result;
	}

	/**
	 * Long-running work calls this at points where abandoning the transaction is acceptable; it
	 * throws only if hasStopRequest is true.
	 */
	public static void checkForStopRequest() throws TransactionStoppedException {
		if ( hasStopRequest() ) {
			throw new TransactionStoppedException();
		}
	}

	public static boolean hasStopRequest() {
		ThreadInfo info = ThreadInfo.getThreadInfo( Thread.currentThread().getId() );

		// The flag has three states: true suppresses stop requests, while null or false lets a
		// pending Stop through.
		Boolean prevent = info.getPreventStopRequests();
		if ( prevent != null && prevent ) {
			// all stop requests should be prevented
			return false;
		}

		TransactionRequest request = info.getTransactionRequest();

		if ( request != null ) {
			if ( request.isStopRequest() ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * These calls do not nest: one allowStopRequests after two preventStopRequests calls
	 * re-enables stopping.
	 */
	public static void preventStopRequests() {
		ThreadInfo info = ThreadInfo.getThreadInfo( Thread.currentThread().getId() );

		info.setPreventStopRequests( true );
	}

	public static void allowStopRequests() {
		ThreadInfo info = ThreadInfo.getThreadInfo( Thread.currentThread().getId() );

		// Setting null rather than false resets the flag to its unset state, which hasStopRequest
		// treats like false.
		info.setPreventStopRequests( null );
	}

	/**
	 * This only sets a mark on each ThreadInfo registered for the application id; the threads stop
	 * only when they next call checkForStopRequest or hasStopRequest.
	 */
	public static void sendStopResuest( Application application ) {
		long applicationId = application.getId();

		List<ThreadInfo> threadInfos = ThreadInfo.getThreadsForApplication( applicationId );

		for ( ThreadInfo threadInfo : threadInfos ) {
			threadInfo.setTransactionRequest( TransactionRequest.Stop );
		}
	}

	/**
	 * Run a task in another thread with timeout.
	 */
	public static <T> T waitForTask( long timeoutMillis, Callable<T> task ) {

		// Each call creates its own single-thread executor. The result is null on interrupt, on a
		// task exception (which is logged) or on timeout, so a task that returns null cannot be
		// told apart from a failure. Example: with a 500 ms timeout and a 2 s task, the call
		// returns null after about 500 ms.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		Future<T> future = executor.submit( task );

		try {
			return future.get( timeoutMillis, TimeUnit.MILLISECONDS );
		} catch ( InterruptedException e ) {
			// Restoring the interrupt flag lets callers further up still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
			return null;
		} catch ( ExecutionException ex ) {
			BsmLogger.log( ex );
			return null;
		} catch ( java.util.concurrent.TimeoutException e ) {
			// cancel(true) interrupts the worker thread. A task that ignores interrupts keeps
			// running, because shutdown lets submitted work finish and only refuses new tasks.
			future.cancel( true );
			return null;
		} finally {
			executor.shutdown();
		}

	}

}
