/*
 * Maps format names to output formats and runs the APT converter on one file. getFormatFromString
 * turns the task's text into a Format, getExtenstion gives the matching file extension, and
 * aptconvert builds the command-line style argument list for Driver.main.
 */
package com.cyteto.v20.util.apt;

import fr.pixware.apt.convert.Driver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AptUtils {

	public enum Format {
		HTML, PS, PDF, SGML, XML, RTF, TEX;
	};

	public static void aptconvert(File infile, File outfile, Format format,
			boolean toc, boolean index) throws IOException {

		String extension = "." + getExtenstion(format);

		// The extension is added only when it is missing: out/guide with PDF becomes
		// out/guide.pdf, while out/guide.pdf stays as it is.
		if (!outfile.getName().endsWith(extension)) {
			outfile = new File(outfile.getParentFile(), outfile.getName() + extension);
		}
		
		List<String> args = new ArrayList<String>();
		if (toc) {
			args.add("-toc");
		}
		if (index) {
			args.add("-index");
		}
		
		// These four arguments are added for every format, not only HTML.
		args.add("-pi");
		args.add("html");
		args.add("showTitle");
		args.add("yes");
				
		// The driver takes the output path before the input path, both absolute.
		args.add(outfile.getAbsolutePath());
		args.add(infile.getAbsolutePath());
		
        Driver.main(args.toArray(new String[args.size()]));
	}
	
	public static String getExtenstion(Format format) {
		switch (format) {
		case PS: return "ps";
		case PDF: return "pdf";
		// SGML uses the extension "sgml".
		case SGML: return "sgml";
		case XML: return "xml";
		case RTF: return "rtf";
		case TEX: return "tex";
		// HTML and any value not listed above map to html.
		default: return "html";
		}
	}
	
	public static Format getFormatFromString(String format) {
		// Matching is by suffix, in this order, so eps gives PS; null, empty and unknown values
		// give HTML.
		format = format == null ? "" : format.trim().toLowerCase();
		if (format.endsWith("ps")) {
			return Format.PS;
		}
		if (format.endsWith("pdf")) {
			return Format.PDF;
		}
		if (format.endsWith("rtf")) {
			return Format.RTF;
		}
		if (format.endsWith("sgml")) {
			return Format.SGML;
		}
		if (format.endsWith("sgm")) {
			return Format.SGML;
		}
		if (format.endsWith("xml")) {
			return Format.XML;
		}
		if (format.endsWith("tex")) {
			return Format.TEX;
		}
		return Format.HTML;
	}
}
