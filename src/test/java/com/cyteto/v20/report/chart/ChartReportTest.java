package com.cyteto.v20.report.chart;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.Fileset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Renders a bar chart report over a few documents to a PNG of the size the definition asks for.
 */
public class ChartReportTest {

	@Test
	public void rendersBarChartAsPngOfTheGivenSize() throws Exception {
		RunningServer.start();
		Application application = new ComponentApplication( "0" );
		application.setCurrentDatastore( application.getDatastore( "Rights" ) );
		DocumentList users = new DocumentList();
		for( String[] row : new String[][] { { "ann", "3" }, { "bob", "5" }, { "ann", "4" } } ) {
			Document user = application.create( "User" );
			user.setValue( "Login", row[ 0 ] );
			user.setValue( "Id", Integer.parseInt( row[ 1 ] ) );
			users.add( user );
		}
		ReportDefinition definition = new ReportDefinition( "Users", application );
		definition.setDocumentType( "User" );
		definition.add( "Login", true, (byte)0, false, null, null, 1, -1, -1, -1, false, null, false );
		definition.add( "Id", true, (byte)0, false, null, null, -1, 1, -1, -1, false, null, false );
		definition.setChartType( (byte)4 );
		definition.setChartFileFormat( (byte)1 );
		definition.setChartWidth( 320 );
		definition.setChartHeight( 200 );

		File dir = Files.createTempDirectory( "chart" ).toFile();
		dir.deleteOnExit();
		Report report = Report.createReport( application, definition, users, OutputFormat.CHART, null, null );
		Fileset files = report.generate( dir.getPath() );

		File png = files.get( 0 );
		BufferedImage image = ImageIO.read( png );
		assertEquals( 320, image.getWidth() );
		assertEquals( 200, image.getHeight() );
	}

}
