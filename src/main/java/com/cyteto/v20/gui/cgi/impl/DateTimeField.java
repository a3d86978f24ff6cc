/*
 * Renders and edits a date, time or date-time value for one document field, as a date text box
 * and/or a time text box plus optional previous, next, today and calendar buttons. The constructor
 * builds the sub-widgets according to the type. show picks either template-based rendering or
 * direct HTML output, and the HTML path lazily creates a calendar/clock popup. Request parameters
 * reach handle, which toggles the popup or shifts the value. Typed input reaches setUserInput.
 * Every value change goes through setValue, which refreshes the text boxes and the popup and
 * writes the value back into the document at fieldIndex.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.AutoConfirmAction;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.webtest.Webtest;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class DateTimeField 
	extends PaneImpl
	implements Constants, InteractiveTag, GuiEntity {

	/**
	 * Supplies captions, the browser class, the local clock and interactive-tag registration.
	 */
	protected ServletApplication application;

	public String id;

	protected String name;

	/**
	 * Current value shared by the text boxes, the popup and handle; null means the field is empty.
	 */
	protected DateTime value;

	/**
	 * Whether the calendar popup is expanded; each "Open" request in handle flips it.
	 */
	protected boolean open = false;

	/**
	 * One of Value.DATE, Value.TIME or Value.DATETIME; it decides which text boxes exist and which
	 * buttons are drawn.
	 */
	protected byte type;

	protected Textfield datefield;

	protected Textfield timefield;

	/**
	 * Created lazily in showGui3 the first time the popup is open or always expanded, so it stays
	 * null until then.
	 */
	protected CalendarClock calendarClock;

	private ImageButton openButton;

	private ImageButton nowButton;

	private ImageButton prevButton;

	private ImageButton nextButton;

	protected Text disabledText;

	protected Document document;

	protected int fieldIndex;

	/**
	 * Read by showGui3 only: when false, a disabled field is drawn as plain text instead of locked
	 * inputs.
	 */
	private boolean lockToDisable = true;

	private TemplateManager templateManager;

	private boolean timeWithoutSeconds = false;

	private String aboveCaption;

	private boolean forceGui3;

	private boolean alwaysExpanded;

	/**
	 * Optional override of the detail level in showGui3; null keeps VIEWDETAILS_COMPLETE.
	 */
	private Byte individualViewDetails;

	private AutoConfirmAction autoConfirmAction;

	public DateTimeField(	ServletApplication application, 
							String name, 
							byte type, 
							Document document,
							int fieldIndex, 
							String aboveCaption, 
							TemplateManager templateManager, 
							AutoConfirmAction autoConfirmAction,
							boolean forceGui3,
							boolean alwaysExpanded ) {
		
		this.application = application;
		this.name = name;
		this.type = type;
		this.aboveCaption = aboveCaption;
		this.templateManager = templateManager;
		this.autoConfirmAction = autoConfirmAction;
		this.forceGui3 = forceGui3;
		this.alwaysExpanded = alwaysExpanded;

		// The per-field document property defaults to "0", so seconds are kept unless it is set.
		if (document.getProperty(fieldIndex, "TimeWithoutSeconds", new Value("0")).booleanValue())
			timeWithoutSeconds = true;

		application.registerInteractiveTag(this, ServletApplication.LATE_PERFORMER);

		// Local flag passed to the text boxes; it is taken from the system property only when the
		// browser class is not BROWSER_CLASS_NS4, otherwise it stays false.
		boolean lockToDisable = false;
		if (System.getProperty("LockToDisable") != null
				&& application.getBrowserClass() != BROWSER_CLASS_NS4)
			lockToDisable = Value.toBoolean(System.getProperty("LockToDisable"));

		if (type == Value.DATE || type == Value.DATETIME) {
			// Sub-inputs are named with the field name plus an index suffix: the date box is ":0",
			// and the time box is ":1" next to it or ":0" when it stands alone.
			this.datefield = new Textfield(10, name + ":0", false, lockToDisable,
					aboveCaption, 0, document.getApplication(), this.templateManager, false);
			aboveCaption = null;
		}

		if (type == Value.DATETIME) {
			this.timefield = new Textfield(8, name + ":1", false, lockToDisable,
					aboveCaption, 0, document.getApplication(), this.templateManager, false);
			aboveCaption = null;
		} else if (type == Value.TIME) {
			this.timefield = new Textfield(8, name + ":0", false, lockToDisable,
					aboveCaption, 0, document.getApplication(), this.templateManager, false);
		}
		aboveCaption = null;

		String imagePath = "images/";

		// Button names follow "Id_<id>.<action>", the format that handle takes apart again.
		openButton = new ImageButton("Id_" + id + ".Open", imagePath + "calendar_sheet_b1_lightgray_16.gif");
		openButton.setAlternativeText(application.getCaption("ToolTip", "Show Calendar"));

		nowButton = new ImageButton("Id_" + id + ".Now", imagePath + "calendar_today_b1_lightgray_16.gif");
		nowButton.setAlternativeText(application.getCaption("ToolTip", "Set Current Day"));

		prevButton = new ImageButton("Id_" + id + ".Prev", imagePath + "scroll_prev_b1_lightgray_16.gif");
		prevButton.setAlternativeText(application.getCaption("TimeTracker", "Previous"));

		nextButton = new ImageButton("Id_" + id + ".Next", imagePath + "scroll_next_b1_lightgray_16.gif");
		nextButton.setAlternativeText(application.getCaption("TimeTracker", "Next"));

		this.document = document;
		this.fieldIndex = fieldIndex;

		// The field is set from the same system property but without the browser check, so it can
		// differ from the flag given to the text boxes.
		if (System.getProperty("LockToDisable") != null)
			this.lockToDisable = Value.toBoolean(System.getProperty("LockToDisable"));

	}

	/**
	 * Sets the field to the value received as user input.
	 */

	public void setUserInput(String valueString) {
		// Blank or null input clears the field by storing a Value built from the DATE type
		// constant.
		if (valueString != null && valueString.trim().length() > 0) {
			int sep = valueString.indexOf("&");
			// Without an "&" the whole string is parsed as one date-time; unparsable input is
			// ignored and the old value stays.
			if (sep == -1) {
				try {
					DateTime converted = new DateTime(valueString, false);
					setValue(new Value(converted));
				} catch (Exception e) {
				}
			} else {
				String datePart = valueString.substring(0, sep);
				String timePart = valueString.substring(sep + 1);

				// For a time-only field the whole submitted string is treated as the time part.
				if (type == Value.TIME)
					timePart = valueString;

				// Normalises the time text through DateTime, using the shorter form when seconds
				// are suppressed. If parsing fails, the raw text is kept and handed to the final
				// parse below.
				try {
					DateTime time = new DateTime();
					time.setTimeFromTimeString(timePart, false);
					timePart = time.getTimeString();
					if (timeWithoutSeconds)
						timePart = time.getManualDateTimeString(false, true, false);
				} catch (Exception e) {
				}

				// Rebuilds "date time" from the non-blank parts, for example "D&T" becomes "D T"
				// and "&T" becomes " T", and then parses it as a whole.
				String dateTimeString = "";

				// Date Part
				if (datePart.trim().length() > 0)
					dateTimeString += datePart;

				// Time Part
				if (timePart.trim().length() > 0)
					dateTimeString += " " + timePart;

				try {
					DateTime converted = new DateTime(dateTimeString, false);
					setValue(new Value(converted));
				} catch (Exception e) {
				}
			}
		} else {
			setValue(new Value(Value.DATE));
		}
	}

	/**
	 * Also pushes the value into the popup, if it exists.
	 */
	public void setValue(Value value) {
		setValue(value, true);
	}

	/**
	 * setCalendarClock is false when the popup itself reports the change, so the value is not sent
	 * back to it. The document is always updated last, with the original Value rather than the
	 * extracted DateTime.
	 */
	public void setValue(Value value, boolean setCalendarClock) {
		this.value = value.dateTimeValue();
		if (type == Value.DATE || type == Value.DATETIME) {
			if (this.value != null) {
				datefield.setText(this.value.getDateString());
			} else {
				datefield.setText("");
			}
		}
		if (type == Value.TIME || type == Value.DATETIME) {
			if (this.value != null) {
				timefield.setText(this.value.getTimeString());
			} else {
				timefield.setText("");
			}
		}
		if (setCalendarClock && calendarClock != null)
			calendarClock.setValue(this.value);
		document.setValue(fieldIndex, value);
	}

	public DateTime getValue() {
		return value;
	}

	@Override
	public void show(
			GuiRuntime guiRuntime, 
			VelocityContext parentContext, 
			String extra, 
			boolean supportGui4 ) 
			throws GuiRuntimeException {
		
		// Falls back to direct HTML output when it is forced, when the application is not in gui4
		// mode, or when the caller cannot embed gui4 output.
		if (forceGui3 || !application.gui4() || !supportGui4) {
			showGui3(guiRuntime, parentContext);
		} else {
			showGui4(guiRuntime, parentContext);
		}
	}

	/**
	 * Renders the "datetime" Velocity template for the runtime's GUI level, exposing this object
	 * as "entity". Its context chains to the parent context when one is given.
	 */
	public void showGui4(
			GuiRuntime guiRuntime, 
			VelocityContext parentContext ) 
			throws GuiRuntimeException {
		
		// register tag
		application.addInteractiveTag(this);

		// template
		Template template = templateManager.get("datetime", guiRuntime.getGuiLevel());

		Map<String,Object> contextData = new HashMap<>();
		contextData.put("entity", this);
		contextData.put("name", name);
		contextData.put("style", style);
		contextData.put("aboveCaption", aboveCaption);
		contextData.put("extraHtmlTagAttributes", extraHtmlTagAttributes);
		contextData.put("autoConfirmAction", autoConfirmAction);
		contextData.put("toolTip", getToolTip());
		if (Webtest.SELENIUM) {
			contextData.put("seleniumId", Webtest.cssForField(name));
		}
		
		// assemble context
		VelocityContext velocityContext = null;
		if (parentContext == null) {
			velocityContext = new VelocityContext(contextData);
		} else {
			velocityContext = new VelocityContext(contextData, parentContext);
		}
		
		// render context
		try {
			// A rendering failure is logged and replaced by a red error message, so the page still
			// completes.
			template.merge(velocityContext, guiRuntime.getOut());
		} catch (Exception ex) {
			BsmLogger.logger.fatal("Error while rendering GUI-entity.", ex);
			guiRuntime.getOut().println("<span style=\"color:red\">Error while rendering GUI-entity.</span>");
		}
		
	}

	/**
	 * Writes the HTML directly inside NOBR. Enabled controls appear progressively: the text boxes
	 * always, the prev/next/now buttons from the REDUCED level, and the open button and popup from
	 * the SIMPLE level.
	 */
	public void showGui3(
			GuiRuntime guiRuntime, 
			VelocityContext parentContext ) 
			throws GuiRuntimeException {
		
		// register tag
		application.addInteractiveTag(this);
		
        // detail view
		byte details = VIEWDETAILS_COMPLETE;
		if(this.individualViewDetails != null) {
			details = individualViewDetails;
		}
		
		// generate html
		guiRuntime.getOut().print("<NOBR>");

		// show non-editable
		if (this.enabled == false && this.lockToDisable == false) {
			
			// The Text widget is built once and only retargeted on later renders; its text format
			// follows the field type.
			if (this.disabledText == null) {
				if (this.value == null)
					this.disabledText = new Text("");
				else if (this.type == Value.DATETIME)
					this.disabledText = new Text(this.value.getDateTimeString());
				else if (this.type == Value.DATE)
					this.disabledText = new Text(this.value.getDateString());
				else
					this.disabledText = new Text(this.value.getTimeString());
			} else {
				if (this.value == null)
					this.disabledText.setText("");
				else if (this.type == Value.DATETIME)
					this.disabledText.setText(this.value.getDateTimeString());
				else if (this.type == Value.DATE)
					this.disabledText.setText(this.value.getDateString());
				else
					this.disabledText.setText(this.value.getTimeString());
			}
			this.disabledText.show(guiRuntime, parentContext, null, false);

		} else {

			// The popup mode follows the type: CALENDAR for DATE, CALENDAR_CLOCK for DATETIME and
			// CLOCK for TIME.
			if ((open || alwaysExpanded) && calendarClock == null) {

				if (type == Value.DATE)
					calendarClock = new CalendarClock(this.application, value, CalendarClock.CALENDAR);
				
				if (type == Value.DATETIME)
					calendarClock = new CalendarClock(this.application, value, CalendarClock.CALENDAR_CLOCK);
				
				if (type == Value.TIME)
					calendarClock = new CalendarClock(application, value, CalendarClock.CLOCK);

				calendarClock.addActionListener(new ExtendedActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) throws Exception {
						// Popup commands arrive as "scroll:<datetime>" or "select:<datetime>". The
						// prefix is stripped and the rest is parsed, and commands that do not
						// parse are ignored.
						String actionCommand = e.getActionCommand();
						if (actionCommand.startsWith("scroll:"))
							actionCommand = StringUtils.after(actionCommand, "scroll:");
						else if (actionCommand.startsWith("select:"))
							actionCommand = StringUtils.after(actionCommand, "select:");
						try {
							DateTime value = new DateTime(actionCommand, false);
							DateTimeField.this.setValue(new Value(value, Value.DATETIME), false);
						} catch (Exception ex) {
						}
					}
				});

			}

			if (type == Value.DATE || type == Value.DATETIME) {
				datefield.show(guiRuntime, parentContext, null, false);
				Text.SPACE.show(guiRuntime, parentContext, null, false);
			}

			if (type == Value.TIME || type == Value.DATETIME) {
				timefield.show(guiRuntime, parentContext, null, false);
				Text.SPACE.show(guiRuntime, parentContext, null, false);
			}

			if (enabled && details >= VIEWDETAILS_REDUCED) {

				// Day stepping makes no sense without a date, so time-only fields get just the now
				// button.
				if (type != Value.TIME) {

					prevButton.show(guiRuntime, parentContext, null, false);
					Text.SPACE.show(guiRuntime, parentContext, null, false);

					nextButton.show(guiRuntime, parentContext, null, false);
					Text.SPACE.show(guiRuntime, parentContext, null, false);

				}

				nowButton.show(guiRuntime, parentContext, null, false);
				Text.SPACE.show(guiRuntime, parentContext, null, false);

			}

			if (enabled && details >= VIEWDETAILS_SIMPLE) {

				if ((type == Value.DATE || type == Value.DATETIME)) {

					// An always-expanded popup needs no toggle button.
					if(!alwaysExpanded) {
						openButton.show(guiRuntime, parentContext, null, false);
					}
					if (open || alwaysExpanded) {

						guiRuntime.getOut().print("<BR>");
						calendarClock.show(guiRuntime, parentContext, null, false);

					}
				}

			}
		}
		guiRuntime.getOut().print("</NOBR>");

	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(
			String id ) {
		this.id = id;
	}

	@Override
	public void handle(
			Request request ) {
		// find name in parameters
		for (String name : request.getParameterNames()) {

			// Skips parameters whose first dot sits before position 3, so the "Id_" prefix must be
			// present. For example, "Id_7.Prev" yields id "7" and action "Prev".
			if (name.indexOf(".") < 3)
				continue;

			String id = name.substring(3, name.indexOf("."));
			if (!id.equals(getId()))
				continue;

			name = name.substring(name.indexOf(".") + 1);

			if (name.startsWith("Open")) {
				// Only the first matching action in a request is applied, because each branch
				// breaks out of the loop.
				this.open = !this.open;
				break;
			}

			if (name.startsWith("Now")) {
				setValue(new Value(application.getLocalTime().now()));
				break;
			}

			// An empty field starts from today at midnight. Otherwise the current DateTime is
			// moved one day back and stored again via setValue.
			if (name.startsWith("Prev")) {
				DateTime date = getValue();
				if (date == null) {
					date = new DateTime();
					date.setMidnight(false);
				}
				date.add(Calendar.DAY_OF_MONTH, -1);
				setValue(new Value(date));
				break;
			}

			if (name.startsWith("Next")) {
				DateTime date = getValue();
				if (date == null) {
					date = new DateTime();
					date.setMidnight(false);
				}
				date.add(Calendar.DAY_OF_MONTH, +1);
				setValue(new Value(date));
				break;
			}

		}
	}

	@Override
	public void setEnabled(
			boolean enabled ) {
		// Only the text boxes the type created exist, so each is checked for null before
		// forwarding the flag.
		if(datefield != null) {
			this.datefield.setEnabled(enabled);
		}
		if(timefield != null) {
			this.timefield.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}
	
	public Byte getIndividualViewDetails() {
		return individualViewDetails;
	}
	
	public void setIndividualViewDetails(
			Byte individualViewDetails ) {
		this.individualViewDetails = individualViewDetails;
	}
	
	/**
	 * Always reports true, regardless of type or view details.
	 */
	public static boolean hasPrevNextButtons() {
		return true;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * True for DATE and DATETIME fields, the same types for which a date box is created.
	 */
	public boolean showDate() {
		return type == Value.DATE || type == Value.DATETIME;
	}
	
	/**
	 * True for TIME and DATETIME fields, the same types for which a time box is created.
	 */
	public boolean showTime() {
		return type == Value.TIME || type == Value.DATETIME;
	}

	public void setAutoConfirmAction(
			AutoConfirmAction autoConfirmAction ) {
		this.autoConfirmAction = autoConfirmAction;
	}

}
