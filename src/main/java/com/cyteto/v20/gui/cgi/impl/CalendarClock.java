/*
 * Shows a month calendar with year and month scroll buttons and a label, and reports date changes
 * to listeners. setValue stores the current DateTime and rebuilds the whole table: a header row of
 * day names, then one row per week. In each week row, column 0 holds the week number and columns 1
 * to 7 hold Monday to Sunday. Each day links back with an "Id_<id>.Date" parameter. handle reads a
 * scroll button or a posted date, moves or replaces the value, calls setValue again and fires
 * notifyChange with "scroll" or "select". show prints the buttons and label, then the table from
 * the last setValue.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Link;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import org.apache.velocity.VelocityContext;

/**
 * <p>Human-optimized calendar and/or clock.</p>
 *
 */

public class CalendarClock extends PaneImpl implements InteractiveTag {

    // **********************************************************************

    /** Calendar (date) only */
    public static final byte CALENDAR = 0;

    /** Clock (time) only */
    public static final byte CLOCK = 1;

    /** Calendar (date) and clock (time) */
    public static final byte CALENDAR_CLOCK = 2;


    /** Look professional */
    public static final byte LF_STANDARD = 0;

    /** Look like a month browser */
    public static final byte LF_MONTH_BROWSER = 1;

    // **********************************************************************

    protected ServletApplication application;
    /**
     * Used in the button names and day links; handle matches parameter names against it.
     */
    public String id;
    /**
     * Changed in place by the scroll buttons and replaced when a date is posted; getValue returns
     * this same object.
     */
    protected DateTime value;
    protected byte type;
    protected ImageButton prevYear;
    protected ImageButton prevMonth;
    protected ImageButton nextMonth;
    protected ImageButton nextYear;
    protected Table calendarTable;
    protected Text text;
    protected Text redText;
    protected Text grayText;
    /**
     * Holds ExtendedActionListener objects; it stays null until the first addActionListener, which
     * notifyChange allows for.
     */
    protected Vector actionListeners;

    // **********************************************************************

    private byte lookAndFeel;
    /**
     * Cell backgrounds from the Selected, Shaded1, ListHeader and Shaded2 properties, used for the
     * current day, weekends, header cells and days outside the month.
     */
    private Color selected, holiday, header, off;
    private String[] monthNames;
    /**
     * Index 0 is Monday and 6 is Sunday, matching table columns 1 to 7.
     */
    private String[] dayNames;

    // **********************************************************************

    /**
     * <p>Create a new calendar and/or clock display. If no value is given,
     * the application's current time is used.</p>
     */

    public CalendarClock( ServletApplication application, DateTime value,
            byte type ) {
        super();
        this.application = application;
        this.value = value;
        this.type = type;
        this.application.registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );

        String imagePath = "images/";
        prevYear = new ImageButton( "Id_"+id+".PrevYear",
                imagePath+"scroll_prev_b1_lightgray_16.gif");
        prevMonth = new ImageButton( "Id_"+id+".PrevMonth",
                imagePath+"scroll_prev_b1_lightgray_16.gif");
        nextMonth = new ImageButton( "Id_"+id+".NextMonth",
                imagePath+"scroll_next_b1_lightgray_16.gif");
        nextYear = new ImageButton( "Id_"+id+".NextYear",
                imagePath+"scroll_next_b1_lightgray_16.gif");

        text = new Text();
        // Both are built from text and then recoloured: red for Sunday numbers, light gray for the
        // next month's fill days.
        redText = new Text( text );
        redText.setColor( Color.red );

        grayText = new Text( text );
        grayText.setColor( Color.lightGray );

        
    	selected = application.getSystemProperty("Selected").colorValue();
    	holiday = application.getSystemProperty("Shaded1").colorValue();
    	header = application.getSystemProperty("ListHeader").colorValue();
    	off = application.getSystemProperty("Shaded2").colorValue();
    	
        monthNames = new String[12];
        monthNames[0] = application.getCaption( "System", "JAN" );
        monthNames[1] = application.getCaption( "System", "FEB" );
        monthNames[2] = application.getCaption( "System", "MAR" );
        monthNames[3] = application.getCaption( "System", "APR" );
        monthNames[4] = application.getCaption( "System", "MAY" );
        monthNames[5] = application.getCaption( "System", "JUN" );
        monthNames[6] = application.getCaption( "System", "JUL" );
        monthNames[7] = application.getCaption( "System", "AUG" );
        monthNames[8] = application.getCaption( "System", "SEP" );
        monthNames[9] = application.getCaption( "System", "OCT" );
        monthNames[10] = application.getCaption( "System", "NOV" );
        monthNames[11] = application.getCaption( "System", "DEC" );

        dayNames = new String[7];
        dayNames[0] = application.getCaption( "System", "MON" );
        dayNames[1] = application.getCaption( "System", "TUE" );
        dayNames[2] = application.getCaption( "System", "WED" );
        dayNames[3] = application.getCaption( "System", "THU" );
        dayNames[4] = application.getCaption( "System", "FRI" );
        dayNames[5] = application.getCaption( "System", "SAT" );
        dayNames[6] = application.getCaption( "System", "SUN" );

        // Builds the first table; a null value is replaced there.
        setValue( value );
    }

    // **********************************************************************

    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, 
    		String extra, boolean supportGui4 ) throws GuiRuntimeException { 
        application.addInteractiveTag( this );
        prevYear.show( guiRuntime, parentContext, null, supportGui4 );
        prevMonth.show( guiRuntime, parentContext, null, supportGui4 );
        if (lookAndFeel==LF_STANDARD) {
            text.setText( " &nbsp; "+value.getDateString()+" &nbsp; " );
        } else if (lookAndFeel==LF_MONTH_BROWSER) {
            // Calendar.MONTH is zero-based, so it indexes monthNames directly; index 0 gives the
            // JAN caption, followed by the year number.
            text.setText( " &nbsp; "+monthNames[value.get(Calendar.MONTH)]+
                    ", "+value.get(Calendar.YEAR)+" &nbsp; " );
        }

        text.show( guiRuntime, parentContext, null, supportGui4 );
        nextMonth.show( guiRuntime, parentContext, null, supportGui4 );
        nextYear.show( guiRuntime, parentContext, null, supportGui4 );

        guiRuntime.getOut().println( "<BR>" );
        // Day links are passed through rewriteURLs with the application before the table is
        // printed.
        calendarTable.rewriteURLs( application );
        calendarTable.show( guiRuntime, parentContext, null, supportGui4 );
    }

    // **********************************************************************

    public void setValue( DateTime newValue ) {
        // Each call discards the previous table and builds a new one, so no cells from an earlier
        // month remain.
        this.value = newValue;
        // Falls back to the application's current time, so value is never null after this line.
        if (this.value == null) this.value = application.now();
        
        // Init calendar table
        this.calendarTable = new Table();
        this.calendarTable.setCellpadding( 1 );
        this.calendarTable.setCellspacing( 2 );
        this.calendarTable.setBgcolor( Color.WHITE );

        // Create header
        for (int i = 0 ; i < 7 ; i++) {
            // Row 0 holds the day names in columns 1 to 7; cell 0,0 is filled further down.
            this.calendarTable.addCell( i+1, 0, new Tablecell( 1, 1,
                    new Text( this.text, dayNames[i] ) ) );
        }

        // Set back to the Monday of the first week of the month
        DateTime iterator = new DateTime( this.value );
        // Steps back from the 1st to the Monday on or before it. If the 1st is a Wednesday, two
        // steps land in the previous month, so the first row shows that month's last days.
        iterator.set( Calendar.DAY_OF_MONTH, 1 );
        while (iterator.get( Calendar.DAY_OF_WEEK )!=Calendar.MONDAY) {
            iterator.add( Calendar.DAY_OF_WEEK, -1 );
        }
        
        // Check week-by-week, day-by-day
        int thisDay = value.get(Calendar.DAY_OF_MONTH);
        int thisMonth = value.get(Calendar.MONTH);
        // December wraps to JANUARY, so the loop still ends when the iterator reaches the
        // following year.
        int nextMonth = (thisMonth==Calendar.DECEMBER? Calendar.JANUARY:thisMonth+1);
        int column = 0, row = 1;
        // Previous-month days in the first row also pass this test, because only the next month
        // ends the loop.
        while (iterator.get( Calendar.MONTH )!=nextMonth) {
            int month = iterator.get( Calendar.MONTH );
            int dayOfMonth = iterator.get( Calendar.DAY_OF_MONTH );
            int dayOfWeek = iterator.get( Calendar.DAY_OF_WEEK );
            // Every row starts with the week number in column 0, so day cells use columns 1 to 7.
            if (column==0) {
                // Week#
                this.calendarTable.addCell( column, row, new Tablecell( 1, 1,
                        new Text( this.text, ""+iterator.get(
                        Calendar.WEEK_OF_YEAR ) ) ) );
                column++;
            }
            // Day
            String href = this.application.getServletURL()+
                    "?Id_"+getId()+".Date="+iterator.getDateString();
            
            // Column 7 is Sunday and is drawn with redText.
            if (column==7) {
                Link link = new Link( new Text( this.redText,
                    ""+dayOfMonth ),href );
                this.calendarTable.addCell( column, row, new Tablecell( 1, 1,
                link ) );
            } else {
                Link link = new Link( new Text (this.text,
                    ""+dayOfMonth ),href );
                this.calendarTable.addCell( column, row, new Tablecell( 1, 1,
                    link ) );
            }
            // Order of precedence: the current day first, then Saturday and Sunday, then days
            // outside the value's month. Other weekdays keep the table's white.
            if (dayOfMonth==thisDay && month==thisMonth) {
                this.calendarTable.getCell( column, row ).setBgcolor(
                    this.selected );
            } else if (dayOfWeek==Calendar.SATURDAY ||
                    dayOfWeek==Calendar.SUNDAY) {
                this.calendarTable.getCell( column, row ).setBgcolor(
                    this.holiday );
            } else if (month!=thisMonth) {
                this.calendarTable.getCell( column, row ).setBgcolor(
                    this.off );
            }
            iterator.add( Calendar.DAY_OF_MONTH, 1 );

            // Wrap to the next week row after Sunday
            if (++column>7) {
                // After Sunday the counter reaches 8, so the next day starts a new row at column 0
                // with its week number.
                column = 0;
                row++;
            }
        }

        // Add complementary days of next month, if the first day of next
        // month is not also the first day of the week
        int day = 1;
        // If the month ends on a Sunday, column is already 0 and nothing is added. Otherwise the
        // last row is filled from the current column to 7 with next-month days numbered from 1.
        // For a month ending on a Wednesday, column is 4, so Thursday to Sunday get 1 to 4.
        for (int i = column ; column!=0 && i < 8 ; i++) {
            String href = this.application.getServletURL()+
                    "?Id_"+getId()+".Date="+iterator.getDateString();
            Link link = new Link( new Text( this.grayText, ""+day ),href );
            Tablecell cell = new Tablecell( 1, 1, link );
            cell.setBgcolor( this.off );
            this.calendarTable.addCell( i, row, cell );
            day++;
            // The iterator advances too, so each fill link carries its own date.
            iterator.add( Calendar.DAY_OF_MONTH, 1 );
        }
        
        // Month name
        if (lookAndFeel==LF_STANDARD) {
            // The top-left cell shows the month name in LF_STANDARD and the CW caption in
            // LF_MONTH_BROWSER.
            this.calendarTable.addCell( 0,0, new Tablecell( 1, 1, new Text(
                this.text, monthNames[this.value.get(Calendar.MONTH)] ) ) );
        } else if (lookAndFeel==LF_MONTH_BROWSER) {
            this.calendarTable.addCell( 0,0, new Tablecell( 1, 1, new Text(
                this.text, application.getCaption( "System", "CW" ) ) ) );
        }

        // Align and size cells
        for (int x = 0 ; x < this.calendarTable.columns() ; x++) {
            Tablecell cell = this.calendarTable.getCell( x, 0 );
            if (cell!=null) {
                cell.setHAlign( "RIGHT" );
                if ( x == 0 ) cell.setSize( "16%" );
                else cell.setSize( "12%" );
            }
        }
        // Overrides the right alignment just set for the top-left cell.
        this.calendarTable.getCell( 0, 0 ).setHAlign( "LEFT" );

        // Color cells
        for (int i = 1 ; i < 8 ; i++) {
            Tablecell cell = this.calendarTable.getCell( i,0 );
            if (cell!=null) {
                cell.setBgcolor( this.header );
            }
        }
        for (int i = 1 ; i < this.calendarTable.rows() ; i++) {
            
            Tablecell cell = this.calendarTable.getCell( 0,i );
            if (cell!=null) {
                cell.setBgcolor( this.header );
            }
        }

    }

    // **********************************************************************

    public void notifyChange( String command ) {
        // Each event's command is the given word, a colon and value.getDateTimeString(). An
        // exception from one listener goes to ExceptionFormatter, and the rest are still called.
        for (int i = 0 ; this.actionListeners!=null &&
                i < this.actionListeners.size() ; i++) {
            ExtendedActionListener listener = (ExtendedActionListener)
                this.actionListeners.elementAt(i);
            try {
                listener.actionPerformed( new ActionEvent
                    ( this, ActionEvent.ACTION_PERFORMED, command+":"+
                    value.getDateTimeString() ) );
            } catch (Exception ex) {
                ExceptionFormatter.handle( ex );
            }
        }
    }

    // **********************************************************************

    public DateTime getValue() {
     return value;
    }

    // **********************************************************************

    /**
     * <p>ID of this application component.</p>
     */

    public String getId() {
        return id;
    }

    // **********************************************************************

    /**
     * <p>Set ID of this application component.</p>
     */

    public void setId( String id ) {
        this.id = id;
    }

    // **********************************************************************

    /**
     * <p>Handle data from a request</p>
     */

    public void handle( Request request ) {
        Iterator i = request.getParameterNames().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            if (name.indexOf(".")<3) continue;
            String currentId = name.substring( 3,
                name.indexOf( "." ) );
            if (!currentId.equals(getId())) continue;
            String valueString = request.get( name );
            // Keeps only the text after the first dot, so "Id_cal.NextYear" becomes "NextYear".
            name = name.substring( name.indexOf( "." )+1 );
            // Prefix tests also accept names with more text after the button name. The first
            // scroll match ends the loop.
            if (name.startsWith("PrevYear")) {
                // The value is changed in place and handed back to setValue, so the table is
                // rebuilt for the new month.
                this.value.add( Calendar.YEAR, -1 );
                setValue( value );
                notifyChange( "scroll" );
                break;
            } else if (name.startsWith("PrevMont")) {
                this.value.add( Calendar.MONTH, -1 );
                setValue( value );
                notifyChange( "scroll" );
                break;
            } else if (name.startsWith("NextMonth")) {
                this.value.add( Calendar.MONTH, 1 );
                setValue( value );
                notifyChange( "scroll" );
                break;
            } else if (name.startsWith("NextYear")) {
                this.value.add( Calendar.YEAR, 1 );
                setValue( value );
                notifyChange( "scroll" );
                break;
            } else if (name.equals("Date")) {
                try {
                    // If parsing throws, value keeps its previous object and no select event is
                    // sent; the loop goes on either way.
                    this.value = new DateTime( valueString, false );
                    setValue( value );
                    notifyChange( "select" );
                } catch (Exception ex) {
                    // Date format unknown or wrong components
                }
            }
        }
    }

    // **********************************************************************

    public void addActionListener( ExtendedActionListener listener ) {
        // The list is created on first use.
        if (this.actionListeners==null) {
            this.actionListeners = new Vector();
        }
        this.actionListeners.addElement( listener );
    }

    // **********************************************************************

    public byte getLookAndFeel() {
        return lookAndFeel;
    }

    // **********************************************************************

    public void setLookAndFeel( byte lookAndFeel ) {
        // The table is not rebuilt here; the change reaches the label at the next show and the
        // table after the next setValue.
        this.lookAndFeel = lookAndFeel;
    }


}
