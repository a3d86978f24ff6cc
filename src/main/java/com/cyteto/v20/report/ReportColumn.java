/*
 * Holds the settings of one report column: its source field or formula, visibility, grouping,
 * aggregation, chart roles, sorting, formatting, page break and import mapping. parse turns the
 * field name or formula into an Expression. getTargetTemplate, getTargetIndex and getFirstField
 * read that expression, so parse has to run first. The target template, target index and first
 * field are worked out lazily against a source DocumentTemplate and kept in fields, so later calls
 * return the first result whatever arguments they pass. fieldName(application, doLocalize) gives
 * the cleaned and optionally translated form of the raw name.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.util.StringAdapter;
import com.cyteto.v20.util.TimePeriod;

import java.io.Serializable;

/**
 * Holds information about a column of a report
 *
 */
public class ReportColumn implements Serializable {
	
	private static final long serialVersionUID = 1L;


	/**
	 * Fixed at construction; its getInternational flag decides whether fieldName(application,
	 * true) translates the name.
	 */
	private final ReportDefinition definition;

	/**
	 * Raw name as stored; it may end in "..." and a figure suffix, which fieldName(application,
	 * doLocalize) strips. ReportUtils tests this value to choose the branch in parse.
	 */
	private String fieldName;
	
	private boolean visible;
	
	private boolean flat;

	private Aggregator.Type aggregate;
	
	private boolean group;

	private String formula;

	/**
	 * Only the setter changes this; parse does not set it, and the copy constructor does not carry
	 * it over.
	 */
	private boolean validFormula;

	private String caption;

	/**
	 * Null until parse runs; parse also leaves it unchanged for a periods column.
	 */
	private Expression expression;

	private int chartIndex = -1;
	
	private int chartData = -1;
	
	private int chartZData = -1;
	
	private int chartAnnotation = -1;
	
	private boolean chartDiscriminator;

	private DocumentCaptionPathProcessor captionPathProcessor;

	/**
	 * Defaults to ascending; only the full constructor overwrites it, so the shorter constructor
	 * always yields an ascending column.
	 */
	private boolean asc = true;
		
	/**
	 * Cache for getTargetTemplate; nothing in this class resets it once it is set.
	 */
	private DocumentTemplate targetTemplate;
		
	/**
	 * Cache for getTargetIndex; stays null when no target template resolved, so the lookup is
	 * repeated on the next call.
	 */
	private Integer targetIndex;

	private Double columnWidth;

	private boolean autoTranslate;

	private String columnId;

	private ValueBasedFormats valueBasedFormats;

	private String numberFormat;

	private String sortKey;

	/**
	 * Cache of the expression's first field, filled on the first call to getFirstField; the null
	 * test is on the adapter, so the expression is asked only once.
	 */
	private StringAdapter firstField;

	private PeriodicColumnMode periodicColumnMode;

	private boolean periodsPlaceHolder;

	private String subCaption;
	
	private boolean isImported;

	private boolean importKey;

	private String lookupField;

	private String importColumn;

	private String defaultValue;

	private String pattern;

	private ValueList mapping;
	
	private boolean pageBreak;
	
	
	
	/**
	 * with page break, autotranslate and valuebasedformatting
	 */
	public ReportColumn(ReportDefinition definition, DocumentCaptionPathProcessor captionPathProcessor, String fieldName, 
			boolean visible, boolean flat, Aggregator.Type aggregate, boolean group, boolean pageBreak, String formula, String caption,
			int chartIndex, int chartData, int chartZData, int chartAnnotation, 
			boolean chartDiscriminator, ValueBasedFormats valueBasedFormats, String numberFormat, String sortKey, boolean asc,
			Double columnWidth, PeriodicColumnMode periodicColumnMode, boolean periodsPlaceHolder,
			boolean isImported, boolean importKey, String importColumn, String lookupField, ValueList mapping, 
			String defaultValue, String pattern, boolean autoTranslate, String columnId) {
		// Sets every field passed in; expression, validFormula, subCaption and the lookup caches
		// keep their defaults until parse, the setters or the lookups fill them.
		this.fieldName = fieldName;
		this.definition = definition;
		this.captionPathProcessor = captionPathProcessor;
		this.visible = visible;
		this.flat = flat;
		this.aggregate = aggregate;
		this.group = group;
		this.pageBreak = pageBreak;
		this.formula = formula;
		this.caption = caption;
		this.chartIndex = chartIndex;
		this.chartData = chartData;
		this.chartZData = chartZData;
		this.chartAnnotation = chartAnnotation;
		this.chartDiscriminator = chartDiscriminator;
		this.valueBasedFormats = valueBasedFormats;
		this.numberFormat = numberFormat;
		this.sortKey = sortKey;
		this.asc = asc;
		this.columnWidth = columnWidth;
		this.periodicColumnMode = periodicColumnMode;
		this.periodsPlaceHolder = periodsPlaceHolder;
		this.isImported = isImported;
		this.importKey = importKey;
		this.importColumn = importColumn;
		this.lookupField = lookupField;
		this.mapping = mapping;
		this.defaultValue = defaultValue;
		this.pattern = pattern;
		this.autoTranslate = autoTranslate;
		this.columnId = columnId;
	}
	
	/**
	 * with autotranslate
	 */
	public ReportColumn(ReportDefinition definition, DocumentCaptionPathProcessor captionPathProcessor, String fieldName, boolean visible, boolean flat, Aggregator.Type aggregate, boolean group, String formula, String caption,
							int chartIndex, int chartData, int chartZData, int chartAnnotation, boolean chartDiscriminator, PeriodicColumnMode periodicColumnMode, boolean periodsPlaceHolder,
							boolean isImported, boolean importKey, String importColumn, String lookupField, ValueList mapping, String defaultValue, String pattern, boolean autoTranslate, String columnId) {
		// Leaves pageBreak false and valueBasedFormats, numberFormat, sortKey and columnWidth
		// null, because this constructor takes no arguments for them.
		this.fieldName = fieldName;
		this.definition = definition;
		this.captionPathProcessor = captionPathProcessor;
		this.visible = visible;
		this.flat = flat;
		this.aggregate = aggregate;
		this.group = group;
		this.formula = formula;
		this.caption = caption;
		this.chartIndex = chartIndex;
		this.chartData = chartData;
		this.chartZData = chartZData;
		this.chartAnnotation = chartAnnotation;
		this.chartDiscriminator = chartDiscriminator;
		this.periodicColumnMode = periodicColumnMode;
		this.periodsPlaceHolder = periodsPlaceHolder;
		this.isImported = isImported;
		this.importKey = importKey;
		this.importColumn = importColumn;
		this.lookupField = lookupField;
		this.mapping = mapping;
		this.defaultValue = defaultValue;
		this.pattern = pattern;
		this.autoTranslate = autoTranslate;
		this.columnId = columnId;
	}

	public ReportColumn(ReportColumn column) {
		// Copies through the getters, so a null aggregate becomes AGG_NO in the copy. The parsed
		// expression, validFormula, subCaption and the cached target template, index and first
		// field are not copied, so the copy must be parsed again before lookups.
		this(
			column.getDefinition(),
			column.getCaptionPathProcessor(),
			column.getFieldName(), 
			column.isVisible(), 
			column.isFlat(), 
			column.getAggregate(), 
			column.getGroup(), 
			column.getPageBreak(),
			column.getFormula(), 
			column.getCaption(), 
			column.getChartIndex(), 
			column.getChartData(), 
			column.getChartZData(), 
			column.getChartAnnotation(), 
			column.isChartDiscriminator(), 
			column.getValueBasedFormats(), 
			column.getNumberFormat(), 
			column.getSortKey(), 
			column.getAsc(), 
			column.getColumnWidth(), 
			column.getPeriodicColumnMode(),
			column.getPeriodsPlaceHolder(), 
			column.isImported(), 
			column.getImportKey(), 
			column.getImportColumn(), 
			column.getLookupField(), 
			column.getMapping(), 
			column.getDefaultValue(), 
			column.getPattern(), 
			column.getAutoTranslate(),
			column.getColumnId()
		);
	}


	public String fieldName( Application application, boolean doLocalize ) {
		String fieldNamePrepared = fieldName;
		// Drops a trailing ellipsis: "Total..." has length 8, and substring(0, 5) gives "Total".
		if( fieldNamePrepared != null && fieldNamePrepared.endsWith( "..." ) )
			fieldNamePrepared = this.fieldName.substring( 0, fieldNamePrepared.length() - 3 );
		
		// A null name skips suffix removal and reaches the translation step as null.
		if( fieldNamePrepared != null ) {
			fieldNamePrepared = ReportUtils.removeFigureSuffix( fieldNamePrepared );
		}
		
		// Translates only when the caller asks and the definition is international; a
		// LocalizationException is swallowed, so the stripped but untranslated name is returned.
		if( doLocalize && definition.getInternational() ) {
			try {
				fieldNamePrepared = captionPathProcessor.translate( application, fieldNamePrepared );
			} catch( LocalizationException e ) {
				// keep the untranslated name
			}
		}
		return fieldNamePrepared;
	}
	
	
	public void parse( Application application ) throws ParseException {
		// A formula column parses its formula text, with null treated as the empty string; any
		// other column parses its cleaned field name unless ReportUtils reports it as a periods
		// column, in which case expression is left as it was.
		if( ReportUtils.isFormula( this.fieldName, application ) ) {
			String parseable = this.formula;
			if( this.formula == null ) {
				parseable = "";
			}
			
			parseable = ReportUtils.removeFigureSuffix( parseable );

			this.expression = Expression.parse( parseable );
			
		} else if( ! ReportUtils.isPeriods( this.fieldName, application ) ) {
			// Passes false so the expression is built from the untranslated name, whatever the
			// definition's international setting.
			String parseable = this.fieldName( application, false );
			parseable = ReportUtils.removeFigureSuffix( parseable );
			this.expression = Expression.parse( parseable );
		}
	}



	/**
	 * @return expression
	 */
	public Expression getExpression() {
		return expression;
	}


	/**
	 * @return int
	 */
	public int getChartIndex() {
		return chartIndex;
	}
	
	
	/**
	 * set chartIndex
	 */
	public void setChartIndex( int chartIndex ) {
		this.chartIndex = chartIndex;
	}	
	
	
	/**
	 * @return int
	 */
	public int getChartData() {
		return chartData;
	}
	
	
	/**
	 * set chartData
	 */
	public void setChartData( int chartData ) {
		this.chartData = chartData;
	}	
	
	
	/**
	 * @return int
	 */
	public int getChartZData() {
		return chartZData;
	}
	
	
	/**
	 * set chartZData
	 */
	public void setChartZData( int chartZData ) {
		this.chartZData = chartZData;
	}	
	
	
	/**
	 * @return int
	 */
	public int getChartAnnotation() {
		return chartAnnotation;
	}
	
	
	/**
	 * set chartAnnotation
	 */
	public void setChartAnnotation( int chartAnnotation ) {
		this.chartAnnotation = chartAnnotation;
	}	
	
	
	/**
	 * set group
	 */
	public void setGroup( boolean group ) {
		this.group = group;
	}	
	
	
	/**
	 * @return boolean
	 */
	public boolean isChartDiscriminator() {
		return chartDiscriminator;
	}
	
	
	/**
	 * set chartDiscriminator
	 */
	public void setChartDiscriminator( boolean ChartDiscriminator ) {
		this.chartDiscriminator = ChartDiscriminator;
	}	
	
	
	/**
	 * @return ValueBasedFormats
	 */
	public ValueBasedFormats getValueBasedFormats() {
		return valueBasedFormats;
	}
	
	
	/**
	 * set valueBasedFormats
	 */
	public void setValueBasedFormats( ValueBasedFormats valueBasedFormats ) {
		this.valueBasedFormats = valueBasedFormats;
	}


	/**
	 * @return numberFormat
	 */
	public String getNumberFormat() {
		return numberFormat;
	}


	/**
	 * set numberFormat
	 */
	public void setNumberFormat( String numberFormat ) {
		this.numberFormat = numberFormat;
	}


	/**
	 * @return sortKey
	 */
	public String getSortKey() {
		return sortKey;
	}


	/**
	 * set sortKey
	 */
	public void setSortKey( String sortKey ) {
		this.sortKey = sortKey;
	}


	public boolean getAsc() {
		return asc;
	}


	public void setAsc( boolean asc ) {
		this.asc = asc;
	}


	public void setCaption(String caption) {
		this.caption = caption;
	}


	/**
	 * Returns the raw stored name, including any "..." or figure suffix; fieldName(application,
	 * doLocalize) gives the cleaned form.
	 */
	public String getFieldName() {
		return fieldName;
	}


	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	public boolean isFlat() {
		return flat;
	}


	public void setFlat(boolean flat) {
		this.flat = flat;
	}


	public Aggregator.Type getAggregate() {
		// Callers never see null: a missing aggregate reads as AGG_NO.
		return aggregate == null ? Aggregator.Type.AGG_NO : aggregate;
	}


	public void setAggreagate( Aggregator.Type aggregate ) {
		this.aggregate = aggregate;
	}
	
	
	public void setAggreagate( byte aggregate ) {
		// Converts a numeric aggregate code to its Aggregator.Type through
		// Aggregator.aggregateName.
		this.aggregate = Aggregator.aggregateName( aggregate );
	}


	public boolean getGroup() {
		return group;
	}


	public String getFormula() {
		return formula;
	}


	public boolean getValidFormula() {
		return validFormula;
	}


	public void setValidFormula( boolean validFormula ) {
		this.validFormula = validFormula;
	}


	public String getCaption() {
		return caption;
	}
	
	
	public DocumentTemplate getTargetTemplate( DocumentTemplate source, boolean international, Translator translator ) throws NoSuchPathException {
		// Resolved once from the first field of the parsed expression. When the expression has no
		// first field, the template stays null and the lookup runs again on the next call.
		if( targetTemplate == null ) {
			String	fieldName = getFirstField();
			
			if( fieldName != null ) {
					
				// International definitions look the path up directly; otherwise the field path is
				// resolved through the translator's localized names.
				if( international ) {
					targetTemplate = source.getLinkedTemplate( new SimpleFieldPath( fieldName ), false );
				} else {
					targetTemplate = source.getLinkedTemplateLocalized( new SimpleFieldPath( fieldName ), translator, false );
				}
			}
		}
		return targetTemplate;
	}
	
	
	/**
	 * Caches the field's index in the target template. Gives -1 when the expression has no first
	 * field or the field cannot be found. When the field exists but no target template resolves,
	 * nothing is cached and the method returns -1.
	 */
	public int getTargetIndex( DocumentTemplate source, boolean international, Translator translator ) throws NoSuchPathException {
		if( targetIndex == null ) {
			String	fieldName = getFirstField();
			
			if( fieldName != null ) {
				DocumentField field = null;
		
				if( international ) {
					field = source.getLinkedField( new SimpleFieldPath( fieldName ) );
				} else {
					field = source.getLinkedFieldLocalized( new SimpleFieldPath( fieldName ), translator );
				}
				if( field != null ) {
		
					// Asking for the template here also fills the targetTemplate cache; the index
					// is then taken by the field's name within that template.
					DocumentTemplate template = getTargetTemplate( source, international, translator );
					if( template != null ) {
						targetIndex = new Integer( template.getIndex( field.getName() ) );
					}
				} else {
					targetIndex = new Integer( -1 );
				}
			} else {
				targetIndex = new Integer( -1 );
			}
		}
		
		// Because of this fallback, a column whose template did not resolve still reads as -1
		// without caching that value.
		return targetIndex == null ? -1 : targetIndex.intValue();
	}


	private String getFirstField() {
		if( firstField == null ) {
			// Throws a NullPointerException if parse has not yet set the expression, so every
			// caller of this method depends on parse having run.
			firstField =  new StringAdapter( getExpression().getFirstField() );
		}
		return firstField.getString();
	}



	/**
	 * @return columnWidth
	 */
	public Double getColumnWidth() {
		return columnWidth;
	}
	
	
	
	/**
	 * set columnWidth
	 */
	public void setColumnWidth( Double columnWidth ) {
		this.columnWidth = columnWidth;
	}	
	
	
	/**
	 * @return periodicColumnMode
	 */
	public PeriodicColumnMode getPeriodicColumnMode() {
		return periodicColumnMode;
	}	
	
	
	
	/**
	 * set periodicColumnMode
	 */
	public void setPeriodicColumnMode( PeriodicColumnMode periodicColumnMode ) {
		this.periodicColumnMode = periodicColumnMode;
	}


	public boolean getPeriodsPlaceHolder() {
		return periodsPlaceHolder;
	}
	
	
	public void setPeriodsPlaceHolder( boolean periodsPlaceHolder ) {
		this.periodsPlaceHolder = periodsPlaceHolder;
	}	
	
	
	/**
	 * @return reportDefinition
	 */
	public ReportDefinition getDefinition() {
		return definition;
	}	

	
	public DocumentCaptionPathProcessor getCaptionPathProcessor() {
		return captionPathProcessor;
	}	


	public TimePeriod getTimePeriod() {
		// Always null in this class.
		return null;
	}


	public TimeInterval getTimeInterval() {
		// Always null in this class.
		return null;
	}
	
	
	/**
	 * @return string 
	 */
	@Override
	public String toString() {
		// For example, field "Sum" with formula "a+b" gives "Sum a+b"; both null gives the empty
		// string.
		return ( fieldName==null? "" : fieldName ) + ( formula==null? "" : " " + formula ); 
	}

	
	/**
	 * @return subCaption
	 */
	public String getSubCaption() {
		return subCaption;
	}
	
	
	/**
	 * set subCaption
	 */
	public void setSubCaption( String subCaption ) {
		this.subCaption = subCaption;
	}


	public void setFieldName( String fieldName ) {
		// Does not clear the parsed expression or the cached first field, target template and
		// index, so these still reflect the old name until parse runs and the caches are empty.
		this.fieldName = fieldName;
	}

	
	public boolean isImported() {
		return isImported;
	}


	public boolean getImportKey() {
		return importKey;
	}


	public String getLookupField() {
		return lookupField;
	}


	public String getImportColumn() {
		return importColumn;
	}


	public String getDefaultValue() {
		return defaultValue;
	}


	public String getPattern() {
		return pattern;
	}


	public ValueList getMapping() {
		return mapping;
	}


	public boolean getPageBreak() {
		return pageBreak;
	}


	public void setPageBreak( boolean pageBreak ) {
		this.pageBreak = pageBreak;
	}	

	
	public boolean getAutoTranslate() {
		return autoTranslate;
	}


	public void setAutoTranslate( boolean autoTranslate ) {
		this.autoTranslate = autoTranslate;
	}
	

	public String getColumnId() {
		return columnId;
	}




}
