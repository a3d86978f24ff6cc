/*
 * Defines the command-line options of a Lucene indexing and search tool with Apache Commons CLI,
 * parses arguments into the static line field and prints usage help. All state is static and
 * shared. setupParser must run before printHelp, because it builds both the Options set and the
 * HelpFormatter that printHelp relies on. A second call replaces them.
 */
package com.cyteto.v20.fulltext.lucene;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class CLIParser {
	private static Options options;
	private static HelpFormatter formatter;
	/**
	 * Parse result, package-visible so other classes here can read option values after
	 * setupParser.
	 */
	static CommandLine line;

	public static void setupParser(String[] args) throws ParseException {
		CommandLineParser parser = new PosixParser();
		addOptions();
		line = parser.parse(options, args);
		formatter = new HelpFormatter();
	}

	@SuppressWarnings("static-access")
	public static void addOptions() {
		options = new Options();
		// OptionBuilder collects settings in static state until create() builds the option and
		// resets it, so each block must end with create() before the next begins.
		OptionBuilder.withLongOpt("index");
		OptionBuilder.withDescription("where the index should be stored / is located");
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("arg");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("indexdir");
		OptionBuilder.withDescription("the dir which should be indexed");
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("arg");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("suffix");
		OptionBuilder.withDescription("Which files should be indexed (.html)");
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("arg");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("query");
		OptionBuilder.withDescription("the search query (see additonal information below)");
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("arg");
		options.addOption(OptionBuilder.create());

		// The only option with a short name, and the only one that takes no argument.
		options.addOption("h", "help", false, "Prints this help");
	}

	public static void printHelp() {
		// The final true makes the formatter print a generated usage line first.
		formatter.printHelp("Lucene", options, true);
		System.out.println();
		System.out.println("Additional information: You can use a specify format for querying the index.");
		System.out.println("See at http://lucene.apache.org/java/docs/queryparsersyntax.html");
	}
}
