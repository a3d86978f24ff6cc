package com.cyteto.v20.gui.velocity.engine;

import com.cyteto.bsm.webgui.util.DocumentBasedEntity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
  * Provides utility functions for the velocity engine
  */
public final class RenderingUtils implements Constants {
	
	/**
	 * Template helper bound to one application. The date format cache and temp map are instance
	 * state and are not synchronized.
	 */
	private Application application;

	public RenderingUtils( Application application ){
		this.application = application;
	}
	
	/**
	 * Translates the key to the appropriate language.
	 */
	public String toolTip( String l ){
		return application.getCaption( "Tooltip", l );
	}
  
	/**
	 * Translates the key to the appropriate language.
	 */
	public String translate( String l ){
		return application.getCaption( "System", l );
	}

    /**
     * Translates the key to the appropriate language.
     * Use this method to translate a caption using another category than 'System'.
     * @param category       Language category
     * @param caption        Caption to be l10ned 
     */
    public String translate( String category, String caption ){
        return application.getCaption( category, caption );
    }
    
	/**
	 * Translates the key to the appropriate language.
	 * Use this method to translate a caption using another category than 'System'.
     * @param category       Language category
	 * @param caption        Caption to be l10ned 
	 */
	public String translate( String category, int caption ){
		// The number is turned into text and looked up as a caption key.
		return application.getCaption( category, "" + caption );
	}
	
	/**
	 * Prints the value with the given number of precision digits.
	 */
    public static String printPrecision(double value, int precisionDigits){
		return StringUtils.printPrecision( value, precisionDigits );
	}
	
	/**
	 * Returns null instead of throwing when the document cannot be loaded; the error is logged.
	 */
	public DocumentBasedEntity loadEntity( DocumentLink documentLink ){
		try {
			return new DocumentBasedEntity( application.getDocument( documentLink ));
		} catch( Exception e ){
			application.log( e );
			return null;
		}
	}
	
	/**
	 * Returns "cursor:hand" or "cursor:pointer", dependending 
	 * on the client browser's class.
	 */
	 public String mousePointerStyle(){
	 	// Browser class 1 gets "cursor:hand" and every other class gets "cursor:pointer".
	 	return application.getBrowserClass() == BROWSER_CLASS_IE ? "cursor:hand" : "cursor:pointer";
	}
	
	 /**
	 * Converts a byte into an Integer.
	 */
	 public Integer toInt( byte b ){
		 return new Integer( b );
	}

	/*
	 * Data pool to exchange data between different
	 * layers in the Rendering process (e. g. from
	 * the controller to the engine.
	 */
	 protected Map<String,Object> tempData = 
		 new HashMap<String,Object>();
	
	/*
	 * Private date format cache
	 */
	private Map<String,DateFormat> dateFormatCache 
		= new HashMap<String,DateFormat>();
		 
	 public void setTemp( String name, Object o ){
		tempData.put( name, o );
	 }
	
	 public Object getTemp( String name ){
		return tempData.get( name );
	 }
	
	/**
	 * Keys are the translated captions and values are the original items, so iterating the map
	 * lists items in locale-aware caption order. Items whose captions are equal collapse into one
	 * entry, and the last one wins.
	 */
	@SuppressWarnings("unchecked")
	public SortedMap sort( Collection collection, String captionsCategory ){
		return sort( collection.iterator(), captionsCategory );
	}
	
	 @SuppressWarnings("unchecked")
	 public SortedMap<String,String> sort( Iterator iterator, String captionsCategory ){
	 		
		 SortedMap<String,String> result = 
			 new TreeMap<String,String>( Collator.getInstance( application.getLocale() ));
	 	 	
	 	while( iterator.hasNext()){
	 		
	 		String item = iterator.next().toString();
	 		result.put( application.getCaption( captionsCategory, item ), item );
	 		
	 	}
	 	
	 	return result;
	 	
	 }
	 
	 public Translator getTranslator(){
	 	return application;
	 }
	 
	 /*
	  * Cuts a string to the specified length to fit, using the
	  * default mode (cutting in the middle of the string).
	  */
	 public String cut( String text, int max ){
	 	return StringUtils.cutToFit( text, max, StringUtils.CUT_MIDDLE, "...");
	 }
	 
	 /**
	  * Formats the DateTime according to the given format string
	  */
	 public String format( Application application, DateTime date, String format ){
	 	return format( application, date.getTime(), format );
	 }
	 
	 /**
	  * Formats the Date according to the given format string
	  */
	 public String format( Application application, Date date, String format ){
 	
	 	// weekday names come from the captions
	 	if( format.equals( "EEEEE" )){
	 		return formatWeekday( application, date );
	 	}
	 	
	 	// month names come from the captions
	 	else if( format.equals( "MMMM yyyy" )){
	 		return formatMonthAndYear( application, date );
	 	}
	 	
	 	DateFormat dateFormat = dateFormatCache.get( format );
	 	Locale locale = application.getLocale();
	 	
	 	if( dateFormat == null ){
	 		dateFormat = new SimpleDateFormat( format, locale );
	 		dateFormatCache.put( format, dateFormat );
	 	}
	 	
	 	return dateFormat.format( date );
	 	
	 }
	 
	 /**
	  * Returns the weekday caption of the date.
	  */
	 public String formatWeekday( Application application, Date date ){
	 	
	 	DateTime dateTime = new DateTime( date );
	 	
	 	// DAY_OF_WEEK runs from 1 (Sunday) to 7 and is used directly as the caption key.
	 	int day = dateTime.get( Calendar.DAY_OF_WEEK );
	 	
	 	return application.getCaption( "Value.Weekday", "" + day );
	 	
	 }
		 
	 /**
	 * Formats a Date as a Month name (like "January") followed by
	 * a blank and the calendar year, like "2009".
	 */	
	private String formatMonthAndYear(Application application, Date date) {
		
		 DateTime dateTime = new DateTime( date );
		 
		// Calendar.MONTH is zero-based, so January looks up key "0".
		int month = dateTime.get( Calendar.MONTH );
		String monthName = application.getCaption( "Value.Month", "" + month ); 
		
		int year = dateTime.get( Calendar.YEAR );
		return monthName + " " + NumberUtils.formatInt( year );
		
	}
	      
	 static public boolean isFirstOfMonth( Date date ){return DateUtils.isFirstOfMonth( date );}
	 static public boolean isFirstOfWeek( Date date ){return DateUtils.isFirstOfWeek( date );}
	 static public boolean isWeekend( Date date ){return DateUtils.isWeekend( date );}
	 public boolean isToday( Date date ){return DateUtils.isToday( application.getLocalTime(), date );}
	 
	 public String imageUrl( String imageName ){
		 
		 // Only servlet applications prefix the image alias; otherwise the name is returned
		 // unchanged.
		 if( application instanceof ServletApplication )
			 return ((ServletApplication)application).getImageAlias() + imageName; 
		 else
			 return imageName;
		 
	 }
	 
	 static public String imageFromIcon( String icon ){
		 return ImageUtils.imageFromIcon( icon );
	 }
	 
	 /**
	  * Unicode to HTML
	  */
	 static public String uni2html( String value ){
		 return EncodingManager.getInstance().unicode2browser( value );
	 }
	 
	 /**
	  * This function translates unicode (UTF-8) characters found in the 
	  * given string to the escape sequence required for transportation
	  * to the browser. Please note the string you get as a return value
	  * cannot be shown on a web page, since we did not escape the 
	  * html stuff.
	  */
	 static public String uni2js( String value ){
		 return EncodingManager.getInstance().unicode2javascript( value );
	 }
	 
}
