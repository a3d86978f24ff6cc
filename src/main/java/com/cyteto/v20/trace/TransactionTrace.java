/*
 * Holds the timing and counter figures of one traced transaction and converts them to and from one
 * space-separated line starting with TRANSACTION. format writes the fields in a fixed order and
 * parse reads them back in that same order, so the two must change together.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

/**
 * Trace data for a Transaction.
 *
 */
public class TransactionTrace extends Trace {

	public long id;
	/**
	 * Set only by parse. format writes sessionTrace's id instead, or 0 when sessionTrace is null.
	 */
	public long sessionId;

	public SessionTrace sessionTrace;

	public long start;
	public long duration;

	public long computationTime;
	public int computationCount;

	public long datastoreTime;
	public int datastoreCount;

	public long sqlTime;
	public int sqlCount;

	public String action;
	public String detailInfo;

	public ComputationTrace currentComputation;
	public boolean isFinal = false;


	public void setAction( String action ) {
		this.action = action;
	}

	public void setDetailInfo( String detailInfo ) {
		this.detailInfo = detailInfo;
	}

	public String toString() {
		return format();
	}

	/**
	 * Parse TransactionTrace from tracefile.
	 */
	public Trace parse( String line ) {

		ParseHelper p = new ParseHelper( line );

		// Returns null for any line whose first token is not TRANSACTION, which lets callers move
		// on to the next record kind.
		if ( ! J.equal( "TRANSACTION", p.getString( " " ) ) ) return null;

		// A new object is returned, so the instance used for parsing keeps no state from the line.
		TransactionTrace trace = new TransactionTrace();

		trace.id = Value.toLong( p.getString( " " ) );
		trace.sessionId = Value.toLong( p.getString( " " ) );
		trace.start = Value.toLong( p.getString( " " ) );
		trace.duration = Value.toLong( p.getString( " " ) );
		trace.computationTime = Value.toLong( p.getString( " " ) );
		trace.computationCount = Value.toInt( p.getString( " " ) );
		trace.datastoreTime = Value.toLong( p.getString( " " ) );
		trace.datastoreCount = Value.toInt( p.getString( " " ) );
		trace.sqlTime = Value.toLong( p.getString( " " ) );
		trace.sqlCount = Value.toInt( p.getString( " " ) );
		trace.action = p.getString( " " );
		// The last field is read without a separator, unlike action, which ends at the next space.
		trace.detailInfo = p.getString();

		return trace;
	}

	public String format() {

		return "TRANSACTION"
			+ " " + id
			+ " " + ( sessionTrace == null ? "0" : sessionTrace.id )
			+ " " + start
			+ " " + duration
			+ " " + computationTime
			+ " " + computationCount
			+ " " + datastoreTime
			+ " " + datastoreCount
			+ " " + sqlTime
			+ " " + sqlCount
			+ string( " ", action )
			+ string( " ", detailInfo );
	}

} // TransactionTrace
