/*
 * Renders horizontal bars, point symbols, captions and link arrows on numbered rows across a fixed
 * time window. Callers register items through the add overloads, which also raise linesCount to
 * the highest row used. draw() then derives the row geometry from linesCount and the height, and
 * paints background tiles, grid, bars, symbols, texts, links, optional handles and markers, and a
 * border, in that order. Every x position comes from timeToPixel, which maps the window from start
 * to end linearly onto x to x + width. Rows are 1-based: row n spans y + (n-1)*scaleHeight to y +
 * n*scaleHeight. An optional ImageMap collects a click rectangle for each item that carries a
 * clickable entry.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.GraphicsUtils;
import com.cyteto.v20.util.ImageMap;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.Time;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Draws time lines. A line can start and end at any point in time.
 * Lines can be drawn in three different stroke widths: full height,
 * clamped at the left and the right, and thin. An internal line is
 * drawn inside its line.
 *
 */
public class TimeLines {

    /**
     * Alignment codes for timeToPixel. Each code other than NO_ALIGN adds a fixed number of hours
     * to the date, but only when the date coordinate mode is not MODE_EXACT.
     */
    public static final byte NO_ALIGN = 0;

    /**
     * Adds the hour of the morning Time given to the constructor.
     */
    public static final byte ALIGN_MORNING = 1;

    /**
     * Adds NOON hours, so a midnight date lands on 12:00 of the same day.
     */
    public static final byte ALIGN_NOON = 2;

    /**
     * Adds the hour of the evening Time given to the constructor.
     */
    public static final byte ALIGN_EVENING = 3;

    /**
     * Adds a full 24 hours, so drawTiles can take the right edge of a day from the same date it
     * uses for the left edge.
     */
    public static final byte ALIGN_MIDNIGHT = 4;

    /**
     * Restored after each dashed break so that later lines are drawn solid again.
     */
    private static BasicStroke defaultStroke = new BasicStroke();

    private static BasicStroke dashedStroke;

    /**
     * Dashed stroke used to draw breaks.
     */
    static{

        // Dash pattern of 2 px drawn and 3 px skipped; the fallback loop in drawBreak reads this
        // same array.
        float dash1[] = {2.0f, 3.0f};

        // Width 2, butt caps, round joins, miter limit 1 and a dash phase of 2.
        dashedStroke = new BasicStroke(2.0f,
                                       BasicStroke.CAP_BUTT,
                                       BasicStroke.JOIN_ROUND,
                                       1.0f, dash1, 2.0f);

    }

    /**
     * Fraction of the row height left free above and below a bar; with a 20 px row, calculateYs
     * sets inset to 5.
     */
    private static final double INSET = 0.25f;

    /**
     * Bar height fraction applied to the row height minus both insets.
     */
    private static final double FULL_WIDTH = 1f;

    /**
     * Used for CLAMP and STREAK bars, so their end caps stick out above and below the body.
     */
    private static final double CLAMPED_WIDTH = 0.8;

    /**
     * Used for THIN bars, for any other unrecognised style, and for the inner span of an
     * InternalLine.
     */
    private static final double INTERNAL_WIDTH = 0.5f;

    /**
     * With a 20 px row, calculateYs asks createFontForHeight for a 15 px font.
     */
    private static final double FONT_HEIGHT = 0.75f;

    protected ImageMaker imageMaker;

    /**
     * Pixel rectangle of the chart; everything draw paints is clipped to it.
     */
    protected int x, y, width, height;

    /**
     * Visible time window; timeToPixel maps start to x and end to x + width.
     */
    protected DateTime start, end;

    /**
     * Highest row number seen so far; rows 1 to linesCount get space and grid lines.
     */
    protected int linesCount = 0;

    /**
     * Pixels per row, equal to height / linesCount; zero until calculateYs runs with at least one
     * row.
     */
    protected float scaleHeight;

    /**
     * Half the row height, truncated to whole pixels; it also sets the diamond radius, the
     * arrowhead size and the clamp size.
     */
    private int halfScale;

    protected int inset;

    protected boolean showDates;

    /**
     * Lines have keys.
     */
    public static class Line {

        /**
         * Object registered with the ImageMap for the bar or symbol area when a map is passed to
         * draw.
         */
        private Object clickableEntry;

        /**
         * Identifies the item for links; getLineForKey calls equals on it.
         */
        Object key;

        /**
         * 1-based row number.
         */
        int line;
        DateTime start, end;

        Color color;

        /**
         * For bars, one of PLAIN, THIN, STREAK or CLAMP; for symbols, DIAMOND, STROKE or
         * PHANTOM_STROKE.
         */
        int style;

        /**
         * Fill paint for bars; drawLine applies it only while the feature preview is active.
         */
        Paint paint;

        /**
         * Interruptions of the bar. They are kept sorted so that drawLines can walk them in order,
         * and the set stays null until the first addBreak.
         */
        private SortedSet<Range<PersonDayTime>> breaks;

        private String extraText;

        /**
         * Per-day background colours. drawTiles looks them up with DateTime values built from
         * start set to midnight, so an entry shows only when its key equals one of those values.
         */
        private Map<DateTime, Color> bgColors;

        public Line(Object key,
                    int line,
                    DateTime start,
                    DateTime end,
                    Color color,
                    int style,
                    Paint paint
        ) {
            this(key, line, start, end, color, style, paint, null);
        }

        public Line(Object key,
                    int line,
                    DateTime start,
                    DateTime end,
                    Color color,
                    int style,
                    Paint paint,
                    Object clickableObject
        ) {
            this.key = key;
            this.line = line;
            this.start = start;
            this.end = end;
            this.color = color;
            this.style = style;
            this.paint = paint;
            this.clickableEntry = clickableObject;
        }

        /**
         * Creates the set on first use; a range that compares equal to one already present is not
         * added again.
         */
        public void addBreak(Range<PersonDayTime> breakPeriod) {
            if (breaks == null) {
                breaks = new TreeSet<Range<PersonDayTime>>();
            }
            breaks.add(breakPeriod);
        }

        /**
         * Returns null when no break was ever added.
         */
        public SortedSet<Range<PersonDayTime>> getBreaks() {
            return breaks;
        }

        public String getExtraText() {
            return extraText;
        }

        public void setExtraText(String extraText) {
            this.extraText = extraText;
        }

        public Paint getPaint() {
            return paint;
        }

        public void setBgColor(DateTime date, Color color) {
            if (bgColors == null) {
                bgColors = new HashMap<DateTime, Color>();
            }
            bgColors.put(date, color);
        }

        /**
         * Returns null both when no colour was set at all and when this date has no colour.
         */
        public Color getBgColor(DateTime date) {
            if (bgColors != null) {
                return bgColors.get(date);
            }
            return null;
        }

        public Object getClickableEntry() {
            return clickableEntry;
        }
    }

    public static class InternalLine extends Line {

        /**
         * Sub-span drawn on top of the bar at INTERNAL_WIDTH, with its own date captions.
         */
        DateTime internalStart;

        DateTime internalEnd;

        public InternalLine(Object key, int line,
                DateTime start, DateTime end,
                Color color,
                int style,
                DateTime internalStart,
                DateTime internalEnd) {
            // The colour also serves as the paint, so the bar has a plain fill even under the
            // feature preview.
            super(key, line, start, end, color, style, color);
            this.internalStart = internalStart;
            this.internalEnd = internalEnd;
            this.color = color;
        }
    }

    public static class Symbol extends Line{

        /**
         * A symbol is a Line whose start and end are the same date; this form takes its colour
         * from NiceColors by index.
         */
        public Symbol(Object key, int line, DateTime date, int color, int style) {
            super(key, line, date, date, NiceColors.getColor(color), style, NiceColors.getColor(color));
        }

        public Symbol(Object key, int line, DateTime date, Color color, int style, Object clickableEntry) {
            super(key, line, date, date, color, style, color, clickableEntry);
        }

    }

    /**
     * Texts have keys.
     */
    public static class Text{

        Object key;

        int line;

        DateTime date;

        Color color;

        String text;

        /**
         * Takes its colour from NiceColors by index; the other constructor takes a Color directly.
         */
        public Text(Object key, int line,
                DateTime date,
                int color,
                String text) {
            this.key = key;
            this.line = line;
            this.date = date;
            this.color = NiceColors.getColor(color);
            this.text = text;
        }

        public Text(Object key, int line,
                DateTime date,
                Color color,
                String text) {
            this.key = key;
            this.line = line;
            this.date = date;
            this.color = color;
            this.text = text;
        }
    }

    /**
     * Links have a type, one of the following:
     * START_START
     * START_END
     * END_START
     * END_END
     */
    public static class Link {

        /**
         * keyA names the source item and keyB the target item. Both are resolved by getLineForKey
         * only at draw time, so the order of add calls does not matter.
         */
        Object keyA;

        Object keyB;

        /**
         * One of START_START, START_END, END_START or END_END. The first word picks the side of A
         * and the second the side of B.
         */
        int type;

        public Link(Object keyA, Object keyB, int type) {
            this.keyA = keyA;
            this.keyB = keyB;
            this.type = type;
        }
    }

    /**
     * Null when calculateYs found no font that fits the row; in that case texts and date captions
     * are skipped.
     */
    protected FontMetrics fontMetrics;

    protected NiceColors niceColors;

    /**
     * Constructor.
     */
    public TimeLines(ImageMaker imageMaker,
                     DateTime start,
                     DateTime end,
                     int x,
                     int y,
                     int width,
                     int height,
                     boolean showDates,
                     Time morning,
                     Time evening) {
        // Start and end are copied through their millisecond values, so the window stays fixed
        // even if the caller later changes its own DateTime objects.
        this.imageMaker = imageMaker;
        this.start = new DateTime(start.getTime().getTime());
        this.end = new DateTime(end.getTime().getTime());
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.showDates = showDates;
        this.morning = morning;
        this.evening = evening;
        niceColors = new NiceColors();
    }

    /**
     * draw the timelines.
     */
    public void draw() {
        draw(null);
    }

    /**
     * draw the timelines.
     */
    public void draw(ImageMap imageMap) {

        // The clip keeps bars and captions that fall outside the time window inside the chart
        // rectangle.
        imageMaker.setClip(x, y, width, height);

        imageMaker.setColor(Color.white);
        // White background for the whole area, under every other layer.
        imageMaker.fillRect(x, y, width - 1, height - 1);

        // Must run first, since every later step uses scaleHeight, halfScale, inset and
        // fontMetrics. Items added after a draw change the layout only on the next draw.
        calculateYs();

        // Tiles come first so that grid lines and bars paint over the shading; the black border is
        // drawn last, on top of everything.
        drawTiles();

        drawGrid();

        drawLines(imageMap);

        drawSymbols(imageMap);

        drawTexts();

        drawLinks();

        if (showInteractiveHandles) {
            drawInteractiveHandles(imageMap);
        }

        // Marker lines are drawn only while the feature preview is active.
        if (BsmVersion.getActivateFeaturePreview()) {
            drawMarkers();
        }

        imageMaker.setColor(Color.black);
        imageMaker.drawRect(x, y, width - 1, height - 1);

        imageMaker.unsetClip();
    }

    private void drawMarkers() {
        // Draws one full-height vertical line per registered date in its own colour; the HashMap
        // gives no fixed order.
        Iterator i = markerLines.keySet().iterator();
        while(i.hasNext()) {
            DateTime date = (DateTime) i.next();
            Color color = markerLines.get(date);
            int x = timeToPixel(date, NO_ALIGN);
            imageMaker.setColor(color);
            imageMaker.drawLine(x, y, x, y + height);
        }
    }

    /**
     * Example: a height of 200 with 10 rows gives scaleHeight 20, halfScale 10, inset 5 and a 15
     * px font. With no rows, all values stay 0 and the font request of height 0 returns null.
     */
    protected void calculateYs() {

        scaleHeight = 0;
        halfScale = 0;

        if (linesCount > 0) {
            scaleHeight = (float)height / (float)linesCount;
            halfScale = (int)(scaleHeight / 2f);
        }

        // Rounded to whole pixels via Value.round with zero decimals.
        inset = (int)Value.round(scaleHeight * INSET, 0);

        fontMetrics = createFontForHeight((int)(scaleHeight * FONT_HEIGHT));
    }

    /**
     * Add a line to be drawn.
     */
    public void add(Line line) {
        // Raises linesCount to this row if it is higher; linesCount never shrinks.
        if (line.line > linesCount) {
            linesCount = line.line;
        }
        lines.add(line);
    }

    /**
     * Add an internal line to be drawn.
     */
    public void add(InternalLine line) {
        // Same row bookkeeping as for plain lines. Internal lines share the lines list and are
        // recognised in drawLines by their type.
        if (line.line > linesCount) {
            linesCount = line.line;
        }
        lines.add(line);
    }

    /**
     * Only raises the count; use it to reserve empty rows below the highest used row.
     */
    public void setLinesCount(int newLinesCount) {
        if (newLinesCount > linesCount) {
            linesCount = newLinesCount;
        }
    }

    /**
     * Add a symbol point to be drawn.
     */
    public void add(Symbol symbol) {
        // A symbol row counts toward linesCount just like a bar row.
        if (symbol.line > linesCount) {
            linesCount = symbol.line;
        }
        symbols.add(symbol);
    }

    /**
     * Add a text to be drawn.
     */
    public void add(Text text) {
        if (text.line > linesCount) {
            linesCount = text.line;
        }
        texts.add(text);
    }

    /**
     * Add a link to be drawn.
     */
    public void add(Link link) {
        // Links take no row of their own, so they leave linesCount unchanged.
        links.add(link);
    }

    /**
     * Draws a light horizontal line under each row, then vertical lines at the finest unit (hour,
     * day, week, month or year) whose first boundary after start lies at least 10 px right of x.
     * Example: 480 px for 48 hours from 08:00 puts 09:00 at 10 px, so hourly lines are drawn. With
     * 96 hours, 09:00 sits at 5 px, and the check falls through to the next midnight.
     */
    protected void drawGrid() {

        imageMaker.setColor(new Color(220, 220, 220));

        for (int i = 1; i <= linesCount; i++) {
            imageMaker.drawLine(x,
                                y + (int)(i * scaleHeight),
                                x + width,
                                y + (int)(i * scaleHeight)
            );
        }

        boolean finished = false;

        // Next full hour after start: add one hour, then drop the minutes and seconds.
        DateTime date = new DateTime(start.getTime().getTime());
        date.add(Calendar.HOUR_OF_DAY, 1);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        if (timeToPixel(date, NO_ALIGN) - x >= 10) {
            while (date.compare(end) < 0) {
                int x = timeToPixel(date, NO_ALIGN);
                imageMaker.drawLine(x,
                                    y,
                                    x,
                                    y + height
                );
                date.add(Calendar.HOUR_OF_DAY, 1);
            }
            finished = true;
        }

        if (!finished) {
            // Next midnight after start.
            date = new DateTime(start.getTime().getTime());
            date.add(Calendar.DAY_OF_YEAR, 1);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            if (timeToPixel(date, NO_ALIGN) - x >= 10) {
                while (date.compare(end) < 0) {
                    int x = timeToPixel(date, NO_ALIGN);
                    imageMaker.drawLine(x,
                                        y,
                                        x,
                                        y + height
                    );
                    date.add(Calendar.DATE, 1);
                }
                finished = true;
            }
        }

        if (!finished) {
            date = new DateTime(start.getTime().getTime());
            // One week ahead, then back to the Monday of that week at 00:00.
            date.add(Calendar.WEEK_OF_YEAR, 1);
            while (date.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                date.add(Calendar.DATE, -1);
            }
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            while (date.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                date.add(Calendar.DATE, -1);
            }
            if (timeToPixel(date, NO_ALIGN) - x >= 10) {
                while (date.compare(end) < 0) {
                    int x = timeToPixel(date, NO_ALIGN);
                    imageMaker.drawLine(x,
                                        y,
                                        x,
                                        y + height
                    );
                    date.add(Calendar.WEEK_OF_YEAR, 1);
                }
            }
        }

        if (!finished) {
            date = new DateTime(start.getTime().getTime());
            // First day of the next month at 00:00.
            date.add(Calendar.MONTH, 1);
            date.set(Calendar.DATE, 1);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            if (timeToPixel(date, NO_ALIGN) - x >= 10) {
                while (date.compare(end) < 0) {
                    int x = timeToPixel(date, NO_ALIGN);
                    imageMaker.drawLine(x,
                                        y,
                                        x,
                                        y + height
                    );
                    date.add(Calendar.MONTH, 1);
                }
                finished = true;
            }
        }

        if (!finished) {
            date = new DateTime(start.getTime().getTime());
            // First day of the next year at 00:00.
            date.add(Calendar.YEAR, 1);
            date.set(Calendar.MONTH, 0);
            date.set(Calendar.DAY_OF_YEAR, 1);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            if (timeToPixel(date, NO_ALIGN) - x >= 10) {
                while (date.compare(end) < 0) {
                    int x = timeToPixel(date, NO_ALIGN);
                    imageMaker.drawLine(x,
                                        y,
                                        x,
                                        y + height
                    );
                    date.add(Calendar.YEAR, 1);
                }
            }
        }
    }

    /**
     * Draw each single line.
     */
    protected void drawLines(ImageMap imageMap) {
        // For each bar: choose the height fraction from the style, draw the segments between
        // breaks with dashed gaps, add the end caps and date captions, and overlay the internal
        // span if there is one.
        for (int i = 0; i < lines.size(); i++) {

            Line line = lines.get(i);

            // Bars missing a start or an end are skipped entirely; no captions are drawn for them
            // either.
            if (line.start == null || line.end == null) {
                continue; // no data for this line
            }

            Color color = line.color;
            imageMaker.setColor(color); // line is drawn as a rect

            double lineWidth = FULL_WIDTH;

            // With a 20 px row and an inset of 5, the bar height is 10 px for PLAIN, 8 for CLAMP
            // and STREAK, and 5 for any other style.
            if (line.style == PLAIN) {
                lineWidth = 1;
            } else if (line.style == CLAMP || line.style == STREAK) {
                lineWidth = CLAMPED_WIDTH;
            } else {
                lineWidth = INTERNAL_WIDTH;
            }

            // Each break ends the current segment at its low value, draws a dashed gap up to its
            // high value, and resumes from there. Example: a bar from 08:00 to 17:00 with a break
            // from 12:00 to 13:00 gives two solid segments and one dashed gap.
            SortedSet<Range<PersonDayTime>> breaks = line.getBreaks();
            DateTime lastStart = line.start;
            if (breaks != null) {
                for(Range<PersonDayTime> breakPeriod : breaks) {
                    DateTime breakStart = getTime(breakPeriod.getLowValue());
                    DateTime breakEnd = getTime(breakPeriod.getHighValue());
                    drawLine(lastStart, breakStart, line.line, lineWidth, line.getPaint(), line.getClickableEntry(), imageMap);
                    drawBreak(breakStart, breakEnd, line.line);
                    lastStart = breakEnd;
                }
            }
            drawLine(lastStart, line.end, line.line, lineWidth, line.getPaint(), line.getClickableEntry(), imageMap);

            // Caps mark the original start and end of the bar, not the ends of any segment.
            if (line.style == STREAK) {
                drawStreakLimit(line.start, true, line.line);
                drawStreakLimit(line.end, false, line.line);
            } else if (line.style == CLAMP) {
                drawClamp(line.start, true, line.line);
                drawClamp(line.end, false, line.line);
            }

            // draw dates
            drawDate(line.start, true, line.line, 0, null);
            drawDate(line.end, false, line.line, 0, line.getExtraText());

            // draw internal line
            if ( lines.get(i) instanceof InternalLine) {

                InternalLine internalLine = (InternalLine)line;

                // drawLine fills with the current colour unless the preview paint applies, so the
                // internal span is filled black and outlined black.
                imageMaker.setColor(Color.black);

                drawLine(internalLine.internalStart,
                         internalLine.internalEnd,
                         line.line,
                         INTERNAL_WIDTH,
                         line.getPaint(),
                         line.getClickableEntry(),
                         imageMap
                );

                drawDate(internalLine.internalStart, true, line.line, 0, null);
                drawDate(internalLine.internalEnd, true, line.line, 0, null);
            }
        }
    }

    /**
     * Draw all symbols (with symbol numbers from lines).
     *
     */
    private void drawSymbols(ImageMap imageMap) {
        // Each symbol is centred vertically in its row at its start date; a caption goes to its
        // right unless it is a phantom stroke.
        for (int i = 0; i < symbols.size(); i++) {

            Symbol symbol = symbols.get(i);

            // Symbols without a date are skipped.
            if (symbol.start == null) {
                continue; // no data for this symbol
            }

            Color color = symbol.color;
            imageMaker.setColor(color); // symbol is drawn as a polygon or a stroke

            int x1 = timeToPixel(symbol.start, NO_ALIGN);
            // y1 is the vertical centre of the row.
            int y1 = y + (int)((symbol.line - 1) * scaleHeight) + halfScale;
            int width = 0;

            // The diamond reaches halfScale in each direction. x1 and width are then shifted so
            // that the click rectangle covers the whole diamond.
            if (symbol.style == DIAMOND) {
                Polygon p = new Polygon();
                p.addPoint(x1, y1 - halfScale);
                p.addPoint(x1 + halfScale, y1);
                p.addPoint(x1, y1 + halfScale);
                p.addPoint(x1 - halfScale, y1);
                imageMaker.fillPolygon(p);
                width = 2 * halfScale;
                x1 -= halfScale;
            } else if (symbol.style == STROKE || symbol.style == PHANTOM_STROKE) {
                if(symbol.style == PHANTOM_STROKE) {
                    imageMaker.setColor(Color.lightGray);
                }
                imageMaker.fillRect(x1, y1 - halfScale, 2, (int)scaleHeight);
                width=2;
            }

            if (symbol.style != PHANTOM_STROKE && fontMetrics != null) {
                // draw dates
                imageMaker.setColor(Color.gray);
                imageMaker.setFont(fontMetrics.getFont());
                // The caption starts 5 px plus the inset to the right of the symbol's date.
                drawDate(symbol.start, false, symbol.line, 5, symbol.getExtraText());
            }

            // The click area spans the full row height, not just the symbol.
            if (imageMap != null && symbol.getClickableEntry() != null) {
                y1 = y + (int)((symbol.line - 1) * scaleHeight);
                imageMap.add(new Rectangle(x1, y1, width, (int)scaleHeight), symbol.getClickableEntry());
            }
        }
    }

    /**
     * Draw all text (with symbol numbers from lines).
     *
     */
    protected void drawTexts() {
        // Each text is drawn with its baseline inset pixels below the row centre, starting inset
        // pixels right of its date.
        if (texts != null && fontMetrics != null) {
            for (int i = 0; i < texts.size(); i++) {

                Text text = texts.get(i);

                if (text.text == null) {
                    continue; // no data for this text
                }

                Color color = text.color;
                imageMaker.setColor(color);

                int x1 = timeToPixel(text.date, NO_ALIGN);

                // Skips a text whose date lies less than halfScale right of the left edge, or
                // earlier.
                if (x1 - halfScale >= x) { // is visible

                    int y1 = y + (int)((text.line - 1) * scaleHeight) + halfScale;

                    imageMaker.setFont(fontMetrics.getFont());
                    imageMaker.drawString(text.text, x1 + inset, y1 + inset);
                }
            }
        }
    }

    /**
     * Draw all links.
     *
     */
    protected void drawLinks() {
        // For each link, draws a 20 px stub out of the chosen side of A (left for a start, right
        // for an end) and a stub with an arrowhead into the chosen side of B. It then joins the
        // two stub tips with straight or bent line runs that depend on the relative row and
        // direction.
        for (int i = 0; i < links.size(); i++) {

            Link link = links.get(i);

            Line lineA = getLineForKey(link.keyA);
            Line lineB = getLineForKey(link.keyB);

            // Links whose keys do not match any line or symbol are skipped.
            if (lineA == null || lineB == null) {
                continue;
            }

            // These millisecond values are used only to choose the link colour; a null date counts
            // as 0.
            long timeA1 = lineA.start == null ? 0 : lineA.start.getTime().getTime();
            long timeA2 = lineA.end == null ? 0 : lineA.end.getTime().getTime();
            long timeB1 = lineB.start == null ? 0 : lineB.start.getTime().getTime();
            long timeB2 = lineB.end == null ? 0 : lineB.end.getTime().getTime();

            int xA1 = timeToPixel(lineA.start, NO_ALIGN);
            int xA2 = timeToPixel(lineA.end, NO_ALIGN);
            int yA  = y + (int)((lineA.line - 1) * scaleHeight) + halfScale;

            int xB1 = timeToPixel(lineB.start, NO_ALIGN);
            int xB2 = timeToPixel(lineB.end, NO_ALIGN);
            int yB  = y + (int)((lineB.line - 1) * scaleHeight) + halfScale;

            int xLast = 0, yLast = 0, xNext = 0, yNext = 0;

            int xTarget = 0, yTarget = 0, xEnd = 0, yEnd = 0;

            // Length of the horizontal stubs, in pixels.
            int stickOut = 20;

            if (link.type == START_START || link.type == START_END) {
                xLast = xA1;
                yLast = yA;
                xNext = xA1 - stickOut;
                yNext = yLast;
            } else {
                xLast = xA2;
                yLast = yA;
                xNext = xA2 + stickOut;
                yNext = yLast;
            }

            // Screen y grows downward, so up means B's row lies above A's row.
            boolean up = yA > yB;
            boolean sameLine = yA == yB;

            // The link turns red when negativeLinksRed is set and the source time is later than
            // the target time. Example: END_START where A ends at 10:00 and B starts at 09:00.
            if(    (   (negativeLinksRed)
                    && (   ( link.type == START_START && timeA1 > timeB1)
                        || ( link.type == START_END   && timeA1 > timeB2)
                        || ( link.type == END_START   && timeA2 > timeB1)
                        || ( link.type == END_END     && timeA2 > timeB2)
                       )
                   )
              ) {
                imageMaker.setColor(Color.red);
            } else {
                imageMaker.setColor(Color.gray);
            }

            Polygon arrow = new Polygon();

            // Links into a start point the arrow right, into B's left end; links into an end point
            // it left, into B's right end. The arrowhead is halfScale deep and twice halfScale
            // tall.
            if(link.type == START_START || link.type == END_START) {
                xTarget = xB1 - stickOut;
                yTarget = yB;
                xEnd = xB1;
                yEnd = yTarget;
                arrow.addPoint(xEnd, yEnd);
                arrow.addPoint(xEnd - halfScale, yEnd - halfScale);
                arrow.addPoint(xEnd - halfScale, yEnd + halfScale);
            } else {
                xTarget = xB2 + stickOut;
                yTarget = yB;
                xEnd = xB2;
                yEnd = yTarget;
                arrow.addPoint(xEnd, yEnd);
                arrow.addPoint(xEnd + halfScale, yEnd - halfScale);
                arrow.addPoint(xEnd + halfScale, yEnd + halfScale);
            }

            // forward means the target stub tip lies right of the source stub tip; sameRow means
            // both tips share an x.
            boolean forward = xNext < xTarget;
            boolean sameRow = xNext == xTarget;

            imageMaker.drawLine(xTarget, yTarget, xEnd, yEnd);
            imageMaker.fillPolygon(arrow);
            imageMaker.drawLine(xLast, yLast, xNext, yNext);

            // On the same row, a forward END_START or a backward START_END is joined straight. Any
            // other case dips halfScale below the row, so the connector does not cross the bars.
            if (sameLine) {
                if (!sameRow) {
                    if( (forward && link.type == END_START) ||
                        (!forward && link.type == START_END)
                    ) {
                        imageMaker.drawLine(xNext, yNext, xTarget, yTarget);
                    } else {
                        int yDive = yNext + halfScale;
                        imageMaker.drawLine(xNext, yNext, xNext, yDive);
                        imageMaker.drawLine(xTarget, yTarget, xTarget, yDive);
                        imageMaker.drawLine(xNext, yDive, xTarget, yDive);
                    }
                }
            } else {
                // On different rows, a forward END_START or a backward START_END turns once, going
                // vertical at the source tip and then horizontal to the target.
                if (sameRow) {
                    imageMaker.drawLine(xNext, yNext, xTarget, yTarget);
                } else if( (forward && link.type == END_START) ||
                           (!forward && link.type == START_END)
                         ) {
                    imageMaker.drawLine(xNext, yNext, xNext, yTarget);
                    imageMaker.drawLine(xNext, yTarget, xTarget, yTarget);
                } else if(link.type != END_END && link.type != START_START) {
                    int yDive=0;
                    if(up) {
                        yDive = yNext -halfScale;
                    } else {
                        yDive = yNext + halfScale;
                    }
                    imageMaker.drawLine(xNext, yNext, xNext, yDive);
                    imageMaker.drawLine(xNext, yDive, xTarget, yDive);
                    imageMaker.drawLine(xTarget, yDive, xTarget, yTarget);
                } else {
                    // For START_START the vertical run sits at the leftmost of the two tips, and
                    // for END_END at the rightmost, so it stays outside both bars.
                    int xCross = 0;
                    xCross = xNext;
                    if( link.type == START_START && xTarget < xNext) {
                        xCross = xTarget;
                    }
                    if( link.type == END_END && xTarget > xNext) {
                        xCross = xTarget;
                    }
                    imageMaker.drawLine(xNext, yNext, xCross, yNext);
                    imageMaker.drawLine(xCross, yNext, xCross, yTarget);
                    imageMaker.drawLine(xCross, yTarget, xTarget, yTarget);
                }
            }
        }
    }

    /**
     * Find the line or symbol with the given key.
     */
    protected Line getLineForKey(Object key) {
        // Searches the bars first and then the symbols, returning the first key that is equal.
        // Each added item must have a non-null key, because equals is called on it.
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            if (line.key.equals(key)) {
                return line;
            }
        }
        for (int i = 0; i < symbols.size(); i++) {
            Line line = (Line)symbols.get(i);
            if (line.key.equals(key)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Calculate the x coordinate from a time.
     */
    protected int timeToPixel(DateTime date, byte align) {

        // A null date maps to 0, not to x.
        if (date == null) {
            return 0;
        }

        // Example: a 48-hour window on 480 px maps 12:00 of the first day to x + 120. With
        // ALIGN_NOON outside MODE_EXACT, midnight of that day maps to x + 120 as well.
        long totalTimeSpan = end.getTime().getTime() - start.getTime().getTime();
        long dateTimeSpan = date.getTime().getTime() - start.getTime().getTime();

        if(dateCoordinateMode != MODE_EXACT) {
            if(align==ALIGN_MORNING) {
                dateTimeSpan += (morning.getHours() * HOUR);
            } else if(align==ALIGN_NOON) {
                dateTimeSpan += (NOON * HOUR);
            } else if(align==ALIGN_EVENING) {
                dateTimeSpan += (evening.getHours() * HOUR);
            } else if(align==ALIGN_MIDNIGHT) {
                dateTimeSpan += (24 * HOUR);
            }
        }

        double pixelPerMSec = 0;
        // A zero-length window leaves the scale at 0, so every date maps to x.
        if (totalTimeSpan != 0) {
            pixelPerMSec = (double)width / (double)totalTimeSpan;
        }

        return x + (int)Value.round(pixelPerMSec * (double)dateTimeSpan, 0);
    }

    /**
     * Starts at the requested size and lowers it one point at a time until the font metrics height
     * is at most fontHeight. It returns null when the request is 0 or below, or when no size fits.
     */
    protected FontMetrics createFontForHeight(int fontHeight) {

        // The font family can be set by the DefaultGraphicsFont system property; otherwise Dialog
        // is used.
        String fontName = System.getProperty("DefaultGraphicsFont");

        if (fontName == null) {
            fontName = "Dialog";
        }

        Font font = new Font(fontName, Font.PLAIN, fontHeight);

        for (int size = fontHeight; size > 0; size--) {
            FontMetrics fontMetrics = GraphicsUtils.getFontMetrics(font);
            if (fontMetrics.getHeight() <= fontHeight) {
                return fontMetrics;
            }
            font = new Font(font.getName(), Font.PLAIN, size - 1);
        }

        return null;

    }

    /**
     * Fills and outlines one bar segment centred in its row, and registers a full-row click
     * rectangle when both an entry and a map are present.
     */
    private void drawLine(DateTime start,
                          DateTime end,
                          int line,
                          double lineWidth,
                          Paint paint,
                          Object clickableEntry,
                          ImageMap imageMap
    ) {
        int x1 = timeToPixel(start, NO_ALIGN);
        int x2 = timeToPixel(end, NO_ALIGN);

        // Example: y 0, row 2, scaleHeight 20, inset 5 and full width give yMiddle 29, y1 24 and
        // y2 34, so the filled rectangle is 11 px tall.
        int realWidth = (int)(lineWidth * (scaleHeight - 2 * inset));
        int yMiddle = y + (int)(line * scaleHeight) - halfScale - 1;
        int y1 = yMiddle - realWidth/2;
        int y2 = yMiddle + realWidth/2;

        // A zero-length segment is widened to 3 px so that it stays visible.
        if (x1 == x2) {
            x2 = x2 + 3;
        }

        // The current colour is saved because setPaint replaces it; the outline is then drawn in
        // the saved colour.
        Color color = imageMaker.getGraphics().getColor();
        if(BsmVersion.getActivateFeaturePreview()) {
            if(imageMaker.getGraphics() instanceof Graphics2D) {
                ((Graphics2D)imageMaker.getGraphics()).setPaint(paint);
            }
        }
        imageMaker.fillRect(x1, y1, x2 - x1, (y2- y1) + 1);
        imageMaker.setColor(color);
        imageMaker.drawRect(x1, y1, x2 - x1, (y2- y1) + 1);

        if (clickableEntry != null && imageMap != null) {
            y1 = y + (int)((line - 1) * scaleHeight);
            imageMap.add(new Rectangle(x1, y1, x2 - x1, (int)scaleHeight), clickableEntry);
        }
    }

    /**
     * Draws a dashed line inset pixels above the bottom of the row, from the break start to the
     * break end.
     */
    private void drawBreak(DateTime start,
                          DateTime end,
                          int line
            ) {
        int x1 = timeToPixel(start, NO_ALIGN);
        int x2 = timeToPixel(end, NO_ALIGN);

        int y0 = y + (int)(line * scaleHeight) - inset;

        if (imageMaker.getGraphics() instanceof Graphics2D) {
            imageMaker.setStroke(dashedStroke);
            imageMaker.drawLine(x1, y0, x2, y0);
            imageMaker.setStroke(defaultStroke);
        } else { // fallback for non-Graphics2D instances
            // Without Graphics2D, the dash is simulated: 2 px filled rectangles separated by 3 px
            // gaps. The last dash may run a little past x2.
            int dashIndex = 0;
            float[] dashArray = dashedStroke.getDashArray();
            float lineWidth = dashedStroke.getLineWidth();
            int h = (int)lineWidth;

            for(int xi = x1; xi <= x2; ) {
                int yi = (int) (y0 - lineWidth / 2f);
                int w = (int)dashArray[dashIndex];
                if(dashIndex % 2 == 0) {
                    imageMaker.fillRect(xi, yi, w, h);
                }
                xi += w;
                dashIndex = (dashIndex + 1) % dashArray.length;
            }
        }
    }

    /**
     * A 2 px bar the full height of the row. The end marker is moved 1 px right to sit past the
     * bar's last pixel.
     */
    private void drawStreakLimit(DateTime date, boolean left, int line) {
        int x0 = timeToPixel(date, NO_ALIGN);
        int y1 = y + (int)((line - 1) * scaleHeight);
        int y2 = y + (int)(line * scaleHeight);

        if (!left)
            x0++;

        imageMaker.fillRect(x0, y1, 2, (y2 - y1) + 1);
    }

    /**
     * A right triangle halfScale wide, reaching from the row middle down to 2 px below the row
     * bottom, with its vertical edge on the bar end and pointing inward.
     */
    private void drawClamp(DateTime date, boolean left, int line) {
        int x0 = timeToPixel(date, NO_ALIGN);
        int y1 = y + (int)(line * scaleHeight) - halfScale;
        int y2 = y + (int)(line * scaleHeight);

        if (left) {
            Polygon p = new Polygon();

            p.addPoint(x0, y1);
            p.addPoint(x0 + halfScale, y1);
            p.addPoint(x0, y2 + 2);
            imageMaker.fillPolygon(p);
        } else {
            x0++;
            Polygon p = new Polygon();

            p.addPoint(x0, y1);
            p.addPoint(x0 - halfScale, y1);
            p.addPoint(x0, y2 + 2);
            imageMaker.fillPolygon(p);
        }
    }

    /**
     * Builds the caption from the date, the extra text, or both joined by a space, depending on
     * showDates and showExtraText. It draws the caption with its baseline inset pixels above the
     * row bottom.
     */
    private void drawDate(DateTime date, boolean left, int line, int offset, String extraText) {
        if (fontMetrics != null
                && (    showDates
                     || showExtraText
                   )
            ) {
            int x0 = timeToPixel(date, NO_ALIGN);

            if (!left)
                x0 += offset;

            int y2 = y + (int)(line * scaleHeight) - inset;

            imageMaker.setColor(Color.gray);
            imageMaker.setFont(fontMetrics.getFont());

            String caption = null;
            if (showDates) {
                caption =  date.getDateString();
            }
            if(showExtraText && extraText != null) {
                if (caption == null) {
                    caption = extraText;
                } else {
                    caption = caption + " " + extraText;
                }
            }

            if (caption != null) {
                int stringWidth = fontMetrics.stringWidth(caption);

                // A left caption ends at the date, minus the inset except in MODE_NOON. A right
                // caption starts offset plus inset pixels after it.
                if (left) {
                    x0 -= stringWidth;
                    if (dateCoordinateMode != MODE_NOON) {
                        x0 -= inset;
                    }
                } else
                    x0 += inset;

                imageMaker.drawString(caption, x0, y2);
            }
        }
    }

    /**
     * MODE_EXACT places dates at their real times; in any other mode, timeToPixel applies the
     * alignment hours.
     */
    public static final byte MODE_EXACT = 0;

    public static final byte MODE_NOON = 1;

    private byte dateCoordinateMode = MODE_EXACT;

    public byte getDateCoordinateMode() {
        return dateCoordinateMode;
    }

    public void setDateCoordinateMode(byte dateCoordinateMode) {
        this.dateCoordinateMode = dateCoordinateMode;
    }

    /**
     * Bar styles read by drawLines.
     */
    public static final int PLAIN = 0;
    public static final int THIN = 1 ;
    public static final int STREAK = 2 ;
    public static final int CLAMP = 3 ;

    /**
     * Symbol styles read by drawSymbols.
     */
    public static final int DIAMOND = 10;
    public static final int STROKE = 11;
    public static final int PHANTOM_STROKE = 12;

    /**
     * Link types read by drawLinks.
     */
    public static final int START_START = 21;
    public static final int START_END = 22;
    public static final int END_START = 23;
    public static final int END_END = 24;

    private boolean showInteractiveHandles = false;

    public boolean getShowInteractiveHandles() {
        return showInteractiveHandles;
    }

    public void setShowInteractiveHandles(boolean showInteractiveHandles) {
        this.showInteractiveHandles = showInteractiveHandles;
    }

    /**
     * Draws a small red cross in every row at successive days, aligned with ALIGN_NOON, and adds
     * one ChartInteraction per cross to the ImageMap.
     */
    private void drawInteractiveHandles(ImageMap imageMap) {

        DateTime date = new DateTime(start);
        date.setMidnight(false);
        int dayStep = 0;

        imageMaker.setColor(Color.red);

        int width = 0;
        // This finds the smallest whole-day step at least 5 px wide. Handles are thinned to that
        // step so they don't overlap at coarse zoom, and each click area is one step wide. With a
        // zero time span or chart width the step stays at one day.
        while (width < 5) {
            dayStep++;
            date.add(Calendar.DATE, 1);
            width = timeToPixel(date, NO_ALIGN) - x;
            if (this.width <= 0 || end.compareTo(start) <= 0) {
                break;
            }
        }

        int midLine = halfScale;

        for (int i = 0; i < linesCount; i++) {
            // Row indexes given to the handles are 0-based, unlike the 1-based rows of Line.
            date = new DateTime(start);
            date.setMidnight(false);
            while (date.compareTo(end) <= 0) {
                int xi = timeToPixel(date, ALIGN_NOON);
                int yi = y + (int)(i * scaleHeight) + midLine;
                imageMaker.drawLine(xi - 1, yi, xi + 1, yi);
                imageMaker.drawLine(xi, yi - 1, xi, yi + 1);
                if (imageMap != null) {
                    ChartInteraction handle = new ChartInteraction();
                    handle.setLine(i);
                    handle.setDate(date.getTime());
                    // Each click area is centred on the cross and is one day step wide and one row
                    // tall.
                    Rectangle clickArea = new Rectangle(xi - width / 2,
                                                        y + (int)(i * scaleHeight),
                                                        width,
                                                        (int)scaleHeight);
                    imageMap.add(clickArea, handle);
                }
                date.add(Calendar.DATE, dayStep);
            }
        }

    }

    /**
     * First shades every weekend day across all rows, then paints each line's per-day background
     * colours in that line's row. Each tile runs from midnight to the ALIGN_MIDNIGHT position of
     * the same date.
     */
    private void drawTiles() {
        DateTime date = new DateTime(start);
        date.setMidnight(false);

        imageMaker.setColor(NiceColors.VERY_LIGHT_GRAY);

        while (date.compareTo(end) < 0) {
            if (DateUtils.isWeekend(date)) {
                for (int i = 0; i < linesCount; i++) {
                    int x1 = timeToPixel(date, NO_ALIGN);
                    int x2 = timeToPixel(date, ALIGN_MIDNIGHT);
                    int y1 = y + (int)(i * scaleHeight);
                    int y2 = y + (int)((i + 1) * scaleHeight);

                    imageMaker.fillRect(x1, y1, x2 - x1, y2 - y1);
                }
            }
            date.add(Calendar.DATE, 1);
        }

        date = new DateTime(start);
        date.setMidnight(false);

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            date = new DateTime(start);
            date.setMidnight(false);
            while (date.compareTo(end) < 0) {
                Color bgColor = line.getBgColor(date);
                if (bgColor != null) {
                    imageMaker.setColor(bgColor);
                    int x1 = timeToPixel(date, NO_ALIGN);
                    int x2 = timeToPixel(date, ALIGN_MIDNIGHT);
                    int y1 = y + (int)((line.line - 1) * scaleHeight);
                    int y2 = y + (int)(line.line * scaleHeight);

                    imageMaker.fillRect(x1, y1, x2 - x1, y2 - y1);
                }
                date.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * When set, drawDate appends each item's extra text to its caption, or shows the extra text
     * alone if dates are hidden.
     */
    private boolean showExtraText;

    public boolean getShowExtraText() {
        return showExtraText;
    }

    public void setShowExtraText(boolean showExtraText) {
        this.showExtraText = showExtraText;
    }

    /**
     * Items are drawn in insertion order, so later items cover earlier ones in the same row.
     */
    protected List<Line> lines = new ArrayList<Line>();

    protected List<Symbol> symbols = new ArrayList<Symbol>();

    protected List<Text> texts = new ArrayList<Text>();

    protected List<Link> links = new ArrayList<Link>();

    /**
     * Controls whether links whose source time is later than their target time are drawn red
     * instead of gray.
     */
    private boolean negativeLinksRed = true;

    public boolean getNegativeLinksRed() {
        return negativeLinksRed;
    }

    public void setNegativeLinksRed(boolean negativeLinksRed) {
        this.negativeLinksRed = negativeLinksRed;
    }

    /**
     * One marker per date; adding the same date again replaces its colour.
     */
    private Map<DateTime, Color> markerLines = new HashMap<DateTime, Color>();

    public void addMarkerLine(DateTime date, Color color) {
        markerLines.put(date, color);
    }


    /**
     * Shared by all instances; it keeps one striped white and colour paint per colour, created on
     * first request.
     */
    private static Map<Color, Paint> stripedPaints = new HashMap<Color, Paint>();

    public static Paint getStripedPaint(Color color) {
        Paint result = stripedPaints.get(color);
        if (result == null) {
            result = GraphicsUtils.createStripedPaint(Color.WHITE, color);
            stripedPaints.put(color, result);
        }
        return result;
    }

    /**
     * Supplies the morning hour for ALIGN_MORNING and is used when converting break times to real
     * times.
     */
    private Time morning;

    /**
     * Supplies the evening hour for ALIGN_EVENING and is used when converting break times to real
     * times.
     */
    private Time evening;

    private static final long NOON = 12;

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60l * 60l * 1000l;

    /**
     * Turns a break boundary into a DateTime through createRealTime with this chart's morning and
     * evening times; a null input stays null.
     */
    private DateTime getTime(PersonDayTime time) {
        if (time == null) {
            return null;
        }
        return new DateTime(time.createRealTime(morning, evening));
    }


}
