/*
 * Packs preformatted record strings into blocks of equal size, each ending in a marker.
 * countBlocks reuses the same packing through a Writer that only counts characters.
 */
package com.cyteto.v20.datastore.text.fixed;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class FixedFileUtils {

	public static void writeBlockwise (Writer writer, List records, 
	                                    int blockSize, String filler, String blockEnd)
					throws IOException {
		StringBuffer block = new StringBuffer();
		Iterator i = records.iterator();
		while (i.hasNext()) {
			String record = (String) i.next();
			// A record never spans two blocks: if it does not fit into the space left before
			// blockEnd, the current block is padded and written first. An empty block always takes
			// the record, so an oversized record forms its own longer block.
			if (block.length() > 0 && blockSize - blockEnd.length() - block.length() < record.length()) {
				while (block.length() < blockSize - blockEnd.length()) {
					block.append (filler);
				}
				block.append (blockEnd);
				writer.write (block.toString());
				block = new StringBuffer();
			}
			block.append (record);
		}
		while (block.length() < blockSize - blockEnd.length()) block.append (filler); 
		block.append (blockEnd);
		writer.write (block.toString());
	}
	
	

	public static int countBlocks (List records, int blockSize, String filler, String blockEnd) 
				throws IOException {
		CharCounter writer = new CharCounter();
		writeBlockwise (writer, records, blockSize, filler, blockEnd);
		// Integer division; the count is exact when each block comes to exactly blockSize.
		return writer.getCharCount() / blockSize;
	}
	

	
	static class CharCounter extends Writer {

		private int chars = 0;
		
		
		
		public void write (char[] cbuf, int off, int len) throws IOException {
			chars += len;
		}


		
		public void flush() throws IOException {
		}


		
		public void close() throws IOException {
		}
		
		
		
		public int getCharCount() {
			return chars;
		}
		
	}
}
