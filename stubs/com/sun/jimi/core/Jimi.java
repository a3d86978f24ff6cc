// Stand-in for the Jimi image library's com.sun.jimi.core.Jimi, which no registry serves; writing is done by javax.imageio.
package com.sun.jimi.core;

/**
 * Creates image writers.
 */
public class Jimi {

	/**
	 * @param mimeType a type javax.imageio can write, e.g. "image/jpeg"
	 */
	public static JimiWriter createTypedJimiWriter( String mimeType ) throws JimiException {
		return new JimiWriter( mimeType );
	}

}
