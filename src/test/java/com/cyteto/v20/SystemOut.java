package com.cyteto.v20;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a program's main and returns what it printed to System.out.
 */
public class SystemOut {

	public interface Main {
		void run() throws Exception;
	}

	public static String of( Main main ) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buffer, true, "UTF-8" ) );
		try {
			main.run();
		} finally {
			System.setOut( out );
		}
		return buffer.toString( "UTF-8" );
	}

}
