/*
 * Ant task that converts one or more APT files into a chosen output format inside a target
 * directory. Ant sets the attributes through the setters and passes a nested files element to
 * addConfiguredFiles. execute first checks that format and target are present, then creates the
 * target directory, collects the inputs with scan and hands each one to AptUtils.aptconvert. A
 * missing parameter prints a usage text and fails the build, and any conversion error stops the
 * loop with a BuildException.
 */
package com.cyteto.v20.util.apt;

import com.cyteto.v20.util.StringList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * <p>
 * Ant task for calling aptconvert.
 * </p>
 * 
 * <pre>
 * <code>
 * <taskdef name="aptconvert" classname="com.cyteto.v20.util.apt.AptConvertTask" />
 * <aptconvert format="html" target="build/doc">
 * 		<files dir="src/java" includes="**\/*.apt" />
 * </aptconvert>
 * </code>
 * </pre>
 * 
 */
public class AptConvertTask extends Task {

	static {
        // Sets up basic console logging once, when the class is loaded.
        BasicConfigurator.configure();
	}

	private File aptfile;
	private FileSet fileSet;
	private String format;
	private boolean toc = true;
	private boolean index = false;
	private File target;
	/**
	 * Holds the inputs for the current run; scan clears and refills it on each execute, so
	 * repeated runs do not pile up files.
	 */
	private List<File> files = new ArrayList<File>();

	public void execute() throws BuildException {

		need(format, "format");
		// The target is checked through its absolute path so it gets the same blank check as
		// format; a null target maps to null and fails.
		need(target == null ? null : target.getAbsolutePath(), "target");

		// Creates the directory and any missing parents before any output is written.
		target.mkdirs();

		// An unrecognised format string falls back to HTML instead of failing.
		AptUtils.Format aptFormat = AptUtils.getFormatFromString(format);

		scan();

		for (File file : files) {
			String name = file.getName();
			// Strips a trailing .apt in any letter case, so Guide.APT becomes Guide; aptconvert
			// then appends the format's extension, giving Guide.html.
			if (name.toLowerCase().endsWith(".apt")) {
				name = name.substring(0, name.toLowerCase().lastIndexOf(".apt"));
			}
			try {
				File targetFile = new File(target, name);
				System.out.println("aptconvert " + file + " -> " + targetFile
						+ " (" + format + ")");
				AptUtils.aptconvert(file, targetFile, aptFormat, toc, index);
			} catch (Throwable ex) {
				ex.printStackTrace();
				throw new BuildException(ex);
			}
		}
	}

	private void need(String value, String name) {
		if (value == null || value.trim().length() == 0) {
			usage("Parameter '" + name + "' is missing");
		}
	}

	/**
	 * Always throws, so need never returns after it finds a missing parameter.
	 */
	private void usage(String message) {
		StringList usage = new StringList("\n");

		usage.add("APT converter (AlmostPlainText)");
		usage.add("-------------------------------");
		usage.add("");
		usage.add("Parameters:");
		usage.add("aptfile .... Input apt file");
		usage.add("target ..... Target directory");
		usage.add("toc ........ Create table of content");
		usage.add("index ...... Create index");
		usage.add("format ..... Output format (PS,PDF,RTF,TEX,SQML,XML)");
		usage.add("");
		usage.add("Message: " + message);
		usage.add("");

		System.out.println(usage.toString());

		throw new BuildException(message);
	}

	public File getAptfile() {
		return aptfile;
	}

	public void setAptfile(File aptfile) {
		this.aptfile = aptfile;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public File getTarget() {
		return target;
	}

	public void setTarget(File target) {
		this.target = target;
	}

	public boolean getToc() {
		return toc;
	}

	public void setToc(boolean toc) {
		this.toc = toc;
	}

	public boolean getIndex() {
		return index;
	}

	public void setIndex(boolean index) {
		this.index = index;
	}

	/**
	 * Keeps only the last nested files element, replacing any earlier one.
	 */
	public void addConfiguredFiles(FileSet fileSet) {
		this.fileSet = fileSet;
	}

	private void scan() {

		files.clear();

		// A single aptfile goes first, followed by the file set matches; a file named both ways is
		// converted twice.
		if (aptfile != null) {
			files.add(aptfile);
		}

		if (fileSet != null) {
			// The included names are relative to the file set's base directory, so each one is
			// joined to that directory's absolute path.
			File dir = fileSet.getDir(getProject());
			DirectoryScanner directoryScanner = fileSet
					.getDirectoryScanner(getProject());
			String[] fileNames = directoryScanner.getIncludedFiles();

			for (int i = 0; i < fileNames.length; i++) {
				File oneFile = new File(dir.getAbsolutePath() + "/"
						+ fileNames[i]);
				files.add(oneFile);
			}
		}
	}
}
