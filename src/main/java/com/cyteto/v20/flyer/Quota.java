/*
 * Pairs a file count with a space amount in megabytes of 1048576 bytes. It serves as a limit, as a
 * running total increased by add(), and as the difference produced by diff(). setBytes() and
 * getBytes() convert in each direction: setBytes(1572864) stores 1.5, and getBytes() truncates 1.5
 * back to 1572864.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileRevision;

/**
* Defines max file quotas.
*/
public class Quota {
	
	
	private int files;
	private double space;
	
	
	public Quota() {
		set( files, space );
	}
	
	
	public Quota( int files, double space ) {
		
		set( files, space );
		
	}

	
	public void set( int files, double space ) {

		setFiles( files );
		setSpace( space );
		
	}

	
	public void setFiles( int f ) {
		files = f;
	}
	
	
	public void setSpace( double s ) {
		space = s;
	}
	
	
	/**
	 * Returns 1 when either files or space is larger. Returns -1 only when files is smaller and
	 * space is not larger. Otherwise it returns 0. For example, (3 files, 1.0) against (5 files,
	 * 0.5) gives 1.
	 */
	public int compare( Quota q ) {

		int o = 0;
		
		if ( files > q.files ) {
			return 1;
		}
		else if ( files < q.files ) {
			o = -1;
		}
		
		if ( space > q.space ) {
			return 1;
		}
		
		return o;
		
	}
	
	
	public void add( FileRevision fr ) {
		
		files ++;
		space += fr.getFileSize() / 1048576.0;
		
	}
	
	
	public void add( Quota q ) {
		files += q.files;
		space += q.space;
	}
	
	
	/**
	 * Subtracts this quota from the argument: this = (10 files, 5.0) and q = (12 files, 8.0) give
	 * (2 files, 3.0).
	 */
	public Quota diff( Quota q ) {
		
		return new Quota( q.files - files, q.space - space );
		
	}
	

	public int getFiles() {
		return files;
	}
	
	
	public double getSpace() {
		return space;
	}
	

	public long getBytes() {
		return (long) (space * 1048576.0);
	}
	

	public boolean isNull() {
		return files == 0 && space == 0.0;
	}

	
	public String debug() {
		return "max files: " + files + ", max space: " + Value.round( space, 3 ) + " MB";
	}

	// debug
	@Override
	public String toString() {
		return debug();
	}


	public void setBytes( long b ) {

		setSpace( b / 1048576.0 );
		
	}
} // Quota
