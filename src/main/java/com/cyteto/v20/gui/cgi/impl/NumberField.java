/*
 * Text field for a single number that keeps the unformatted value and shows it formatted. A
 * NumberFormat passed in takes priority; otherwise the value is rounded to precision and formatted
 * for the user's locale. Posted input is parsed only when it differs from the displayed text and
 * then goes through setValue, so it is shown in the same format. parseWhole also serves MoneyField
 * for strict parsing.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

public class NumberField extends Textfield
{

    private byte type;
    private int precision;
    private NumberFormat numberFormat;
    private NumberFormat userNumberFormat;
    private boolean emptyIsZero;
    private String displayText;
    private Value originalValue;

    public NumberField(String name, byte type, int precision, int columns,
            boolean lockToDisable, NumberFormat numberFormat, boolean emptyIsZero,
            String aboveField, Application application, TemplateManager templateManager, boolean supportGui4) {
        super(columns, name, null, false, lockToDisable, aboveField, 0, application, templateManager, false);
        this.type = type;
        this.precision = precision;
        this.numberFormat = numberFormat;
        this.emptyIsZero = emptyIsZero;

        userNumberFormat = NumberFormat.getNumberInstance(application
                .getLocale());
        userNumberFormat.setMaximumFractionDigits(100);

        setTextAlign(RIGHT);
    }

    public void setValue(Value value) {
        setValue(value, null);
    }

    /**
     * A displayValue is shown verbatim and becomes the value, which lets invalid input be
     * redisplayed. Otherwise only the text is rounded: with precision 2, 3.14159 shows as 3.14,
     * yet getValue returns 3.14159.
     */
    public void setValue(Value value, Value displayValue) {
        if (displayValue != null) {
            originalValue = displayValue;
            displayText = displayValue.stringValue();
        } else {
            originalValue = value;
            if (value.isNull()) {
                displayText = "";
            } else {
                // With emptyIsZero set, zero shows as an empty field.
                if (emptyIsZero && value.doubleValue() == 0.0) {
                    displayText = "";
                } else {
                    if (numberFormat != null) {
                        displayText = numberFormat.format(value
                                .doubleValue());
                    } else {
                        // A precision of -1 means no rounding.
                        if (precision != -1) {
                            value = new Value(Value.round(value
                                    .doubleValue(), precision));
                        }

                        displayText = value.stringValue();

                        if (Double.isInfinite(value.doubleValue())
                                || Double.isNaN(value.doubleValue())) {
                            // Infinity and NaN show a System caption looked up by their string
                            // form.
                            displayText = application.getCaption("System",
                                    displayText);
                        } else if (userNumberFormat != null) {
                            displayText = userNumberFormat
                                    .format(value.doubleValue());
                        }
                    }
                }
            }
        }

        super.setText(displayText);
    }

    public void setUserInput(String userInput) {
        Value userValue = null;

        // Resubmitting the unchanged display text leaves the value alone, so a rounded display
        // never overwrites the full-precision value.
        if (StringUtils.equal(displayText, userInput, true, true, false) == false) {
            if (userNumberFormat != null && J.notEmpty(userInput)) {
                try {
                    userValue = new Value(parseWhole(userNumberFormat, userInput).doubleValue());
                    int intValue = userValue.intValue();

                    // For INTEGER fields a whole result such as 42.0 is stored as the integer 42;
                    // 42.5 stays a double.
                    if (type == Value.INTEGER) {
                        if (userValue.doubleValue() - intValue == 0) {
                            userValue = new Value(intValue);
                        }
                    }
                } catch (ParseException ex) {
                    // Unparsable input is kept as a string Value.
                    userValue = new Value(userInput);
                }
            } else {
                userValue = new Value(userInput);
            }
            setValue(userValue);
        }
    }

    public Value getValue() {
        return originalValue;
    }

    /**
     * Parses the whole text; text left after the number, such as "12x", is a ParseException.
     */
    static Number parseWhole(NumberFormat format, String text) throws ParseException {
        // Parsing with a ParsePosition stops at the first unusable character instead of failing.
        // "12 " passes because trailing spaces are trimmed, and the exception offset is where
        // parsing stopped.
        ParsePosition position = new ParsePosition(0);
        Number parsed = format.parse(text, position);
        if (parsed == null || text.substring(position.getIndex()).trim().length() > 0) {
            throw new ParseException(text, position.getIndex());
        }
        return parsed;
    }

}
