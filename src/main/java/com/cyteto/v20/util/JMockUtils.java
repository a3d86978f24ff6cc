/*
 * Provides factory methods for jMock stubs and one constraint, for use in tests. Each factory only
 * constructs a nested class. jMock then calls that object's invoke with the mocked call's
 * Invocation, whose parameterValues list holds the call's arguments in order. The stubs answer
 * from those arguments: they return, convert, record or print them, or sleep, return a new
 * DateTime or print a stack trace. The ToStringContains constraint matches an argument by its
 * string form.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.DocumentLink;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import org.jmock.core.Constraint;
import org.jmock.core.Invocation;
import org.jmock.core.Stub;

public class JMockUtils {
	
	public static Stub returnParameter( final int parameterIndex ) {
		return new ReturnParameter( parameterIndex );
	}
	
	
	public static class ReturnParameter implements Stub {
		
		private int index;
		
		
		public ReturnParameter( int index ) {
			this.index = index;
		}


		public StringBuffer describeTo( StringBuffer str ) {
			return str.append( "return n-th input parameter as output" );
		}

		public Object invoke( Invocation arg ) throws Throwable {
			// The index is zero-based into the argument list, so returnParameter(1) on a call
			// foo("a", "b") returns "b".
			return arg.parameterValues.get( index );
		}

	}
	
	
	
	public static Stub documentLinkToDocument() {
		return new DocumentLinkToDocumentStub();
	}
	
	
	public static class DocumentLinkToDocumentStub implements Stub {

		public Object invoke( Invocation invocation ) throws Throwable {
			// Only the first argument is used, and it must be a DocumentLink or the cast throws
			// ClassCastException.
			DocumentLink link = (DocumentLink)invocation.parameterValues.get( 0 );
			return link.getDocument();
		}

		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "converts DocumentLink to Document" );
		}

	}
	
	
	
	public static Stub storeParameters( List list ) {
		return new StoreParametersStub( list );
	}
	
	
	public static class StoreParametersStub implements Stub {
		
		/**
		 * The caller supplies this list and keeps it. Every invocation appends to it, so the
		 * caller can read the recorded arguments afterwards.
		 */
		private List list;
		

		public StoreParametersStub( List list ) {
			this.list = list;
		}


		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "store parameters in a list" );
		}

		public Object invoke( Invocation invocation ) throws Throwable {
			// Arguments accumulate across calls in call order, so calls (1, 2) and then (3) leave
			// [1, 2, 3] in the list. The stub returns null, so it fits void methods.
			list.addAll( invocation.parameterValues );
			return null;
		}

	}
	
	
	public static class SleepStub implements Stub {
		
		private long time;
		
		
		public SleepStub( long time ) {
			this.time = time;
		}


		public Object invoke( Invocation invocation ) throws Throwable {
			// This blocks the mocked call's thread for the given number of milliseconds. An
			// InterruptedException reaches the caller through the throws clause.
			Thread.sleep( time );
			return null;
		}

		public StringBuffer describeTo( StringBuffer buffer ) {
			buffer.append( "sleep" );
			return null;
		}

	}
	
	
	public static Stub sleep( long time ) {
		return new SleepStub( time );
	}
	
	
	public static Stub now() {
		return new NowStub();
	}
	
	
	public static Stub print( PrintWriter writer ) {
		return new PrintStub( writer );
	}
	
	
	public static Stub print( PrintStream stream ) {
		return new PrintStub( stream );
	}
	
	
	public static class PrintStub implements Stub {

		/**
		 * Each constructor sets only one of these two fields, and invoke uses the writer whenever
		 * it is non-null.
		 */
		private PrintWriter writer;
		private PrintStream stream;


		public PrintStub( PrintWriter writer ) {
			this.writer = writer;
		}

		
		public PrintStub( PrintStream stream ) {
			this.stream = stream;
		}

		
		public Object invoke( Invocation invocation ) throws Throwable {
			// All arguments are joined into one line with a single space as the separator.
			String text = CollectionUtils.toString( invocation.parameterValues, " " );
			if ( writer != null ) {
				writer.println( text );
			} else {
				stream.println( text );
			}
			return null;
		}

		
		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "print parameter" );
		}

	}
	
	
	public static class NowStub implements Stub {

		public Object invoke( Invocation invocation ) throws Throwable {
			// A new DateTime object is built on every invocation, so repeated calls do not share
			// one instance.
			return new DateTime();
		}

		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "current time" );
		}

	}
	
	
	public static Stub printStackTrace() {
		return new PrintStackTraceStub();
	}
	
	
	public static class PrintStackTraceStub implements Stub {

		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "print parameters" );
		}

		public Object invoke( Invocation invocation ) throws Throwable {
			( (Throwable)invocation.parameterValues.get( 0 ) ).printStackTrace();
			return null;
		}

	}
	
	public static Constraint toStringContains( String part ) {
		return new ToStringContains( part );
	}
	

	public static class ToStringContains implements Constraint {
		
		private String part;


		public ToStringContains( String part ) {
			this.part = part;
		}


		public boolean eval( Object object ) {
			// Concatenating with "" turns a null argument into the text "null" instead of
			// throwing.
			return ( ""+object ).indexOf( part ) != -1;
		}

		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "test if result of toString() contains string" );
		}

	}
	
	
	public static AddStrings addStrings( String prefix, String suffix ) {
		return new AddStrings( prefix, suffix );
	}
	
	
	private static class AddStrings implements Stub {
		
		private String prefix;
		private String suffix;
		
		
		public AddStrings( String prefix, String suffix ) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		public Object invoke( Invocation invocation ) throws Throwable {
			// The first argument is wrapped in the two strings, so addStrings("<", ">") turns an
			// argument of 5 into "<5>".
			return prefix+invocation.parameterValues.get( 0 )+suffix;
		}

		public StringBuffer describeTo( StringBuffer buffer ) {
			return buffer.append( "append strings to call parameter" );
		}
		
	}
	
}
