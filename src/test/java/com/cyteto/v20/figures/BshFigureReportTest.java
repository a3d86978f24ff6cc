/*
 * Checks figures that a BeanShell script computes from a document: as a report column, as values
 * the figures daemon caches, and as the start date a drilling list requests. Each test first
 * starts the shared server. The two script tests write a class into the scripts folder whose
 * constructor sets as result ten times the document's integer Id.
 */
package com.cyteto.v20.figures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.controlling.drill.DrillBackend;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.controlling.drill.impl.StandardDrilling;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.AbstractDocumentTemplate;
import com.cyteto.v20.figures.base.BuiltInFigureSources;
import com.cyteto.v20.figures.base.BuiltInFigureTypes;
import com.cyteto.v20.figures.service.CheckFiguresDaemon;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.Reporting;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.quartz.JobDetail;

/**
 * A report column whose field is a bshclass: figure shows, for each of two documents, the value
 * that the script computes from the document; the figures daemon caches such values.
 */
public class BshFigureReportTest {

	@Test
	public void reportColumnShowsScriptFigure() throws Exception {
		RunningServer.start();
		File script = new File( Fullname.fullname( "scripts/TenfoldId.bsh" ) );
		// With this script, Id 41 gives 410 and Id 42 gives 420, the numbers the report must show
		// next to each login.
		Files.write( script.toPath(), ( "public class TenfoldId {\n"
				+ "  public TenfoldId( parameters ) {\n"
				+ "    parameters.setResult( new com.cyteto.v20.document.Value( 10 * parameters.getFigureParam().getDocument().intValue( \"Id\" ) ) );\n"
				+ "  }\n"
				+ "}\n" ).getBytes( StandardCharsets.UTF_8 ) );
		Application application = new ComponentApplication( "0" );
		// Rights is made the current datastore before the users are created with a create call
		// that names no datastore.
		application.setCurrentDatastore( application.getDatastore( "Rights" ) );
		DocumentList users = new DocumentList();
		for( int id : new int[] { 41, 42 } ) {
			Document user = application.create( "User" );
			user.setValue( "Login", "figure" + id );
			user.setValue( "Id", id );
			// The Figure property is set on each document's Description value, so these two users
			// get the script figure while the template stays as it is; the users are never saved,
			// only handed to the report in the list.
			user.setProperty( "Description", "Figure", "bshclass:TenfoldId.bsh" );
			users.add( user );
		}
		ReportDefinition definition = new ReportDefinition( "Users", application );
		definition.setDocumentType( "User" );
		definition.add( "Login", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, null, false );
		// Description is the column that must show the script's result instead of a stored text.
		definition.add( "Description", true, Reporting.AGG_NO, false, null, null, -1, -1, -1, -1, false, null, false );

		File dir = Files.createTempDirectory( "figures" ).toFile();
		dir.deleteOnExit();
		// The report is written into the temporary directory, and the first generated file is read
		// as the CSV.
		File csv = Report.createReport( application, definition, users, OutputFormat.CSV, null, null ).generate( dir.getPath() ).get( 0 );
		String text = new String( Files.readAllBytes( csv.toPath() ), StandardCharsets.UTF_8 );
		// (?s) lets .* run across lines, \W+ skips whatever separators or quotes stand between
		// login and number, and \b rejects a longer number, so "figure41,410" matches while
		// "figure41,4100" does not.
		assertTrue( text, text.matches( "(?s).*figure41\\W+410\\b.*" ) && text.matches( "(?s).*figure42\\W+420\\b.*" ) );
	}


	/**
	 * The figures daemon, which the shipped Daemon document schedules, checks the documents of every
	 * configured datastore, also of those that its new application has not opened: two users whose Description carries a bshclass: figure
	 * get their values cached in the Figures datastore.
	 */
	@Test
	public void figuresDaemonCachesTheFiguresOfTwoDocuments() throws Exception {
		Server server = RunningServer.start();
		// nanoTime makes the script class, its file and the logins new on every run, so the query
		// by DocumentType below finds only this run's cached totals.
		String name = "DaemonFigure" + System.nanoTime();
		File script = new File( Fullname.fullname( "scripts/" + name + ".bsh" ) );
		Files.write( script.toPath(), ( "public class " + name + " {\n"
				+ "  public " + name + "( parameters ) {\n"
				+ "    parameters.setResult( new com.cyteto.v20.document.Value( 10 * parameters.getFigureParam().getDocument().intValue( \"Id\" ) ) );\n"
				+ "  }\n"
				+ "}\n" ).getBytes( StandardCharsets.UTF_8 ) );
		Application application = new ComponentApplication( "0" );
		List<Document> users = new ArrayList<>();
		for( int i = 0; i < 2; i++ ) {
			// This create names the Rights datastore directly, and each user is saved so the
			// daemon can find it in the datastore.
			Document user = application.create( "Rights", "User" );
			user.setValue( "Login", name + "_" + i );
			user.setValue( "Name", user.stringValue( "Login" ) );
			user.save( true );
			users.add( user );
		}
		DocumentTemplate template = application.getTemplate( "Rights", "User" );
		DocumentField description = template.getField( "Description" );
		// Here the Figure is set on the template's field, so it applies to every User document of
		// Rights and not only to these two.
		description.setProperty( "Figure", "bshclass:" + name + ".bsh" );
		// a scheduled run before this test keeps, in the template, that it has no figure
		java.lang.reflect.Field viewFigures = AbstractDocumentTemplate.class.getDeclaredField( "hasViewFigures" );
		viewFigures.setAccessible( true );
		// Null drops the template's cached answer, so it looks at its fields again and sees the
		// new Figure; the finally block clears it again after removing the property, so later code
		// does not keep a figure that is gone.
		viewFigures.set( template, null );
		try {
			// Only confirms that the scheduler holds a CheckFigures job in group DEFAULT run by
			// CheckFiguresDaemon; the daemon is then run directly with a null context instead of
			// waiting for its schedule.
			JobDetail job = QuartzCronManager.getInstance().getScheduler().getJobDetail( "CheckFigures", "DEFAULT" );
			assertEquals( CheckFiguresDaemon.class, job.getJobClass() );
			new CheckFiguresDaemon().execute( null );
			// The cached values are Total documents in the Figures datastore, selected by a
			// DocumentType equal to the script's file name.
			Query query = Query.create( false, "Total" );
			query.add( Query.exp( "DocumentType", "=", new Value( name + ".bsh" ) ) );
			Set<String> cached = new HashSet<>();
			for( Document total : application.perform( query, "Figures" ) )
				cached.add( total.stringValue( "Value" ) );
			for( Document user : users )
				assertTrue( cached.toString(), cached.contains( "1:" + 10 * user.intValue( "Id" ) ) );
		} finally {
			description.removeProperty( "Figure" );
			viewFigures.set( template, null );
			for( Document user : users )
				server.getAccessManager().deleteUser( "0", user.stringValue( "Name" ) );
		}
	}


	@Test
	public void aDrillingListWithNoDatesSetAsksForTheDefaultRange() throws Exception {
		RunningServer.start();
		List<Date> starts = new ArrayList<>();
		// This dynamic proxy implements DrillBackend: every method except getFigure returns
		// Value.INTEGER, while getFigure records its fifth argument as the start date it was asked
		// for and returns 1.
		DrillBackend backend = (DrillBackend) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { DrillBackend.class },
				( proxy, method, args ) -> {
					if ( !method.getName().equals( "getFigure" ) )
						return Value.INTEGER;
					starts.add( (Date) args[4] );
					return new Value( 1 );
				} );
		StandardDrilling drilling = new StandardDrilling( new ComponentApplication( "0" ), backend );
		drilling.addFigure( new FigureRequest( new BuiltInFigureTypes().create( "bsh" ), new BuiltInFigureSources().create( "figure" ) ) );
		// No start or end was set before the list is built, so the first start the backend records
		// must equal the drilling's own default start.
		drilling.createList();
		assertEquals( drilling.getStart(), starts.get( 0 ) );
	}

}
