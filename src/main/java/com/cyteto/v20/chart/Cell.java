package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.util.Hashtable;

/**
 * This class provides a cell of a spread sheet
 */
public class Cell {
	
	private int rowSpan = 1;
	private int colSpan = 1;
	
	/**
	 * Cell types
	 */
  public static final int NUMBER = 1;
  public static final int TEXT = 2;
  public static final int DATETIME = 3;
  
  /**
   * Format names as used by the "FORMAT" property
   */
  public static final String INTEGER = "INTEGER";
  public static final String DOUBLE = "DOUBLE";
  public static final String DATE = "DATE";
  public static final String FULLDATE = "FULLDATE";
  public static final String TIME = "TIME";
  
  /**
   * The cell's current spread sheet position
   */
  private Address address;

  /**
   * The cell's spread sheet
   */
  private SpreadSheet spreadSheet;
  
  /**
   * If the cell has a formula, it is stored here.
   */
  protected Formula formula;

  /**
   * The formula that computes the cell's properties, if there is one.
   */
  protected Formula propertyFormula;

  /**
   * This flag shows, whether the cell has been computed.
   */
  private boolean computed = false;

  /**
   * This flag shows, whether the cell's properties have been computed by
   * their property formulas.
   */
  private boolean propertyComputed = false;

  /**
   * If the cell has properties, they are stored here
   */
  private Hashtable properties;
  
  /**
   * The cell's content
   */
  private Value value;

  /**
   * The cell's format
   */
  private ValueFormat format;

  
  /**
   * Constructor for integer values
   */
  public Cell(int value) {
    // Every cell starts with rowSpan and colSpan set to 1.
    this (new Value(value));
  }


  /**
   * Constructor for long values
   */
  public Cell(long value) {
    this (new Value(value));
  }


  /**
   * Constructor for text values
   */
  public Cell(String value) {
    this (new Value(value));
  }


  /**
   * Constructor for float values
   */
  public Cell(float value) {
    this (new Value(value));
  }


  /**
   * Constructor for double values
   */
  public Cell(double value) {
    this (new Value(value));
  }


  /**
   * Constructor for datetime values
   */
  public Cell(DateTime value) {
    this (new Value(value));
  }


  /**
   * The most common constructor
   */
  public Cell(Value value) {
    this(value, (ValueFormat) null);
  }


  /**
   * A cell with value and format
   */
  public Cell(Value value, ValueFormat format) {
    this.value = value;
    this.format = format;
  }


  /**
   * @param type The result value type
   */
  public Cell(byte type, Formula formula) {
    this(type, formula, (ValueFormat) null);
  }
  
  
  /**
   * @param type The result value type
   */
  public Cell(byte type, Formula formula, ValueFormat format) {
    value = Value.create(type);
    this.formula = formula;
    this.format = format;
  }


  /**
   * A copy constructor, but does not copy format
   */
  public Cell(Cell cell) {
    // The Value object is copied, so setValue on one cell leaves the other unchanged. The
    // address, spreadsheet, format and computed flags are not copied.
    this.value = cell.value == null ? null : new Value( cell.value );
    this.formula = cell.formula;
    this.propertyFormula = cell.propertyFormula;
    if ( cell.properties != null ) {
      this.properties = (Hashtable) cell.properties.clone();
    }
  }
  
  
  public Cell(Value value, Cell cell) {
    this.value = value;
    if ( cell.properties != null ) {
      this.properties = (Hashtable) cell.properties.clone();
    }
  }


  /**
   * @param type The result value type
   */
  public Cell(int type, Formula formula, Cell cell) {
    this.value = Value.create(type);
    this.formula = formula;
    this.propertyFormula = cell.propertyFormula;
    if ( cell.properties != null ) {
      this.properties = (Hashtable) cell.properties.clone();
    }
  }
  

  /**
   * The formula is run once, on the first read. After that the stored value is returned even if
   * the inputs change.
   */
  public Value getValue() {
    compute();
    return value;
  }
  
  
  public void setValue(Value val) {
  	this.value.setValue(val);
  }


  public void setValue( int val ) {
    value.setValue( val );
  }

  
  public void setValue( long val ) {
    value.setValue( val );
  }

  
  public void setValue( DateTime val ) {
    value.setValue( val );
  }
  
  
  public void setValue( double val ) {
    value.setValue( val );
  }
  
  
  public void setValue( String val ) {
    value.setValue(val);
  }
  
  
  /**
   * Compute the current formula (if there is one)
   */
  private void compute() {
  	// The flag is set before computing, so a formula that reads this same cell gets the current
  	// value instead of looping forever.
  	if ( isFormula() && ! computed ) {
      computed = true;
      formula.compute( this );
    }
  }

  
  /**
   * Compute the property formula (if there is one)
   */
  public void computeProperties() {
    if ( propertyFormula != null && ! propertyComputed ) {
      // The flag is set first so that a property formula runs only once, even if it reads this
      // cell again.
      propertyComputed = true;
      propertyFormula.compute( this );
    }  	
  }


  /**
   * Simplified formatting without worksheet
   */
  public String format( Translator translator ) {
    return format(translator, null);
  }

  
  /**
   * Format the cell value
   */
  public String format( Translator translator, String worksheet ) {
  	// A given format takes priority over the type-based formatting below.
  	compute();
  	
  	// Special case, if this cell has a given format
  	if ( format != null ) {
  	  return format.format( translator, value );
  	}
  	
  	// If the cell is null, display nothing
    if ( value.isNull() ) {
      return "";
    }
    String result = null;
    
    // Type codes as defined in Value: 1 and 2 are numeric, 5 is date/time
    String format = getProperty("FORMAT");
    if ( getType() == Value.STRING ) {
      result = value.stringValue();
    } else if ( getType() == Value.INTEGER || getType() == Value.FLOAT ) {
      // Cell precision
      String precisionString =
        spreadSheet != null ? spreadSheet.getCellProperty(address, "PRECISION") : null;
      int precision = 
        precisionString != null ? Value.toInt( precisionString ) : 0;
      result = 
        StringUtils.printPrecision(value.doubleValue(), precision); 
    } else if ( getType() == Value.DATETIME ) {
      // A format property that matches none of the date names leaves the result null, which
      // becomes an empty string.
      if ( format == null ) {
        // Default format is the date only
        format = DATE;
      }
      if ( format.equals( FULLDATE ) ) {
        result = value.dateTimeValue().getDateTimeString();
      } else if ( format.equals( DATE ) ) {
        result = value.dateTimeValue().getDateString();
      } else if ( format.equals( TIME ) ) {
        result = value.dateTimeValue().getTimeString();
      }
    }
    if ( result == null ) {
      result = "";
    }
    // Line breaks are turned into HTML breaks, so the output is meant for HTML.
    result = StringUtils.change("\n", "<br>", result);

    return result;
  }
  
  
  public Address getAddress() {
    return address;
  }
  
  
  public void setAddress(Address address) {
    this.address = address;
  }
  
  
  /**
   * Sets a cell property. "rowspan" and "colspan" set the cell's span 
   * instead of being stored
   */
  public void setProperty(String property, String value) {
  	if ( properties == null ) {
  		properties = new Hashtable();
  	}
    // Span names are matched in any letter case and are never put into the properties table. All
    // other names are case sensitive.
    if ( property.toLowerCase().equals("rowspan") ) {
      setRowSpan(Value.toInt(value));
    } else if ( property.toLowerCase().equals("colspan") ) {
      setColSpan(Value.toInt(value));
    } else {
      // This one background colour value is always replaced with a fixed grey.
      if ( property.equals("BGCOLOR") && value.equals("#8bc5c5") ) {
        value = "#EEEEEE";
      }
      properties.put(property, value); 
    }
  }
  
  
  /**
   * Returns a cell property, or a default depending on the cell type
   */
  public String getProperty(String property) {
    String result = null;
    if ( properties != null ) {
      result = ((String) properties.get(property));
    }
    // The defaults are returned but never stored.
    if ( result == null ) {
      if ( getType() == Value.INTEGER
        || getType() == Value.FLOAT ) {
        if ( property.equals("ALIGN") ) {
          result = "RIGHT";
        }
        if ( property.equals("FORMAT") ) {
          result = getType() == Value.INTEGER ? INTEGER : DOUBLE;
        }
      }
      if ( getType() == Value.STRING && property.equals("ALIGN") ) {
        result = "LEFT";
      }
      if ( getType() == Value.DATETIME && property.equals("ALIGN") ) {
        result = "LEFT";
      }
    }
    return result;
  }
  
    
  public void setPropertyFormula(Formula propertyFormula) {
    this.propertyFormula = propertyFormula;
  }
  
  
  /**
   * Returns a value type as defined in Value
   */
  public byte getType() {
    return value.getType();
  }


  public boolean isFormula() {
    return formula != null;
  }


  public SpreadSheet getSpreadSheet() {
    return spreadSheet;
  }
  
  
  public SpreadSheet spreadSheet() {
    return spreadSheet;
  }
  
  
  public void setSpreadSheet(SpreadSheet spreadSheet) {
    this.spreadSheet = spreadSheet;
  }
  
  
  public void setFormat( ValueFormat format ) {
    this.format = format;
  }
  
  
  /**
   * Returns the value as a double
   */
  public double getNumber() {
    return value.doubleValue();
  }
  
  
  /**
   * For types other than 0, the number is taken from the formatted text, so precision and date
   * formatting affect the result. Type 0 always gives 0.
   */
  public double getNumber(String workSheet) {
    if ( getType() == Value.STRING ) {
      return 0;
    }
    compute();
    return Value.toDouble(format( NullTranslator.NO_TRANSLATION, workSheet ) );
  }
  
   
  /**
   * Returns the value as a String
   */
  public String getString() {
    return value.stringValue();
  }
  
  
  public void setProperties(Hashtable properties) {
    this.properties = properties;
  }
  
  
  public Hashtable getProperties() {
    return properties;
  }

  
  public int getX() {
    if ( address == null ) {
      return 0;
    } else {
      return address.getX();
    }
  }
  
  
  public int getY() {
    if ( address == null ) {
      return 0;
    } else {
      return address.getY();
    }
  }
  

  public String toString() {
    return format( NullTranslator.NO_TRANSLATION );
  }

  
  /**
   * Returns true when (x,y) lies inside the span rectangle. Example: a cell at (2,3) with colspan
   * 2 covers x 2 to 3.
   */
  public boolean overlaps(int x, int y) {
    if (x < getX()) {
      return false;
    }
    if (y < getY()) {
      return false;
    }
    int rowspan = getRowSpan();
    int colspan = getColSpan();
    if (x > getX() + colspan - 1) {
      return false;
    }
    if (y > getY() + rowspan - 1) {
      return false;
    }
    return true;
  }	 // overlaps


  public int getRowSpan() {
    return rowSpan;
  }

    
  public void setRowSpan(int rowSpan) {
    this.rowSpan = rowSpan;
  }

    
  public int getColSpan() {
    return colSpan;
  }

    
  public void setColSpan(int colSpan) {
    this.colSpan = colSpan;
  }


  public ValueFormat getFormat() {
    return format;
  }

  
}
