package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * DurationField.
 */
public class DurationField extends PaneImpl {

	/**
	 * Application.
	 */
	private ServletApplication application;

	/**
	 * Hours field (if used).
	 */
	private Textfield hoursField;

	/**
	 * Day field (if used).
	 */
	private Textfield daysField;

	/**
	 * Duration.
	 */
    private Duration duration;


	/**
	 * If true (default), the hours field is shown.
	 */
	private boolean showHours = true;


	/**
	 * If true (default), the days field is shown.
	 */
    private boolean showDays = true;


	/**
	 * Original hours value, as a string (if hours are shown).
	 */
	private String originalHoursStatement = "";


	/**
	 * Original day value, as a string.
	 */
    private String originalDayStatement = "";


    /**
     * True, if duration was changed by user.
     */
	private boolean durationChanged = false;


    /**
     * The original hours string.
     */
    private String originalHoursString = "";

    /**
     * User number format.
     */
    private NumberFormat userNumberFormat;


	private Value invalidInputValue;


	/**
	 * Create the hours-duration field.
	 * 
	 * @param thisApplication the application
	 *
	 * @param name the field name.
	 *
	 * @param document the document.
	 *
	 * @param index the field index.
	 *
	 * @param listMode if in listMode, saves a bit of space.
	 *
	 * @param showHours If true, the hours field is shown.
	 *
	 * @param showDays If true, the days field is shown.
	 *
	 * @param hoursPerDay hours per day, default 8.
     *
     * @param showUnit If true, show unit
	 *
	 * @param precision maximum number of fraction digits, default 3.
	 *
	 * @param textColumns number of columns in the text box.
	 *
	 * @param aboveCaption caption to display above the text box
	 *
	 * @param templateManager template manager
	 *
	 * @param supportGUI4 if true, then generate GUI4 compliant input tags for mobile optimized view
	 */
	public DurationField( ServletApplication thisApplication, String name, Document document, int index, boolean listMode, boolean showHours, boolean showDays, double hoursPerDay, boolean showUnit, int precision, int textColumns, String aboveCaption, TemplateManager templateManager, boolean supportGUI4 ) {

		this.application = thisApplication;

		this.showHours = showHours;
		this.showDays = showDays;

		this.userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());
		if (precision > -1) {
			userNumberFormat.setMaximumFractionDigits(precision);
		}

		add( new Text( "<table cellspacing=0 cellpadding=0 ><tr><td>" ) );

		boolean lockToDisable = false;
		// LockToDisable is read only when the system property is set and the browser class is not
		// 2.
		if (System.getProperty("LockToDisable") != null && application.getBrowserClass() != Constants.BROWSER_CLASS_NS4) {
			lockToDisable = Value.toBoolean(System.getProperty("LockToDisable"));
		}

		if ( showHours ) {
			String fieldName = name;
			if (showDays) {
				// With both fields shown they share the base name, suffixed ":0" for hours and
				// ":1" for days so the form can tell them apart.
				fieldName += ":0";
			}
			hoursField = new Textfield( textColumns, fieldName, false, lockToDisable, aboveCaption, 0, application, templateManager, supportGUI4, false );
			hoursField.setTextAlign(Textfield.RIGHT);
			hoursField.setExtraHtmlTagAttributes(extraHtmlTagAttributes);
			add( hoursField );
			// The caption is used only once, on the first field rendered.
			aboveCaption = null;

			if (showUnit) {
				add(new Text("</td><td>"));
				add(new Text(" " + application.getCaption("h") + (listMode ? "" : " &nbsp; ")));
				add(new Text("</td><td>"));
			}
		}


		if ( showDays ) {
			String fieldName = name;
			if (showHours) {
				fieldName += ":1";
			}
			daysField = new Textfield( textColumns, fieldName, false, lockToDisable, aboveCaption, 0, application, templateManager, supportGUI4, false );
			daysField.setTextAlign(Textfield.RIGHT);
			daysField.setExtraHtmlTagAttributes(extraHtmlTagAttributes);
			add( daysField );

			aboveCaption = null;

			if (showUnit) {
				add(new Text("</td><td>"));
				add(new Text(" "+application.getCaption("Pd")));
			}
		}

		add( new Text( "</td></tr></table>" ) );

		// Non-positive hours per day fall back to 8, so day conversions never divide by zero or by
		// a negative value; e.g. 16 hours shows as 2 days.
		duration = new Duration(  hoursPerDay <= 0.0 ? 8.0 : hoursPerDay );
		// A negative precision means the default of 3 fraction digits, both here and in the user
		// number format.
		duration.setPrecision( precision > -1 ? precision : 3 );

		// The initial value becomes the baseline for later change detection.
		setValue( document.getValue( index ) );
	}


	/**
	 * Gets called by the containing form. The value may be provided as a single number or in
	 * days/hours notation, hours and days separated by "&", e.g., 1:5&2.5
	 * Can be null to delete the value.
	 *
	 * @param value the value
	 */
	public void setUserInput( String value ) {

		invalidInputValue = null;

		if ( value != null && ! value.equals( "" ) ) {

			// handle formatted input
			if (userNumberFormat != null) {

				// check for "&"-combined values, e.g. "1:5&2.5"
				if ( value.indexOf('&') != -1 ) {

					// is this only an &?
					if (value.equals("&"))
					{
						hoursField.setText("");
						daysField.setText("");

					} else if (value.startsWith("&") || value.endsWith("&")) {

						String hoursString = "";
						String daysString = "";

						try {

							if (value.endsWith("&") && value.indexOf(":") == -1) {
								// hours
								hoursString = value.substring(0, value.length() - 1);
								// A trailing "&" with no ':' means only hours were typed; the
								// number is parsed in the user's locale and rewritten in Value's
								// own notation, e.g. "2,5&" in a German locale becomes "2.5&".
								value = new Value(userNumberFormat.parse(hoursString).doubleValue()).stringValue() + "&";
							} else {
								if (value.startsWith("&")) {
									// days
									daysString = value.substring(1);
									// A leading "&" means only days were typed; days are always
									// numeric, so they are normalised the same way.
									value = "&" + new Value(userNumberFormat.parse(daysString).doubleValue()).stringValue();
								}
							}

						} catch (ParseException ex) {

							// On a parse error the raw text is kept in the fields and in
							// invalidInputValue, so getValue returns it instead of a duration and
							// the user sees what was typed.
							hoursField.setText(hoursString);
							daysField.setText(daysString);
							invalidInputValue = new Value(hoursString + "&" + daysString);

							// abort here, since parse error, we cannot do anything, this will not help.
							return;
						}

					} else {

						// parse the values
						// take them into array
						String[] args = value.split("&");
						// Inputs with more than one "&" split into a different count and reach the
						// split below unnormalised.
						if (args.length == 2) {

							try {
								// leave hours/lessons values as they are
								if (J.notEmpty(args[0]) && args[0].indexOf(':') == -1) {
									args[0] = new Value(userNumberFormat.parse(args[0]).doubleValue()).stringValue();
								}
								// days always numerical
								if (J.notEmpty(args[1])) {
									args[1] = new Value(userNumberFormat.parse(args[1]).doubleValue()).stringValue();
								}
								value = args[0] + '&' + args[1];

							} catch (ParseException ex) {

								hoursField.setText(args[0]);
								daysField.setText(args[1]);
								invalidInputValue = new Value(args[0] + "&" + args[1]);

								// abort here, since parse error, we cannot do anything, this will not help.
								return;
							}
						}
					}

					// not a &-concatenated value
				} else {

					// no : included, so it is simply a number
					if ( value.indexOf( ':' ) == -1 ) {

						try {
							// A plain number in the user's locale is converted to Value notation
							// before Duration sees it.
							value = new Value(NumberField.parseWhole(userNumberFormat, value).doubleValue()).stringValue();

						} catch (ParseException ex) {

							if (hoursField != null ) {
								hoursField.setText(value);
							}

							if (daysField != null) {
								daysField.setText(value);
							}
							invalidInputValue = new Value(value);

							// parse error: show the input to the user and stop here
							return;
						}
					}
				}
			}

			// if both, the hours and the days fields shown
			if ( showHours && showDays ) {

				// A value without "&" is the hours part alone (ViewTag joins ":0" and ":1" with "&").
				if ( value.indexOf( "&" ) == -1 ) value += "&";
				// extract one part from the other.
				String hoursString = value.substring( 0, value.indexOf( "&" ) ); // please note, maybe empty
				String daysString = value.substring( value.indexOf( "&" ) + 1 );   // please note, maybe empty

				if ((hoursString.trim().length() == 0) && (daysString.trim().length() == 0)) {

					hoursField.setText((String) null);
					daysField.setText((String) null);

				} else {

					// The original statements are compared so that re-submitting the displayed
					// text leaves the duration and durationChanged untouched; only a differing
					// part is applied.
					if (!hoursString.equals(originalHoursStatement) || !daysString.equals(originalDayStatement)) {
						// has only hours been modified by the user?
						if (!hoursString.equals(originalHoursStatement) && daysString.equals(originalDayStatement)) {
							duration.setHours(hoursString);
							durationChanged = true;

							// only days?
						} else if (!daysString.equals(originalDayStatement) && hoursString.equals(originalHoursStatement)) {
							duration.setDays(daysString);
							durationChanged = true;

						} else {

							// hours zero or empty?
							double hoursDouble = new Value(hoursString).doubleValue();
							if (MathUtils.equal(hoursDouble, 0d, 1.0e-6) || StringUtils.isEmpty(hoursString)) {
								duration.setDays(daysString);

							} else {
								duration.setHours(hoursString);
							}
							durationChanged = true;
						}
					}

					if (showHours) {
						hoursField.setText(duration.hoursString());
					}
					// reformat according to user preferences
					if (showDays) {
						daysField.setText(duration.daysString(userNumberFormat));
					}
				}
			} else {

				// only the hours field is shown
				if ( showHours ) {

					// String duration entry
					if ( ! StringUtils.equal( originalHoursStatement, value, true, true, false ) ) {
						durationChanged = true;
						duration.setHours( value );
						originalHoursStatement = value;
					}

					hoursField.setText( duration.hoursString() );

					// only the days field is shown
				} else if ( showDays ) {

					// String duration entry
					if ( ! StringUtils.equal( originalDayStatement, value, true, true, false ) ) {
						durationChanged = true;
						originalDayStatement = value;
						duration.setDays( value );
					}

					daysField.setText( duration.daysString(userNumberFormat) );

				}
			}

		} else {

			if ( showHours ) {
				hoursField.setText( (String) null );
			}

			if ( showDays ) {
				daysField.setText( (String) null );
			}
		}
	}


	/**
	 * @see #setValue(Value, Value)
	 */
	public void setValue( Value value ) {
		setValue( value, null );
	}


	/**
	 * Writes the data into the textfields. The value is taken as
	 * hours duration.
	 * @param value the duration value (specified in hours).
	 * @param invalidInputValue input that could not be parsed; it is shown in the textfields instead of the value. Null means no such problem is currently registered.
	 */
	public void setValue( Value value, Value invalidInputValue ) {

		// Storing the invalid input here (or clearing it with null) controls whether getValue
		// returns that input or the duration.
		this.invalidInputValue = invalidInputValue;

		if (invalidInputValue != null) {

			if (hoursField == null) {
				daysField.setText(invalidInputValue.stringValue());

			} else if (daysField == null) {
				hoursField.setText(invalidInputValue.stringValue());

			} else {

				// With both fields, the invalid input is split at the first "&" into hours and
				// days parts; without "&" the whole text goes to the hours field and the days
				// field keeps its text.
				String s1 = invalidInputValue.stringValue();
				String s2 = null;

				if (s1.indexOf("&") != -1) {
					s2 = J.afterFirst(s1, "&");
					s1 = J.beforeFirst(s1, "&");
				}

				if (s1 != null) {
					hoursField.setText(s1);
				}
				if (s2 != null) {
					daysField.setText(s2);
				}
			}

		} else {

			if (value.isNull()) {

				if (showHours) {
					hoursField.setText((String) null);
					// The hours baseline becomes "0.0" rather than empty, so a later entry of
					// "0.0" hours does not count as a change.
					originalHoursStatement = "0.0";
				}

				if (showDays) {
					daysField.setText((String) null);
					originalDayStatement = "";
				}

			} else {

				duration.setHours(value.doubleValue());

				if (showHours) {

					String hoursString = duration.hoursString();
					hoursField.setText(hoursString);
					originalHoursStatement = hoursString;
					// Keeps the exact incoming value text so getValue can return it unchanged when
					// the user edits nothing.
					originalHoursString = new Value(value).stringValue();
				}

				if (showDays) {

					// always set days string, so as to react to changed (user) number formats,
					// even if the actual duration is unchanged
					String daysString = duration.daysString(userNumberFormat);
					daysField.setText(daysString);
					// The baseline uses the default days format, while the field shows the user
					// format; the two are compared later against user input.
					originalDayStatement = duration.daysString();
				}
			}
		}
	}


	/**
	 * Gets the value as hours duration (e.g. 5.0).
	 *
	 * @return the value, or a null value if no hours have been set.
	 */
	public Value getValue() {

		if (invalidInputValue != null) {
			return invalidInputValue;
		}

		boolean isNull = true;

		if ( showHours ) {

			String hoursString = hoursField.getText();

			if ( hoursString != null ) {
				isNull = false;
			}

		} else {

			String daysString = daysField.getText();

			if ( daysString != null ) {
				isNull = false;
			}
		}

		if ( isNull ) {
			// The byte argument 2 is passed the same way as to the string constructor below; when
			// the visible field holds no text, this value is returned instead of a duration.
			return new Value( Value.FLOAT );

		} else {

			// return the same value, if not changed
			if ( ! durationChanged && showHours ) {
				return new Value( originalHoursString, Value.FLOAT );

			} else {
				return new Value( duration.getHours() );
			}
		}
	}

	@Override
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );

		if ( showHours ) {
			hoursField.setEnabled( enabled );
		}

		if ( showDays ) {
			daysField.setEnabled( enabled );
		}
	}

	@Override
	public void setExtraHtmlTagAttributes( String extraHtmlTagAttributes ) {

		super.setExtraHtmlTagAttributes(extraHtmlTagAttributes);

		if ( hoursField != null ) {
			hoursField.setExtraHtmlTagAttributes(extraHtmlTagAttributes);
		}

		if ( daysField != null ) {
			daysField.setExtraHtmlTagAttributes(extraHtmlTagAttributes);
		}
	}

	@Override
	public void setStyle( String style ) {

		super.setStyle( style );

		if ( hoursField != null ) {
			hoursField.setStyle( style );
		}

		if ( daysField != null ) {
			daysField.setStyle( style );
		}
	}

	@Override
	public void setToolTip( String toolTip ) {

		super.setToolTip( toolTip );

		if ( hoursField != null ) {
			hoursField.setToolTip( toolTip );
		}

		if ( daysField != null ) {
			daysField.setToolTip( toolTip );
		}
	}
}
