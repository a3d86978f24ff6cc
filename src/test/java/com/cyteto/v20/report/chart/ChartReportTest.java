/*
 * Chart and spreadsheet tests. The chart helper builds User documents in the Rights datastore from
 * login and id pairs and reports them as a vertical bar chart. It returns the first generated
 * file, which the image tests read back for format and size. The remaining tests work directly on
 * SpreadSheet cells and selections, a bubble dataset, the PathStep lookup and an increment
 * formula.
 */
package com.cyteto.v20.report.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.chart.Address;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartConstants;
import com.cyteto.v20.chart.IncrementFormula;
import com.cyteto.v20.chart.PathStep;
import com.cyteto.v20.chart.Selection;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.util.Fileset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Renders a bar chart report over a few documents to an image of the size the definition asks for:
 * a PNG, or a JPEG when the file format is not PNG.
 */
public class ChartReportTest {

	@Test
	public void rendersBarChartAsPngOfTheGivenSize() throws Exception {
		// ann appears twice among the rows; the image must still be exactly the requested 320 by
		// 200 pixels.
		File png = chart( new String[][] { { "ann", "3" }, { "bob", "5" }, { "ann", "4" } }, ChartConstants.PNG, 320, 200 );
		BufferedImage image = ImageIO.read( png );
		assertEquals( 320, image.getWidth() );
		assertEquals( 200, image.getHeight() );
	}

	@Test
	public void writesJpegChart() throws Exception {
		File jpeg = chart( new String[][] { { "ann", "3" }, { "bob", "5" } }, ChartConstants.JPG, 300, 150 );
		// The format is taken from the file's content through an ImageIO reader, not from its
		// name.
		assertEquals( "jpeg", ImageIO.getImageReaders( ImageIO.createImageInputStream( jpeg ) ).next().getFormatName().toLowerCase() );
		BufferedImage image = ImageIO.read( jpeg );
		assertEquals( 300, image.getWidth() );
		assertEquals( 150, image.getHeight() );
	}

	@Test
	public void aPropertySetOnAnEmptyCellOfAnotherWorksheetLandsThere() {
		SpreadSheet sheet = new SpreadSheet( NullTranslator.NO_TRANSLATION );
		sheet.set( 0, 0, new Cell( "base" ) );
		sheet.createWorksheet( "other" );
		// The address names worksheet other at 2,3, where no cell exists yet. Setting a property
		// there must create that cell on that sheet, while the default sheet's 2,3 stays null.
		new Selection( new Address( "other", 2, 3, false ) ).setProperty( "COLOR", "red", sheet.get( 0, 0 ) );
		assertEquals( "red", sheet.get( "other", 2, 3 ).getProperty( "COLOR" ) );
		assertNull( sheet.get( "default", 2, 3 ) );
	}

	@Test
	public void aValueSetOnACopiedCellLeavesTheSourceCell() {
		SpreadSheet sheet = new SpreadSheet( NullTranslator.NO_TRANSLATION );
		sheet.set( 0, 0, new Cell( "source" ) );
		// The copy lands at 1,0 and must be a separate cell, since setting its value may not
		// change 0,0.
		sheet.copy( 0, 0, 0, 0, 1, 0 );
		sheet.get( 1, 0 ).setValue( "copy" );
		assertEquals( "source", sheet.get( 0, 0 ).getValue().stringValue() );
	}

	@Test
	public void aCellKeepsItsAlignWhenItAlsoHasAValign() throws Exception {
		RunningServer.start();
		SpreadSheet sheet = new SpreadSheet( NullTranslator.NO_TRANSLATION );
		Cell cell = new Cell( "sum" );
		cell.setProperty( "ALIGN", "right" );
		cell.setProperty( "VALIGN", "middle" );
		sheet.set( 0, 0, cell );
		StringWriter html = new StringWriter();
		HtmlWriter writer = new HtmlWriter( html );
		// The HTML output must carry align and valign together in this order, with neither
		// attribute replacing the other.
		sheet.format( new ComponentApplication( "0" ), writer );
		writer.flush();
		assertTrue( html.toString(), html.toString().contains( "align=\"right\" valign=\"middle\"" ) );
	}

	@Test
	public void aBubbleWithoutZValueHasNoZWhenNormalizing() {
		DefaultXYZDataset dataset = new DefaultXYZDataset( true, 0.4 );
		// Only an index and a data value are set for series Sales, so no z value exists and getZ
		// must return null rather than a normalized number.
		dataset.setValue( DefaultXYZDataset.INDEX, null, 0, "Sales", 1, null );
		dataset.setValue( DefaultXYZDataset.DATA, null, 0, "Sales", 5, null );
		assertNull( dataset.getZ( 0, 0 ) );
	}

	@Test
	public void aPathStepWithoutARegisteredLinkIsNull() {
		// With no link registered from User to Group, the default step lookup returns null.
		assertNull( PathStep.getDefault( "User", "Group" ) );
	}

	@Test
	public void anIncrementFormulaWithModTakesTheRemainder() {
		SpreadSheet sheet = new SpreadSheet( NullTranslator.NO_TRANSLATION );
		sheet.set( 0, 0, new Cell( 7.0 ) );
		// MOD with operand 3 on cell 0,0, which holds 7.0, gives 7 mod 3 = 1.0, and the formula
		// cell at 1,0 must show exactly that.
		IncrementFormula formula = new IncrementFormula( IncrementFormula.MOD, 3 );
		formula.setSelection( new Selection( new Address( 0, 0, false ) ) );
		sheet.set( 1, 0, new Cell( Value.FLOAT, formula ) );
		assertEquals( 1.0, sheet.get( 1, 0 ).getValue().doubleValue(), 0.0 );
	}

	/** The chart file of a bar chart report of Id by Login over User documents of these rows. */
	private static File chart( String[][] rows, byte fileFormat, int width, int height ) throws Exception {
		// Each call starts the server and makes a new component application; the current datastore
		// is set before create so the User documents belong to Rights.
		RunningServer.start();
		Application application = new ComponentApplication( "0" );
		application.setCurrentDatastore( application.getDatastore( "Rights" ) );
		DocumentList users = new DocumentList();
		for( String[] row : rows ) {
			Document user = application.create( "User" );
			user.setValue( "Login", row[ 0 ] );
			user.setValue( "Id", Integer.parseInt( row[ 1 ] ) );
			users.add( user );
		}
		ReportDefinition definition = new ReportDefinition( "Users", application );
		definition.setDocumentType( "User" );
		definition.add( "Login", true, Reporting.AGG_NO, false, null, null, 1, -1, -1, -1, false, null, false );
		definition.add( "Id", true, Reporting.AGG_NO, false, null, null, -1, 1, -1, -1, false, null, false );
		definition.setChartType( ChartConstants.BAR_VERTICAL );
		definition.setChartFileFormat( fileFormat );
		definition.setChartWidth( width );
		definition.setChartHeight( height );

		File dir = Files.createTempDirectory( "chart" ).toFile();
		dir.deleteOnExit();
		// generate writes into the temporary directory and returns the file set; the chart is its
		// first file.
		Fileset files = Report.createReport( application, definition, users, OutputFormat.CHART, null, null ).generate( dir.getPath() );
		return files.get( 0 );
	}

}
