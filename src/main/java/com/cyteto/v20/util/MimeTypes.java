/*
 * Maps file extensions to MIME types and back, using three public static maps that the static
 * block fills through set() when the class is initialized. getMimeType reads the extension map by
 * matching a filename suffix. getMainExtensionForMimeType and getExtensionsForMimeType read the
 * two reverse maps and fall back to fixed defaults when nothing is registered. extractMimeType
 * picks the media type out of a Content-Type style value, preferring any part that is a registered
 * type. Nothing in the class writes the maps after initialization.
 */
package com.cyteto.v20.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MimeTypes {
	
	/**
	 * Extension to MIME type. set() overwrites on each call, so when the table registers an
	 * extension more than once the last entry wins: "xls" ends up as application/x-msexcel and
	 * "ps" as application/postscript. These declarations come before the static block, so the maps
	 * exist before its first set() call.
	 */
	public static Map<String,String> mimeTypeByExtension = new HashMap<String,String>(); 
	/**
	 * Filled only by set calls flagged as main. A later flagged call for the same type replaces
	 * the earlier one, and a type that is never flagged, such as image/png, has no entry here.
	 */
	public static Map<String,String> mainExtensionByMimeType = new HashMap<String,String>(); 
	/**
	 * Every extension ever registered for a type is kept here, even after the extension map points
	 * it elsewhere. So "xls" stays in the sets of application/excel, application/x-excel and
	 * application/vnd.ms-excel as well.
	 */
	public static Map<String,Set<String>> extensionsByMimeType = new HashMap<String,Set<String>>(); 

	/**
	 * Returns application/octet-stream for null or an unmatched name. Only the final suffix
	 * counts, so "archive.tar.gz" gives application/x-gzip, and a bare name such as "pdf" with no
	 * dot matches nothing.
	 */
	public static String getMimeType( String filename ) {
		if (filename != null) {
			// Lower-casing lets "Report.PDF" match the "pdf" key and yield application/pdf. It
			// also means the upper-case "Z" key is never matched, and "x.Z" resolves through "z"
			// instead.
			filename = filename.toLowerCase();
			// This is a linear scan over every key rather than a map lookup. No registered
			// extension contains a dot, so at most one key can pass the "." + extension test, and
			// the HashMap's iteration order does not change the result.
			for (String extension : mimeTypeByExtension.keySet()) {
				if (filename.endsWith("." + extension)) {
					return mimeTypeByExtension.get(extension);
				}
			}
		} 
		
		// just some default value
		return "application/octet-stream";
	}
	
	/**
	 * Tries the flagged main extension first, then the type's only extension when exactly one is
	 * registered. So image/png gives "png", while video/quicktime, with "qt" and "mov" and no
	 * main, falls through to "txt", as do null and unknown types. The lookup is exact and
	 * case-sensitive, with no trimming.
	 */
	public static String getMainExtensionForMimeType(String mimeType) {
		if (mimeType != null) {
			String extension = mainExtensionByMimeType.get(mimeType);
			if (extension == null) {
				Set<String> extensions = getExtensionsForMimeType(mimeType);
				if (extensions.size() == 1) {
					extension = extensions.iterator().next();
				}
			}
			if (extension != null) {
				return extension;
			}
		}
		
		// just some default value
		return "txt";
	}
	
	/**
	 * Returns the set held in the map itself, not a copy, so changes made through it alter the
	 * registry. Null or an unknown type gets the immutable set from Collections.emptySet().
	 */
	public static Set<String> getExtensionsForMimeType(String mimeType) {
		if (mimeType != null) {
			Set<String> extensions = extensionsByMimeType.get(mimeType);
			if (extensions != null) {
				return extensions;
			}
		}
		
		// just some default value
		return Collections.emptySet();
	}
	
	private static void set( String extension, String mimeType ) {
		set( extension, mimeType, false );
	}
	
	private static void set( String extension, String mimeType, boolean isMainExtension ) {
		// Trimming turns the table entry "xl " into the key "xl".
		extension = extension.trim();
		mimeType  = mimeType.trim();
		mimeTypeByExtension.put( extension, mimeType );
		Set<String> extensions = extensionsByMimeType.get( mimeType );
		// The per-type set is created on the first extension registered for that type, and a
		// HashSet ignores a repeat of the same pair.
		if (extensions == null) {
			extensions = new HashSet<String>();
			extensionsByMimeType.put( mimeType, extensions );
		}
		extensions.add( extension );
		if (isMainExtension) {
			mainExtensionByMimeType.put( mimeType, extension );
		}
	}
	
	static {
		set("txt",    "text/plain", true     );
		set("html",   "text/html",   true    );
	    set("htm",    "text/html"            );
	    set("gif",    "image/gif",    true   );
	    set("jpg",    "image/jpeg",   true   );
	    set("jpe",    "image/jpeg"           );
	    set("jpeg",   "image/jpeg"           );
	    set("png",    "image/png"            );
	    set("java",   "text/plain"           );
	    set("body",   "text/html"            );
	    set("rtx",    "text/richtext"        );
	    set("tsv",    "text/tab-separated-values"    );
	    set("etx",    "text/x-setext"        );
	    set("ps",     "application/x-postscript"     );
	    set("class",  "application/java"     );
	    set("csh",    "application/x-csh"    );
	    set("sh",     "application/x-sh"     );
	    set("tcl",    "application/x-tcl"    );
	    set("tex",    "application/x-tex"    );
	    set("texinfo","application/x-texinfo"        );
	    set("texi",   "application/x-texinfo"        );
	    set("t",      "application/x-troff"  );
	    set("tr",     "application/x-troff"  );
	    set("roff",   "application/x-troff"  );
	    set("man",    "application/x-troff-man"      );
	    set("me",     "application/x-troff-me"       );
	    set("ms",     "application/x-wais-source"    );
	    set("src",    "application/x-wais-source"    );
	    set("zip",    "application/zip"      );
	    set("bcpio",  "application/x-bcpio"  );
	    set("cpio",   "application/x-cpio"   );
	    set("gtar",   "application/x-gtar"   );
	    set("shar",   "application/x-shar"   );
	    set("sv4cpio","application/x-sv4cpio"        );
	    set("sv4crc", "application/x-sv4crc" );
	    set("tar",    "application/x-tar"    );
	    set("ustar",  "application/x-ustar"  );
	    set("dvi",    "application/x-dvi"    );
	    set("hdf",    "application/x-hdf"    );
	    set("latex",  "application/x-latex"  );
	    set("bin",    "application/octet-stream"     );
	    set("oda",    "application/oda"      );
	    set("pdf",    "application/pdf",      true  );
	    set("ps",     "application/postscript",   true  );
	    set("eps",    "application/postscript"       );
	    set("ai",     "application/postscript"       );
	    set("rtf",    "application/rtf"      );
	    set("nc",     "application/x-netcdf" );
	    set("cdf",    "application/x-netcdf" );
	    set("cer",    "application/x-x509-ca-cert"   );
	    set("exe",    "application/octet-stream"     );
	    set("gz",     "application/x-gzip"   );
	    set("Z",      "application/x-compress" );
	    set("z",      "application/x-compress" );
	    set("hqx",    "application/mac-binhex40"     );
	    set("mif",    "application/x-mif"    );
	    set("ief",    "image/ief"            );
	    set("tiff",   "image/tiff"           );
	    set("tif",    "image/tiff"           );
	    set("ras",    "image/x-cmu-raster"   );
	    set("pnm",    "image/x-portable-anymap"      );
	    set("pbm",    "image/x-portable-bitmap"      );
	    set("pgm",    "image/x-portable-graymap"     );
	    set("ppm",    "image/x-portable-pixmap"      );
	    set("rgb",    "image/x-rgb"          );
	    set("xbm",    "image/x-xbitmap"      );
	    set("xpm",    "image/x-xpixmap"      );
	    set("xwd",    "image/x-xwindowdump"  );
	    set("au",     "audio/basic"          );
	    set("snd",    "audio/basic"          );
	    set("aif",    "audio/x-aiff"         );
	    set("aiff",   "audio/x-aiff"         );
	    set("aifc",   "audio/x-aiff"         );
	    set("wav",    "audio/x-wav",  true  );
	    set("mpeg",   "video/mpeg"           );
	    set("mpg",    "video/mpeg",   true   );
	    set("mpe",    "video/mpeg"           );
	    set("mp4",    "video/mp4"            );
	    set("qt",     "video/quicktime"      );
	    set("mov",    "video/quicktime"      );
	    set("avi",    "video/x-msvideo",  true  );
	    set("movie",  "video/x-sgi-movie"    );
	    set("avx",    "video/x-rad-screenplay" );
	    set("wrl",    "x-world/x-vrml"       );
	    set("mpv2",   "video/mpeg2"          );
	    set("xls",    "application/x-excel"  );
	    set("eml",    "message/rfc822"       );
	    set("ics",    "text/calendar"        );
	    
	    // Open Document
	    set("odt",    "application/vnd.oasis.opendocument.text",         true );
	    set("odp",    "application/vnd.oasis.opendocument.presentation", true );
	    set("ods",    "application/vnd.oasis.opendocument.spreadsheet",  true );
	    set("odc",    "application/vnd.oasis.opendocument.chart",        true );
	    set("odf",    "application/vnd.oasis.opendocument.formula",      true );
	    set("odb",    "application/vnd.oasis.opendocument.database",     true );
	    set("odi",    "application/vnd.oasis.opendocument.image",        true );
	    set("odg",    "application/vnd.oasis.opendocument.graphics",     true );
	    
	    // Microsoft Office
	    set("doc",    "application/msword",   true   );
	    set("dot",    "application/msword"           );
	    set("xl ",    "application/excel"            );
	    set("xla",    "application/excel"            );
	    set("xla",    "application/x-excel"          );
	    set("xla",    "application/x-msexcel"        );
	    set("xlb",    "application/excel"            );
	    set("xlb",    "application/vnd.ms-excel"     );
	    set("xlb",    "application/x-excel"          );
	    set("xlc",    "application/excel"            );
	    set("xlc",    "application/vnd.ms-excel"     );
	    set("xlc",    "application/x-excel"          );
	    set("xld",    "application/excel"            );
	    set("xld",    "application/x-excel"          );
	    set("xlk",    "application/excel"            );
	    set("xlk",    "application/x-excel"          );
	    set("xll",    "application/excel"            );
	    set("xll",    "application/vnd.ms-excel"     );
	    set("xll",    "application/x-excel"          );
	    set("xlm",    "application/excel"            );
	    set("xlm",    "application/vnd.ms-excel"     );
	    set("xlm",    "application/x-excel"          );
	    set("xls",    "application/excel"            );
	    set("xls",    "application/vnd.ms-excel",   true  );
	    set("xls",    "application/x-excel",   true  );
	    set("xls",    "application/x-msexcel",   true  );
	    set("xlt",    "application/excel"            );
	    set("xlt",    "application/x-excel"          );
	    set("xlv",    "application/excel"            );
	    set("xlv",    "application/x-excel"          );
	    set("xlw",    "application/excel"            );
	    set("xlw",    "application/vnd.ms-excel"     );
	    set("xlw",    "application/x-excel"          );
	    set("xlw",    "application/x-msexcel"        );
	    set("pot",    "application/mspowerpoint"     );
	    set("pot",    "application/vnd.ms-powerpoint" );
	    set("ppa",    "application/vnd.ms-powerpoint" );
	    set("pps",    "application/mspowerpoint"     );
	    set("pps",    "application/vnd.ms-powerpoint" );
	    set("ppt",    "application/mspowerpoint",  true   );
	    set("ppt",    "application/powerpoint",  true   );
	    set("ppt",    "application/vnd.ms-powerpoint",  true   );
	    set("ppt",    "application/x-mspowerpoint",  true   );
	    set("ppz",    "application/mspowerpoint"     );
	    
	    //docx
	    set("docx",    "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
	    set("dotx",    "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
	    set("docm",    "application/vnd.ms-word.document.macroEnabled.12");
	    set("dotm",    "application/vnd.ms-word.template.macroEnabled.12");

	    //xlsx
	    set("xlsx",    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	    set("xltx",    "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
	    set("xlsm",    "application/vnd.ms-excel.sheet.macroEnabled.12");
	    set("xltm",    "application/vnd.ms-excel.template.macroEnabled.12");
	    set("xlam",    "application/vnd.ms-excel.addin.macroEnabled.12");
	    set("xlsb",    "application/vnd.ms-excel.sheet.binary.macroEnabled.12");

	    //pptx
	    set("pptx",    "application/vnd.openxmlformats-officedocument.presentationml.presentation");
	    set("potx",    "application/vnd.openxmlformats-officedocument.presentationml.template");
	    set("ppsx",    "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
	    set("ppam",    "application/vnd.ms-powerpoint.addin.macroEnabled.12");
	    set("pptm",    "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
	    set("potm",    "application/vnd.ms-powerpoint.template.macroEnabled.12");
	    set("ppsm",    "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
	}
	
	/**
	 * Splits on ';', trims each part and returns the first part that is a registered MIME type, or
	 * else the first part. "text/html; charset=UTF-8" gives "text/html", and "foo/bar; q=1" gives
	 * "foo/bar" because nothing matches. The check is case-sensitive, so "Text/HTML" is not
	 * recognised and is returned only when it comes first.
	 */
	public static String extractMimeType(String contentType) {
		if (contentType != null) {
			String firstSplit = null;
			// String.split drops trailing empty parts. An input of just ";" therefore yields no
			// parts and the method returns null, while an empty string yields one empty part and
			// returns "".
			for (String split : contentType.split(";")) {
				split = split.trim();
				if (extensionsByMimeType.containsKey(split)) {
					return split;
				}
				if (firstSplit == null) {
					firstSplit = split;
				}
			}
			return firstSplit;
		} else {
			return contentType;
		}
	}
	
}
