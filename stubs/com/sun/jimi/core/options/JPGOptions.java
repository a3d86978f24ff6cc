// Stand-in for the Jimi image library's com.sun.jimi.core.options.JPGOptions, which no registry serves.
package com.sun.jimi.core.options;

/**
 * Options of a JPEG image writer.
 */
public class JPGOptions {

	private int quality = 75;

	/**
	 * @param quality 0 (smallest) to 100 (best)
	 */
	public void setQuality( int quality ) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}

}
