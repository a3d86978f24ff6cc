package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Calendar;

/**
 * Creates and paints a time scale on an {@link ImageMaker}.
 */
public class TimeScale {


    /**
     * The {@link ImageMaker} into which the timescale is painted.
     */
    ImageMaker imageMaker;


    /**
     * The {@link Translator} for captions.
     */
    private Translator translator;


    /**
     * The absolute horizontal start coordinate of the timescale.
     * That is where the leftmost edge of the timeline begins.
     */
    private int x;


    /**
     * The absolute vertical start coordinate of the timescale.
     */
    private int y;


    /**
     * The width of the timescale. That is the width of the timeline.
     */
    private int width;


    /**
     * The height of the entire timescale drawing.
     */
    private int height;


    /**
     * The start time (left edge) of the timescale.
     */
    private DateTime start;


    /**
     * The end time (right edge) of the timescale.
     */
    private DateTime end;


    /**
     * The current top of the year bar
     */
    private int yYear1;


    /**
     * The current bottom of the year bar
     */
    private int yYear2;


    /**
     * The current top of the month bar
     */
    private int yMonth1;


    /**
     * The current bottom of the month bar
     */
    private int yMonth2;


    /**
     * The current top of the week bar
     */
    private int yWeek1;


    /**
     * The current bottom of the week bar
     */
    private int yWeek2;


    /**
     * The current top of the day bar
     */
    private int yDay1;


    /**
     * The current bottom of the day bar
     */
    private int yDay2;


    /**
     * The current top of the hour bar
     */
    private int yHour1;


    /**
     * The current bottom of the hour bar
     */
    private int yHour2;


    /**
     * The current color of the first type of cell
     */
    private Color year1Color;


    /**
     * The current color of the second type of cell
     */
    private Color year2Color;


    /**
     * The current color of the first type of cell
     */
    private Color month1Color;


    /**
     * The current color of the second type of cell
     */
    private Color month2Color;


    /**
     * The current color of the first type of cell
     */
    private Color week1Color;


    /**
     * The current color of the second type of cell
     */
    private Color week2Color;


    /**
     * The color of the cells in the day bar if the day is a regular weekday
     */
    private Color weekdayColor;


    /**
     * The color of the cells in the day if the day is a weekend day
     */
    private Color weekendColor;


    /**
     * The color of the cells in the hour bar if they represent night hours
     */
    private Color nightHourColor;


    /**
     * The color of the cells in the hour bar if they represent day hours
     */
    private Color dayHourColor;


    /**
     * The color of the cell in the hour bar if it represents the noon hour
     */
    private Color noonColor;


    /**
     * Padding for the time text in the cells
     */
    private static final int inset = 2;


    /**
     * Flag for months to display the year as well
     */
    private boolean monthWithYear = false;


    /**
     * The font metrics of the font currently selected to draw scales.
     */
    private FontMetrics fontMetrics;


    /**
     * Beginning of daytime
     */
    private Time morning;


    /**
     * Beginning of nighttime
     */
    private Time evening;


    /**
     * Creates a new time scale and paints it onto an {@link ImageMaker}.
     */
    public TimeScale (
            Translator translator,
            ImageMaker imageMaker,
            DateTime start,
            DateTime end,
            int x,
            int y,
            int width,
            int height,
            Time morning,
            Time evening) {
        this (
                translator,
                imageMaker,
                start,
                end,
                x,
                y,
                width,
                height,
                morning,
                evening,
                new Color (157, 195, 209),
                Color.white,
                Color.lightGray,
                Color.white,
                new Color (0, 204, 153),
                Color.white
        );
    }


    /**
     * Creates a new time scale and paints it onto an {@link ImageMaker}.
     */
    public TimeScale (
            Translator translator,
            ImageMaker imageMaker,
            DateTime start,
            DateTime end,
            int x,
            int y,
            int width,
            int height,
            Time morning,
            Time evening,
            Color year1Color,
            Color year2Color,
            Color month1Color,
            Color month2Color,
            Color week1Color,
            Color week2Color) {
        this (
                translator,
                imageMaker,
                start,
                end,
                x,
                y,
                width,
                height,
                morning,
                evening,
                year1Color,
                year2Color,
                month1Color,
                month2Color,
                week1Color,
                week2Color,
                Color.white,
                new Color (203, 100, 100),
                new Color (101, 101, 214),
                Color.white,
                new Color (255, 204, 0)
        );
    }


    /**
     * Creates a new time scale and paints it onto an {@link ImageMaker}.
     */
    public TimeScale (Translator translator,
                      ImageMaker  imageMaker,
                      DateTime    start,
                      DateTime    end,
                      int         x,
                      int         y,
                      int         width,
                      int         height,
                      Time morning,
                      Time evening,
                      Color       year1Color,
                      Color       year2Color,
                      Color       month1Color,
                      Color       month2Color,
                      Color       week1Color,
                      Color       week2Color,
                      Color       weekdayColor,
                      Color       weekendColor,
                      Color       nightHourColor,
                      Color       dayHourColor,
                      Color       noonColor) {
        this.translator = translator;
        this.imageMaker = imageMaker;
        // Copies start and end so that later changes to the caller's objects cannot move the scale
        // after construction.
        this.start = new DateTime (start.getTime ().getTime ());
        this.end = new DateTime (end.getTime ().getTime ());
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.morning = morning;
        this.evening = evening;
        this.year1Color = year1Color;
        this.year2Color = year2Color;
        this.month1Color = month1Color;
        this.month2Color = month2Color;
        this.week1Color = week1Color;
        this.week2Color = week2Color;
        this.weekdayColor = weekdayColor;
        this.weekendColor = weekendColor;
        this.nightHourColor = nightHourColor;
        this.dayHourColor = dayHourColor;
        this.noonColor = noonColor;
        // The bar positions must be set before any draw method runs, because each draw method
        // skips its bar when its top is still -1.
        calculateYs ();
        drawYearScale ();
        drawMonthScale ();
        drawWeekScale ();
        drawDayScale ();
        drawHourScale ();
        imageMaker.setColor (Color.black);
        // The frame is drawn after the bars so that it stays on top. The width and height are
        // reduced by one so the outline fits inside the given area.
        imageMaker.drawRect (x, y, width - 1, height - 1);
    }


    /**
     * Calculates the vertical positioning of the time bars in the scale,
     * and the font.
     */
    private void calculateYs () {
        long timeSpan = end.getTime ().getTime () - start.getTime ().getTime ();
        // The span is converted from milliseconds to whole hours, so 14 days gives 2*7*24 = 336.
        timeSpan /= 3600000;
        yYear1 = -1;
        yYear2 = -1;
        yMonth1 = -1;
        yMonth2 = -1;
        yWeek1 = -1;
        yWeek2 = -1;
        yDay1 = -1;
        yDay2 = -1;
        yHour1 = -1;
        yHour2 = -1;
        boolean drawYear = true;
        // Spans of up to two weeks drop the year bar and show an hour bar instead. The year is
        // then appended to the month names so it stays visible.
        if (timeSpan <= 2*7*24)  {
            drawYear = false;
            monthWithYear = true;
        }
        // The height is split into four equal bars whether or not the year bar is shown. For
        // example, a height of 90 gives round(22.5) = 23 per bar, so the four bars take 92 pixels.
        int scaleHeight = (int) Value.round (height / 4.0, 0);
        // The font must fit within a bar less the text inset. This can be null if no font size
        // fits, and then every bar is painted without captions.
        this.fontMetrics = createFontForHeight (scaleHeight - inset);
        int currentY = y;
        if (drawYear) {
            yYear1 = currentY;
            currentY += scaleHeight;
        }
        yMonth1 = currentY;
        currentY += scaleHeight;
        yWeek1 = currentY;
        currentY += scaleHeight;
        yDay1 = currentY;
        currentY += scaleHeight;
        if (!drawYear) {
            yHour1 = currentY;
            currentY += scaleHeight;
        }
        // The bottoms are set even for bars that are not drawn. In that case the bottom becomes
        // scaleHeight - 1, but only the top is checked for -1.
        yYear2 = yYear1 + scaleHeight;
        yMonth2 = yMonth1 + scaleHeight;
        yWeek2 = yWeek1 + scaleHeight;
        yDay2 = yDay1 + scaleHeight;
        yHour2 = yHour1 + scaleHeight;
    }


    /**
     * Draws the year scale if necessary.
     */
    private void drawYearScale () {
        if (yYear1 == -1) {
            return;
        }
        DateTime thisStart = new DateTime (start.getTime ().getTime ());
        // Moves the first boundary to the start of the following year, so the first cell can be
        // partial while all later cells cover whole years.
        DateTime thisEnd = new DateTime (start.getTime ().getTime ());
        thisEnd.add (Calendar.YEAR, 1);
        thisEnd.set (Calendar.MONTH, 0);
        thisEnd.set (Calendar.DAY_OF_YEAR, 1);
        thisEnd.set (Calendar.HOUR_OF_DAY, 0);
        thisEnd.set (Calendar.MINUTE, 0);
        thisEnd.set (Calendar.SECOND, 0);
        // The last cell may end after end. Its right edge then maps past x + width, and the final
        // frame does not clip it.
        while (thisStart.compare (end) < 0) {
            int x1 = timeToPixel (thisStart);
            int x2 = timeToPixel (thisEnd);
            Color color = year1Color;
            // Adjacent years alternate between the two colors by the parity of the year number.
            if (isEven (thisStart, Calendar.YEAR)) {
                color = year2Color;
            }
            imageMaker.setColor (color);
            imageMaker.fillRect (x1, yYear1, x2 - x1, yYear2 - yYear1);
            imageMaker.setColor (Color.black);
            imageMaker.drawRect (x1, yYear1, x2 - x1, yYear2 - yYear1);
            if (this.fontMetrics != null) {
                imageMaker.setFont (this.fontMetrics.getFont ());
                String name = getNameOfYear (thisStart);
                int stringWidth = fontMetrics.stringWidth (name);
                // The caption is drawn only if it fits between the insets on both sides. Otherwise
                // the cell is left without text.
                if (x2 - x1 - 2*inset >= stringWidth) {
                    imageMaker.setColor (Color.black);
                    imageMaker.drawString (name, x1 + inset, yYear2 - inset);
                }
            }
            // The next cell starts on a fresh copy of the boundary, because thisEnd is then moved
            // forward in place.
            thisStart = new DateTime (thisEnd.getTime ().getTime ());
            thisEnd.add (Calendar.YEAR, 1);
        }
    }


    /**
     * Draws the month scale if necessary.
     */
    private void drawMonthScale () {
        if (yMonth1 == -1) {
            return;
        }
        DateTime thisStart = new DateTime (start.getTime ().getTime ());
        DateTime thisEnd = new DateTime (start.getTime ().getTime ());
        thisEnd.add (Calendar.MONTH, 1);
        // This aligns the end of the first cell to the first day of the next month. The loop then
        // steps by whole months.
        thisEnd.set (Calendar.DAY_OF_MONTH, 1);
        thisEnd.set (Calendar.HOUR_OF_DAY, 0);
        thisEnd.set (Calendar.MINUTE, 0);
        thisEnd.set (Calendar.SECOND, 0);
        while (thisStart.compare (end) < 0) {
            int x1 = timeToPixel (thisStart);
            int x2 = timeToPixel (thisEnd);
            Color color = month1Color;
            if (isEven (thisStart, Calendar.MONTH)) {
                color = month2Color;
            }
            imageMaker.setColor (color);
            imageMaker.fillRect (x1, yMonth1, x2 - x1, yMonth2 - yMonth1);
            imageMaker.setColor (Color.black);
            imageMaker.drawRect (x1, yMonth1, x2 - x1, yMonth2 - yMonth1);
            if (this.fontMetrics != null) {
                imageMaker.setFont (this.fontMetrics.getFont ());
                String name = getNameOfMonth (thisStart, monthWithYear);
                int stringWidth = fontMetrics.stringWidth (name);
                boolean shortName = false;
                // If the caption does not fit, it first drops the year, and after that the month
                // name is shortened one character at a time.
                if (x2 - x1 - 2*inset < stringWidth) {
                    // retry without the year
                    name = getNameOfMonth (thisStart, false);
                    stringWidth = fontMetrics.stringWidth (name);
                }
                // Each shortening step measures the text with the trailing period, because that is
                // how it will be drawn. If no characters are left, the loop stops.
                while (x2 - x1 - 2*inset < stringWidth && name.length () != 0) {
                    name = name.substring (0, name.length ()-1);
                    stringWidth = fontMetrics.stringWidth (name + ".");
                    shortName = true;
                }
                if (shortName) {
                    name = name + ".";
                }
                // Even when all characters are removed, a lone period is drawn only if it fits.
                if (x2 - x1 - 2*inset >= stringWidth) {
                    imageMaker.setColor (Color.black);
                    imageMaker.drawString (name, x1 + inset, yMonth2 - inset);
                }
            }
            thisStart = new DateTime (thisEnd.getTime ().getTime ());
            thisEnd.add (Calendar.MONTH, 1);
        }
    }


    /**
     * Draws the week scale if necessary.
     */
    private void drawWeekScale () {
        if (yWeek1 == -1) {
            return;
        }
        DateTime thisStart = new DateTime (start.getTime ().getTime ());
        DateTime thisEnd = new DateTime (start.getTime ().getTime ());
        thisEnd.add (Calendar.WEEK_OF_YEAR, 1);
        // Steps back from one week after start to the Monday, so that every later cell runs from
        // Monday to Monday.
        while (thisEnd.get (Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            thisEnd.add (Calendar.DAY_OF_MONTH, -1);
        }
        thisEnd.set (Calendar.HOUR_OF_DAY, 0);
        thisEnd.set (Calendar.MINUTE, 0);
        thisEnd.set (Calendar.SECOND, 0);
        while (thisStart.compare (end) < 0) {
            int x1 = timeToPixel (thisStart);
            int x2 = timeToPixel (thisEnd);
            Color color = week1Color;
            // The colors alternate by week-of-year parity. At a year change, two adjacent weeks
            // can get the same color, for example week 53 and week 1.
            if (isEven (thisStart, Calendar.WEEK_OF_YEAR)) {
                color = week2Color;
            }
            imageMaker.setColor (color);
            imageMaker.fillRect (x1, yWeek1, x2 - x1, yWeek2 - yWeek1);
            imageMaker.setColor (Color.black);
            imageMaker.drawRect (x1, yWeek1, x2 - x1, yWeek2 - yWeek1);
            if (this.fontMetrics != null) {
                // A cell no wider than both insets together has no room for any caption.
                if (x2 - x1 <= 2*inset) {
                    // not enough space to print at least one digit of week number
                } else {
                    // print at least one digit
                    imageMaker.setFont (this.fontMetrics.getFont ());
                    String name = getNameOfWeek (thisStart, true);
                    int stringWidth = fontMetrics.stringWidth (name);
                    if (x2 - x1 - 2 * inset >= stringWidth) {
                        imageMaker.setColor (Color.black);
                        imageMaker.drawString (name, x1 + inset, yWeek2 - inset);
                    } else {
                        // print short week name without "Week"
                        name = getNameOfWeek (thisStart, false);
                        stringWidth = fontMetrics.stringWidth (name);
                        if (x2 - x1 - 2 * inset >= stringWidth) {
                            imageMaker.setColor (Color.black);
                            imageMaker.drawString (name, x1 + inset, yWeek2 - inset);
                        }
                    }
                }
            }
            thisStart = new DateTime (thisEnd.getTime ().getTime ());
            thisEnd.add (Calendar.WEEK_OF_YEAR, 1);
        }
    }


    /**
     * Draws the day scale if necessary.
     */
    private void drawDayScale () {
        if (yDay1 == -1) {
            return;
        }
        DateTime thisStart = new DateTime (start.getTime ().getTime ());
        DateTime thisEnd = new DateTime (start.getTime ().getTime ());
        thisEnd.add (Calendar.DAY_OF_YEAR, 1);
        thisEnd.set (Calendar.HOUR_OF_DAY, 0);
        thisEnd.set (Calendar.MINUTE, 0);
        thisEnd.set (Calendar.SECOND, 0);
        boolean firstInterval = true;
        while (thisStart.compare (end) < 0) {
            int x1 = timeToPixel (thisStart);
            int x2 = timeToPixel (thisEnd);
            Color color = weekdayColor;
            int dayOfWeek = thisStart.get (Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                color = weekendColor;
            }
            // The first cell is always drawn, even if it is narrow. Once a later day is under 3
            // pixels wide, all days are too small to show, so the whole bar is cleared to white
            // and drawing stops.
            if (x2 - x1 < 2 + 1 && !firstInterval) {
                imageMaker.setColor (Color.white);
                imageMaker.fillRect (x, yDay1, width, yDay2 - yDay1);
                break;
            }
            firstInterval = false;
            imageMaker.setColor (color);
            imageMaker.fillRect (x1, yDay1, x2 - x1, yDay2 - yDay1);
            // Cell borders are drawn only when the cell is wider than 4 pixels. Otherwise the
            // black lines would cover the fill.
            if (x2 - x1 > 2 + 2) {
                imageMaker.setColor (Color.black);
                imageMaker.drawRect (x1, yDay1, x2 - x1, yDay2 - yDay1);
            }
            if (this.fontMetrics != null) {
                if (x2 - x1 <= 2 + 2) {
                    // not enough space to print at least one digit of day number
                } else {
                    // print at least one digit
                    imageMaker.setFont (this.fontMetrics.getFont ());
                    String name = getNameOfDay (thisStart, true);
                    int stringWidth = fontMetrics.stringWidth (name);
                    if (x2 - x1 - 2 * inset < stringWidth) {
                        // print short day name without weekday
                        name = getNameOfDay (thisStart, false);
                        stringWidth = fontMetrics.stringWidth (name);
                    }
                    if (x2 - x1 - 2 * inset >= stringWidth) {
                        imageMaker.setColor (Color.black);
                        imageMaker.drawString (name, x1 + inset, yDay2 - inset);
                    }
                }
            }
            thisStart = new DateTime (thisEnd.getTime ().getTime ());
            thisEnd.add (Calendar.DAY_OF_YEAR, 1);
        }
        imageMaker.setColor (Color.black);
        // The outline is drawn around the whole day bar. It still shows when the cells were
        // cleared by the early break.
        imageMaker.drawRect (x, yDay1, width, yDay2 - yDay1);
    }


    /**
     * Draws the hour scale if necessary.
     */
    private void drawHourScale () {
        if (yHour1 == -1) {
            return;
        }
        DateTime thisStart = new DateTime (start.getTime ().getTime ());
        DateTime thisEnd = new DateTime (start.getTime ().getTime ());
        // The first hour cell ends at the next full hour. Later cells step by one hour.
        thisEnd.add (Calendar.HOUR, 1);
        thisEnd.set (Calendar.MINUTE, 0);
        thisEnd.set (Calendar.SECOND, 0);
        boolean firstInterval = true;
        while (thisStart.compare (end) < 0) {
            int x1 = timeToPixel (thisStart);
            int x2 = timeToPixel (thisEnd);
            Color color = nightHourColor;
            int hourOfDay = thisStart.get (Calendar.HOUR_OF_DAY);
            // Hours in [morning, evening) use the day color. The minutes of morning and evening
            // are ignored.
            if (hourOfDay >= morning.getHours () && hourOfDay < evening.getHours ()) {
                color = dayHourColor;
            }
            // The noon hour overrides the day/night color, whatever the bounds of morning and
            // evening are.
            if (hourOfDay == 12) {
                color = noonColor;
            }
            // When hours become too narrow, the whole bar is filled with the color of the current
            // hour, not with white as in the day bar.
            if (x2 - x1 < 2 + 1 && !firstInterval) {
                imageMaker.setColor (color);
                imageMaker.fillRect (x, yHour1, width, yHour2 - yHour1);
                break;
            }
            firstInterval = false;
            imageMaker.setColor (color);
            imageMaker.fillRect (x1, yHour1, x2 - x1, yHour2 - yHour1);
            if (x2 - x1 > 2 + 2) {
                imageMaker.setColor (Color.black);
                imageMaker.drawRect (x1, yHour1, x2 - x1, yHour2 - yHour1);
            }
            if (this.fontMetrics != null) {
                imageMaker.setFont (this.fontMetrics.getFont ());
                String name = getNameOfHour (thisStart);
                int stringWidth = fontMetrics.stringWidth (name);
                if (x2 - x1 - 2 * inset >= stringWidth) {
                    imageMaker.setColor (Color.black);
                    imageMaker.drawString (name, x1 + inset, yHour2 - inset);
                }
            }
            thisStart = new DateTime (thisEnd.getTime ().getTime ());
            thisEnd.add (Calendar.HOUR, 1);
        }
        imageMaker.setColor (Color.black);
        imageMaker.drawRect (x, yHour1, width, yHour2 - yHour1);
    }


    /**
     * Returns the year-name of the specified date.
     *
     * @return The name
     */
    private static String getNameOfYear (DateTime date) {
        int number = date.get (Calendar.YEAR);
        return "" + number;
    }


    /**
     * Returns the month-name of the specified date.
     *
     * @return The name
     */
    private String getNameOfMonth (DateTime date, boolean withYear) {
        int number = date.get (Calendar.MONTH);
        String result = "";
        switch (number) {
            case Calendar.JANUARY : result = translator.getCaption ("System","JANUARY"); break;
            case Calendar.FEBRUARY : result = translator.getCaption ("System","FEBRUARY"); break;
            case Calendar.MARCH : result = translator.getCaption ("System","MARCH"); break;
            case Calendar.APRIL : result = translator.getCaption ("System","APRIL"); break;
            case Calendar.MAY : result = translator.getCaption ("System","MAY"); break;
            case Calendar.JUNE : result = translator.getCaption ("System","JUNE"); break;
            case Calendar.JULY : result = translator.getCaption ("System","JULY"); break;
            case Calendar.AUGUST : result = translator.getCaption ("System","AUGUST"); break;
            case Calendar.SEPTEMBER : result = translator.getCaption ("System","SEPTEMBER"); break;
            case Calendar.OCTOBER : result = translator.getCaption ("System","OCTOBER"); break;
            case Calendar.NOVEMBER: result = translator.getCaption ("System","NOVEMBER"); break;
            case Calendar.DECEMBER: result = translator.getCaption ("System","DECEMBER"); break;
        }
        if (withYear) {
            result = result + " " + getNameOfYear (date);
        }
        return result;
    }


    /**
     * Returns the week-name of the specified date.
     *
     * @return The name
     */
    private String getNameOfWeek (DateTime date, boolean longName) {
        int number = date.get (Calendar.WEEK_OF_YEAR);
        if (longName) {
            return translator.getCaption ("System", "WEEK") + " " + number;
        } else {
            return "" + number;
        }
    }


    /**
     * Returns the day-name of the specified date.
     *
     * @param withWeekday Whether to include the weekday name
     *
     * @return The name
     */
    private String getNameOfDay (DateTime date, boolean withWeekday) {
        int number = date.get (Calendar.DAY_OF_MONTH);
        if (withWeekday) {
            // This gives the day of the month followed by the short translated weekday name.
            return number + " " +  Weekday.forDate (date).getShortCaption ().toString (translator);
        } else {
            return "" + number;
        }
    }


    /**
     * Returns the hour-name of the specified date.
     *
     * @return The name
     */
    private static String getNameOfHour (DateTime date) {
        int number = date.get (Calendar.HOUR_OF_DAY);
        if (number < 10) {
            // Hours are zero-padded to two digits, so 7 becomes "07".
            return "0" + number;
        } else {
            return "" + number;
        }
    }


    /**
     * Returns the pixel offset on the x axis corresponding to the specified
     * time.
     *
     * @param date The time
     *
     * @return The pixel coordinate on the x axis
     */
    private int timeToPixel (DateTime date) {
        long totalTimeSpan = end.getTime ().getTime () - start.getTime ().getTime ();
        long dateTimeSpan = date.getTime ().getTime () - start.getTime ().getTime ();
        double pixelPerMSec = 0;
        // A zero-length span gives a scale of 0, so every time maps to x instead of causing a
        // division by zero.
        if (totalTimeSpan != 0) {
            pixelPerMSec = width / (double) totalTimeSpan;
        }
        // Times before start or after end map outside x to x + width. For example, with a width of
        // 700 over 7 days, the middle of day 2 maps to x + 150.
        return x + (int) Value.round (pixelPerMSec * dateTimeSpan, 0);
    }


    /**
     * Returns whether the number in the specified calendar field
     * of the specified date is even.
     */
    private boolean isEven (DateTime date, int unit) {
        int value = date.get (unit);
        // Integer division truncates, so this checks parity. For example, 7 / 2 * 2 = 6, which is
        // not 7.
        if ((value / 2) * 2 == value) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the metrics of the largest font with height smaller or equal
     * than fontHeight, or null if there is none.
     */
    private FontMetrics createFontForHeight (int fontHeight) {
        String fontName;
        // A system property can replace the default Dialog font family.
        fontName = System.getProperty ("DefaultGraphicsFont");
        if (fontName == null) {
            fontName = "Dialog";
        }
        Font font = new Font (fontName, Font.PLAIN, fontHeight);
        // The point size goes down until the font's line height, with leading, fits within
        // fontHeight. The first size that fits is returned.
        for (int size = fontHeight; size > 0; size--) {
            FontMetrics fontMetrics = GraphicsUtils.getFontMetrics (font);
            if (fontMetrics.getHeight () <= fontHeight) {
                return fontMetrics;
            }
            font = new Font (font.getName (), Font.PLAIN, size - 1);
        }
        return null;
    }


}
