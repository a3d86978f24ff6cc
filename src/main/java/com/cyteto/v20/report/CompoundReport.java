package com.cyteto.v20.report;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.openoffice.report.OpenOfficeReport;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.TemplateReplacer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Distributes the report calls onto multiple, differently configured sub reports.
 *
 */
public class CompoundReport extends Report implements Iterable<Report> {


    private static final long serialVersionUID = 1L;
    /**
     * Sub reports.
     */
    private List<Report> reports = new ArrayList<Report>();
    
    /**
     * Page breaks before sub reports.
     */
    private List<Boolean> pageBreaks = new ArrayList<Boolean>();

    /**
     * if true, each report produces its own page(s)
     */
    private boolean singePagePerReport = false;
    
    private String title;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getSinglePagePerReport(){
        return singePagePerReport;
    }
    
    public void setSinglePagePerReport(boolean singlePagePerReport){
        singePagePerReport = singlePagePerReport;
    }
    
    /**
     * Constructor.
     * 
     * @param title Title for content of report - what is the content of the report?
     */
    public CompoundReport( String title ) {
        this.setTitle( title );
    }

    /**
     * ReplaceTemplate, at the moment only relevant for OpenOffice-Reports.
     */
	private TemplateReplacer templateReplacer = null;

    /**
     * Add a report.
     * 
     * @param report Report to add
     * @param newPage Whether the report starts on a new page or fits onto 
     *                the available space of previous report.
     */
    public void add( Report report, boolean newPage ) {
    	reports.add( report );
    	// The flag is fixed when adding, so calling setSinglePagePerReport later does not change
    	// reports already added.
    	pageBreaks.add( singePagePerReport || newPage );
    	
    	if(report instanceof OpenOfficeReport) {
			ReportDefinition reportDefinition = report.getDefinition();
        	if(reportDefinition!=null) {
        		if(reportDefinition.getOpenOfficeTableName()==null) {
        			// Default name by position, e.g. the third report added gets "Tabelle3".
        			String tableName = "Tabelle"+reports.size();
        			BSM.getLogger().warn("OpenOffice-TableName missed in report definition '"+reportDefinition.getName()+"'. Using Standard-TableName: '"+tableName+"'");
        			reportDefinition.setOpenOfficeTableName(tableName);
        		}
        	}
		}
    }

    /**
     * Generate reports into temporary folder and append it to one or more fileset(s).
     * 
     * @param path Temporary path to generate the report in.
     */
    @Override
    public Fileset generate( String path ) throws ApplicationException,
            IOException {	
    	// The first leaf FormatingReport owns the writer; an empty report list throws
    	// IndexOutOfBoundsException.
    	FormatingReport mainReport = getRealReport();
        Block originalFooter = mainReport.getReportFooter();
        String originalTitle = mainReport.getTitle();

        // The compound footer and title are set only around init and exit, so the document start
        // and end use them while sub reports use their own.
        mainReport.setReportFooter( getReportFooter() );
        mainReport.setTitle( title );
        Fileset fileSet;
        try {
            mainReport.generateInit(path);

            // Restored before the sub reports, which share this report object and writer.
            mainReport.setReportFooter(originalFooter); // for use in sub reports
            mainReport.setTitle(originalTitle);
            try {
                // mainReport is also one of the sub reports and gets generated in that loop.
                generate( path, mainReport );
            } catch( Throwable ex ) {
                mainReport.closeAfterFailure( ex );
                throw ex;
            }
            mainReport.setReportFooter( getReportFooter() );
            fileSet = mainReport.generateExit();
        } finally {
            // Restored so the real report keeps its own settings after this call.
            mainReport.setReportFooter( originalFooter );
            mainReport.setTitle( originalTitle );
        }

        return fileSet;
    } // generate

    /**
     * Generate reports into temporary folder and append it to one or more fileset(s) 
     * and export the files to the exportFolder and give it the fileName. If are
     * more than one Files in the Fileset, the fileName extended consecutively.
     *
     * @param path Temporary path to generate the report in.
     * @param exportFolder Path to folder where files were exported.
     * @param fileName Filename of the exported Files, 
     *            extended consecutively, if more than one file.
     * @return Filesetcontainer
     */
    public Fileset generate(String path, String exportFolder, String fileName) 
    throws ApplicationException, IOException {
    	
        // Generated as generate( path ) does, then exported.
        Fileset fileSet = generate( path );

        // The suffix is everything from the first dot, e.g. "out.tar.gz" keeps ".tar.gz"; a name
        // without a dot throws.
        if (fileSet.size()==1){
        	
        	File dftext = new File(exportFolder + "/" + fileName + 
        			               fileSet.get(0).getName().substring(
        			            		   fileSet.get(0).getName().toString().indexOf(".")));
        	
        	FileUtils.copy(fileSet.get(0), dftext);
        }
        else {
        	for (int i=0; i < fileSet.size(); i++){
                File df = fileSet.get(i);

                // Several files get index numbers, e.g. "name 0.pdf", "name 1.pdf".
                File dfN = new File(exportFolder + "/" + fileName + " " + i + 
        			               df.getName().substring(
        			            		   df.getName().indexOf(".")));

                if (df.isFile())
                	FileUtils.copy( df, dfN );
        		}
        }
                
        return fileSet;
    	
    }
    
    
    
    /**
     *
     * Generate reports into temporary folder and fill it into regular fileset.
     *
     * @param path Temporary path to generate report into.
     * @param mainReport Report that holds the writer for all sub reports.
     */
    private void generate( String path, FormatingReport mainReport ) 
    throws ApplicationException, IOException {
        for ( int i = 0; i < reports.size(); i++ ) {
            Report report = reports.get( i );
            // Nested compound reports write into the same main report, with a page break or space
            // before them first.
            if(report instanceof CompoundReport) {
            	if (!(mainReport instanceof OpenOfficeReport)){
            		// The first report never gets a page break, since the document already starts
            		// on a new page.
            		if ( i > 0 && pageBreaks.get( i ) == true ) {
            			mainReport.openPage();
            		}
            		else {
            			mainReport.insertSpace();
            		}
            	}
                      
            	((CompoundReport)report).generate(path, mainReport);
            	
            }
            else if(report instanceof OpenOfficeReport) {
            	
				// Each OpenOffice report passes its template replacer on to the next one, so
				// replacements carry over.
				OpenOfficeReport openOfficeReport = (OpenOfficeReport) report;
				//if Template-Replacer exist, copy into openOfficeReport
	        	if(templateReplacer!=null)openOfficeReport.setTemplateReplacer(templateReplacer);
				openOfficeReport.generateMain();
				//copy TemplateReplacer
				templateReplacer = openOfficeReport.getTemplateReplacer();
				
			}
            else if(report instanceof FormatingReport) {
            	/// Legt ein neues Dokument an und hngt es an.
            	
            	FormatingReport formatingReport = (FormatingReport) report;
            
            	// Wenn eine CompoundReport vorliegt bei der pro Teilreport eigene 
            	// ReportHeader verwandt werden sollen, mssen folgende beiden Zeilen 
            	//enthalten!
            	if (reports.size()>1){
            		// With more than one sub report, each one prints its own header instead of a
            		// fixed one.
            		formatingReport.getDefinition().setFixHeader( false );
            	
            	}
            	// Reports without visible columns are skipped entirely, so they produce no page or
            	// space.
            	if (formatingReport.getDefinition().getVisibleColumns()>0){
            		// Every sub report writes through the main report's writer into the one output
            		// document.
            		formatingReport.setWriter(mainReport.getWriter());
                    formatingReport.loadHeaderFooterBlocks();
                    
                    if ( i > 0 && pageBreaks.get( i ) == true ) {
                        formatingReport.openPage();
                    }
                    else {
                        formatingReport.insertSpace();
                    }
                    
                    try {
                    	formatingReport.generateTitle(true, false);
                    } catch ( FormatterException ex ) {
                        // A title failure is only logged; the report body is still generated.
                        application.log( ex );
                    }
                    
                    formatingReport.generateMain();
                    formatingReport.closeDocument();
            	}
            }
            else {
            	throw new RuntimeException("Reports of type " + report.getClass() +
                		 " not supported as components of compound reports");
            }
            

        } // for i
    } // generate

    /**
     * Generate the report header.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printReportHeader() throws IOException { }

    /**
     * Generate the report footer.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printReportFooter() throws IOException { }

    /**
     * Generate the page header.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printPageHeader( int page ) throws IOException { }
    
    /**
     * Generate the page footer.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printPageFooter(int page) throws IOException { };

    /**
     * Generate the table header.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printTableHeader( int page ) throws IOException { }
    
    /**
     * Generate the table footer.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printTableFooter( int page ) throws IOException { }
    
    /**
     * Generate the page counter.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printPageCounter( int page ) throws IOException { }

    /**
     * Generate the column header.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printColumnHeader( int column ) throws IOException { }

    /**
     * Print start of table row.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printLineStart( boolean isHeader )  throws IOException { }
    
    /**
     * Print end of table row.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printLineEnd( boolean isHeader ) throws IOException { }

    /**
     * Write index-Number to initial line
     * 
     * Not used on CompundReport
     */
	@Override
	protected void printIndex( byte index ) throws IOException {	}

	/**
	 * Write index-String to initial line
	 * 
	 * Not used on CompundReport
	 */
	@Override
	protected void printIndex( String index ) throws IOException {	}

	/**
	 * Write one cell of a table row.
	 * 
	 * Not used on CompoundReport.
	 */
    @Override
    protected int printColumn(
            ReportCell cell,
            boolean isLastCell,
            Value rowIndexFormattedValue,
            List<Value> discriminatorValues )
    throws IOException {
        // Nothing is written, so the width is 0.
        return 0;
    }

    /**
     * Get file suffix (e.g. "xlsx").
     * 
     * Not used on CompoundReport.
     * @return null.
     */
    @Override
    protected String getFileSuffix() {
        return null;
    }

    /**
     * Get implicit file header.
     * 
     * Not used on CompoundReport.
     * @return null.
     */
    @Override
    protected String getFileHeader() {
        return null;
    }

    /**
     * Get implicit file footer.
     * 
     * Not used on CompoundReport.
     * @return null.
     */
    @Override
    protected String getFileFooter() {
        return null;
    }

    /**
     * Whether the report spans multiple pages.
     * 
     * Always true on CompoundReport.
     */
    @Override
    protected boolean multiPage() { return true; }

    /**
     * Open writer.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void openWriter() { }
    
    /**
     * Close writer.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void closeWriter() { }
    
    /**
     * Open document.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void openDocument() {	}

    /**
     * Close document.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void closeDocument() { }
    
    /**
     * Print text.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printText( String text ) throws IOException {  }

    /**
     * Start new page.
     * 
     * Not used on CompoundReport.
     */
    @Override
    protected void printPageBreak() throws IOException { }

    /**
     * Find the real report.
     * 
     * There is always a real report to support headers and footers.
     */
    private FormatingReport getRealReport() {
    	// Recurses down first reports until a FormatingReport is found; an OpenOfficeReport in
    	// first position throws.
    	Report report = reports.get( 0 );
    	if ( report instanceof CompoundReport == true ) {
            return ( (CompoundReport) report ).getRealReport();
        }
    	else if ( report instanceof FormatingReport == true ) {
            return (FormatingReport) report;
    	}
    	else {
    		throw new RuntimeException( "Only FormatingReport or CompoundReport " +
    				"are allowed as components of CompoundReport. " +
    				"Not allowed: " + report.getClass() );
    	}
    }


    @Override
    public Iterator<Report> iterator() {
        return reports.iterator();
    }

	/**
	 * Print extra header.
	 * 
	 * Not used on CompoundReport.
	 */
	@Override
	protected void printExtraHeader(ExtraRowCell extraHeaderCell)
			throws IOException {
	}

} // CompoundReport
