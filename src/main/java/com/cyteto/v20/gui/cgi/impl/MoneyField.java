/*
 * Renders and edits a money amount as an HTML table. The table holds a text field in the document
 * currency and, unless the ShowSecondCurrency system property turns it off, a second text field
 * and a currency select box; a disabled field echoing the stored amount can follow. setValueImpl
 * handles both programmatic values and posted form input: it works out which field the user
 * changed, parses it with a locale number format, converts between currencies through a
 * MoneyExchange at the date DateSource supplies, then rewrites every field. The stored amount is
 * held in the document currency. Static helpers work out which currency a document uses.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.selectfield.SelectfieldModel;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MoneyField extends PaneImpl
{

    private ServletApplication application;
    /**
     * Input in the document currency; its current text is the baseline that posted input is
     * compared against to detect a change.
     */
    private Textfield currency1Field;
    /**
     * Input in the currency chosen in the select box; it stays null when the second currency is
     * disabled.
     */
    private Textfield currency2Field;

    /** Select box for currency selection. */
    private Selectfield currencySelectField;

    /** List of available currencies. */
    private List<String> currencies;

    /** Money exchage rate converter. */
    private MoneyExchange moneyExchange;

    /** Index of selected currency in sel. */
    private int currency;

    /** Amount. */
    private Value amount;

    /** Amount in document currency [num]. */
    private Textfield amountField;

    /** Enable second currency. */
    private boolean secondCurrency;

    /** Source of the evaluation date: current date or date from the edited document. */
    private DateSource dateSource;

    /** Currency used in document, e.g. &#036;. */
    private String documentCurrency;

    /** Number format for user specific display of a floating point number. */
    private NumberFormat userNumberFormat;

    /** Value which was set initially and is invalid for the numberFormat. This check is needed
     * to support the "stay on error page" function. If there is a error check there is no input
     *  and the field contains the old value, but it is not unchanged, so it is not compared.*/
    private Value invalidInputValue;

    /**
     * Child components are added in display order, and the initial value is applied last because
     * setValueImpl reads and writes the fields built here. dateSource is only asked for a date
     * when the second currency is enabled.
     */
    public MoneyField(ServletApplication thisApplication, String name, Value value, boolean displayAmount,
            boolean listMode, Value textColumns, String aboveCaption,
            TemplateManager templateManager, boolean supportGui4,
            DateSource dateSource, String documentCurrency) {
        application = thisApplication;
        this.dateSource = dateSource;
        // Maximum fraction digits are raised to 100 so the locale format, which otherwise stops at
        // three, keeps every decimal when parsing and formatting amounts.
        userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());
        userNumberFormat.setMaximumFractionDigits(100);

        if (aboveCaption != null) {
            add(new Text(aboveCaption));
            add(Text.NEWLINE);
        }

        // The width defaults to 12 columns when textColumns is null and is clamped to at least 1,
        // so 0 or a negative value gives 1.
        int columns = 12;
        if (textColumns != null) {
            columns = textColumns.intValue();
        }
        if (columns < 1) {
            columns = 1;
        }

        amount = new Value(Value.FLOAT);

        secondCurrency = true;
        // The property overrides the default of true only when it is present and not null.
        if (application.hasSystemProperty("ShowSecondCurrency")
                && !application.getSystemProperty("ShowSecondCurrency").isNull()) {
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        boolean lockToDisable = false;

        // LockToDisable is read from JVM system properties and ignored for the BROWSER_CLASS_NS4
        // browser class.
        if (System.getProperty("LockToDisable") != null
                && application.getBrowserClass() != Constants.BROWSER_CLASS_NS4) {
            lockToDisable = Value.toBoolean(System.getProperty("LockToDisable"));
        }

            moneyExchange = (MoneyExchange) application.getData("MoneyExchange");
            // Without a MoneyExchange in the application data, the problem is logged and a local
            // implementation is used instead. It returns amounts unchanged instead of converting
            // them, knows only "$" and uses two decimals for every currency.
            if (moneyExchange == null) {
                application.log(new NullPointerException("No MoneyExchange object available"));
                // create a fake MoneyExchange when no MoneyExchange object is available
                moneyExchange = new MoneyExchange() {

                    public double convert(double amount1, String sourceCurrency,
                            String targetCurrency, DateTime date) throws NoExchangeRateException {
                        return amount1;
                    }

                    public String format(double amount, String currency) {
                        return StringUtils.printPrecision(amount, getPrecision(currency));
                    }

                    public String format(double amount, String currency, NumberFormat userNumberFormat) {
                        return StringUtils.printPrecision(amount, getPrecision(currency), null, userNumberFormat);
                    }

                    public String getAlternativeCurrency() {
                        return "$";
                    }

                    public Collection<String> getCurrencies() {
                        return Collections.singletonList("$");
                    }

                    public String getDefaultCurrency() {
                        return "$";
                    }

                    public int getPrecision(String currency1) {
                        return 2;
                    }

                };
            }
            // A null documentCurrency falls back to the exchange's default currency; the
            // currencies are copied into a list so that list positions can serve as select-box
            // indices.
            this.documentCurrency = documentCurrency == null ? moneyExchange.getDefaultCurrency()
                    : documentCurrency;
            currencies = new ArrayList<String>(moneyExchange.getCurrencies());

        // add two textfields in a <table> to get a fixed layout

        add(new Text("<table cellpadding=0 cellspacing=0><tr><td>"));

        // Field names get the suffixes ":0" (document currency), ":1" (second currency), ":2"
        // (currency select) and ":3" (read-only amount). setValueImpl expects user input in the
        // form "amount1&amount2&currencyIndex".
        currency1Field = new Textfield(columns, name + ":0", false,
                lockToDisable, null, 0, application, templateManager, supportGui4, false);
        currency1Field.setTextAlign(Textfield.RIGHT);
        add(currency1Field);

        add(new Text("</td><td>"));

        // add document currency

        if (listMode == false || secondCurrency == true) {
            // The currency label is left out only in list mode with a single currency.
            add(new Text(" " + this.documentCurrency));
            add(new Text("</td><td>"));
        }

        // add the currency2 field

        if (secondCurrency == true) {
            add(com.cyteto.v20.gui.cgi.html.Text.SPACE);
            currency2Field = new Textfield(columns, name + ":1", false,
                    lockToDisable, null, 0, application, templateManager, supportGui4, false);
            currency2Field.setTextAlign(Textfield.RIGHT);
            add(currency2Field);

            add(com.cyteto.v20.gui.cgi.html.Text.SPACE);
            add(new Text("</td><td>"));

            // select box for currency selection
            setCurrency(getCurrencyIndex(currencies, moneyExchange.getAlternativeCurrency()));

            // Adapter that exposes currencies to the select box. The selected index lives in
            // this.currency, so selections made in the select field land in setCurrency; add
            // refuses new entries by returning -1.
            SelectfieldModel currenciesModel = new SelectfieldModel() {
                public void setSelected(int thisIndex) {
                    setCurrency(thisIndex);
                }

                public Value getSelected() {
                    return get(getCurrency());
                }

                public int getSelectedIndex() {
                    return getCurrency();
                }

                public Value get(int thisIndex) {
                    return new Value(currencies.get(thisIndex));
                }

                public int size() {
                    return currencies.size();
                }

                public int add(Object value) {
                    return -1;
                }

                public String getIcon(int index) {
                    return "coins";
                }

                public List<SelectFilter> getFilters() {
                    return Collections.emptyList();
                }

                public boolean getShowFilters() {
                    return false;
                }

                public void setSelection(ValueList collection) {
                    // Nothing to do.
                }
            };

            // Posted as name:2; setValueImpl reads its current value as the currency selected
            // before the new input.
            currencySelectField = new Selectfield(application, name + ":2",
                    currenciesModel, null, 1, lockToDisable, null, null, null, templateManager, style, null, null, null, supportGui4);
            add(currencySelectField);
        }

        add(new Text("</td></tr></table>"));

        // add amount field if required

        if (displayAmount == true) {
            add(Text.NEWLINE);

            // Read-only echo of the stored amount, posted as name:3 and filled with this.amount,
            // formatted for the user's locale, each time a change is applied.
            amountField = new Textfield(columns, name + ":3", false,
                    lockToDisable, null, 0, application, templateManager, supportGui4, false);
            amountField.setTextAlign(Textfield.RIGHT);
            amountField.setEnabled(false);
            add(amountField);

            add(new Text(" " + this.documentCurrency));
            add(Text.NEWLINE);
            add(com.cyteto.v20.gui.cgi.html.Text.SPACE);
        }

        // Has to run after every field exists, since setValue writes into the text fields and the
        // select box.
        setValue(value);
    }

    /**
     * Set index in sel of selected currency.
     *
     * @param currency index in sel of selected currency.
     */
    private void setCurrency(int currency) {
        this.currency = currency;
    }

    /**
     * Return index in sel of selected currency.
     *
     * @return index in sel of selected currency.
     */
    private int getCurrency() {
        return currency;
    }

    /**
     * Get the used document currency.
     *
     * @return document currency
     */
    public String getDocumentCurrency() {
        return documentCurrency;
    }

    public void setValue(Value value) {
        setValue(value, null);
    }

    /**
     * A non-null invalidInputValue is shown as it is, split at '&' into the two text fields, and
     * getValue then returns it.
     */
    public void setValue(Value value, Value invalidInputValue) {
        setValueImpl(value.stringValue(), invalidInputValue, value.getType());
    }

    /**
     * Entry point for posted form input; it clears any earlier invalid input because it passes
     * none.
     */
    public void setUserInput(String value, byte type) {
        setValueImpl(value, null, type);
    }

    /**
     * Besides the early returns for invalid input to redisplay, an empty value, unparsable input
     * and an erased field, it rewrites the fields and this.amount only when change is set.
     * Resubmitting unchanged fields therefore leaves the stored amount as it was.
     */
    public void setValueImpl(String value, Value invalidInputValue, byte type) {
        // Stored first, so each call replaces earlier invalid input; the branches below may set it
        // again.
        this.invalidInputValue = invalidInputValue;

        if (invalidInputValue != null) {
            String s1 = invalidInputValue.stringValue();
            String s2 = null;

            // Without '&' the whole text goes to the first field and the second field is left as
            // it is.
            if (s1.indexOf("&") != -1) {
                s2 = J.afterFirst(s1, "&");
                s1 = J.beforeFirst(s1, "&");
            }

            if (s1 != null) {
                currency1Field.setText(s1);
            }

            if (s2 != null) {
                currency2Field.setText(s2);
            }
            return;
        }

        if (userNumberFormat != null) {
            userNumberFormat.setMaximumFractionDigits(100);
        }

        // An empty value clears both text fields and the stored amount; the select box is set to
        // its own current value, so the chosen currency survives.
        if (value == null || value.equals("") == true) {
            // value was removed

            currency1Field.setText((String) null);

            if (secondCurrency == true) {
                currency2Field.setText((String) null);

                String selectedCurrency = "" + currencySelectField
                        .getValueObject();
                currencySelectField.setValue(selectedCurrency);
            }

            // Here amount is still the field, because the local variable of the same name is
            // declared only inside the try.
            amount.setValue((String) null);
            return;
        }

        try {
            // The first field's text, normalised by the locale format into Value string form, is
            // the baseline amount; text that does not parse stays raw.
            String text = currency1Field.getText();

            if (userNumberFormat != null && J.notEmpty(text)) {
                try {
                    text = new Value(userNumberFormat.parse(text).doubleValue()).stringValue();
                } catch (ParseException ex) {
                    // ignore that the current text is not valid, it will be overwritten anyway
                }
            }

            // This local shadows the field until the try ends; only assignments through
            // this.amount change what getValue returns.
            Value amount = new Value(text);

            boolean erase = false;
            boolean change = false;
            String selectedCurrency = null;

            if (secondCurrency == true) {
                // The currency shown before this input, compared below to detect a currency
                // change; a null select value becomes the string "null".
                selectedCurrency = "" + currencySelectField.getValueObject();
            }

            if (value != null && value.indexOf("&") != -1) {
                // Delimiters come back as tokens so empty parts stay empty strings:
                // "12,5&&BSMINDEX_1" yields "12,5", "" and "BSMINDEX_1", with i counting the '&'
                // characters seen.
                StringTokenizer cut = new StringTokenizer(value, "&", true);
                int i = 0;
                String[] inputs = new String[3];
                inputs[0] = "";
                inputs[1] = "";
                inputs[2] = "";

                while (cut.hasMoreTokens()) {
                    String token = cut.nextToken();

                    if (token.equals("&")) {
                        i++;
                    } else {
                        inputs[i] = token;
                    }
                }

                if (secondCurrency == true) {
                    int index = -1;

                    // The currency part is either BSMINDEX_ followed by an index or a bare index;
                    // BSMINDEX_-1 and any index outside currencies both leave no currency, an
                    // empty string.
                    if (inputs[2].startsWith("BSMINDEX_")) {
                        // Set select field to null if the value is empty.
                        if (!inputs[2].equals("BSMINDEX_-1")) {
                            index = Value.toInt(J.after(inputs[2], "BSMINDEX_"));
                        }
                    } else {
                        index = Value.toInt(inputs[2]);
                    }

                    if (index > -1 && index < currencies.size()) {
                        inputs[2] = currencies.get(index);
                    } else {
                        inputs[2] = "";
                    }

                    // Changing only the currency also counts as a change, so the second field is
                    // recomputed in the new currency.
                    if (selectedCurrency.equals(inputs[2]) == false) {
                        change = true;
                    }

                    selectedCurrency = inputs[2];
                }

                // The first field takes priority: the second field is examined only when the first
                // field's text matches the posted one, or both are empty.
                if ((currency1Field.getText() == null &&
                        inputs[0].equals("") == false) ||
                        (currency1Field.getText() != null &&
                                currency1Field.getText().equals(inputs[0]) == false)) {
                    // 1st currency box has new value

                    if (currency1Field.getText() != null &&
                            inputs[0].length() == 0) {
                        // A field that had text and now arrives empty means the user removed the
                        // amount.
                        erase = true;
                    }

                    // Typing into a previously null field, or altering existing text, is a change
                    // expressed in the document currency.
                    if (currency1Field.getText() != null ||
                            inputs[0].length() != 0) {
                        change = true;
                        text = inputs[0];

                        if (userNumberFormat != null) {
                            if (J.notEmpty(inputs[0])) {
                                try {
                                    text = new Value(userNumberFormat.parse(inputs[0]).
                                            doubleValue()).stringValue();
                                } catch (ParseException ex) {
                                    // reenter
                                    currency1Field.setText(inputs[0]);
                                    currency2Field.setText(inputs[1]);
                                    // Both raw inputs are put back and kept in the same
                                    // "first&second" form the redisplay path splits, so getValue
                                    // reports the bad input and this.amount stays unchanged.
                                    this.invalidInputValue = new Value(inputs[0]
                                            + "&" + inputs[1]);
                                    return;
                                }
                            }
                        }

                        // The first field is already in the document currency, so no conversion is
                        // needed.
                        amount = new Value(text, Value.FLOAT);
                    }
                } else
                    if (secondCurrency == true &&

                            ((currency2Field.getText() == null &&
                                    inputs[1].equals("") == false) ||
                                    (currency2Field.getText() != null &&
                                            currency2Field.getText().equals(inputs[1]) == false)
                            )

                            ) {
                        // 2nd currency box has new value
                        if (currency2Field.getText() != null &&
                                inputs[1].length() == 0) {
                            // As for the first field, emptying a field that had text erases the
                            // amount.
                            erase = true;
                        }

                        if (currency2Field.getText() != null ||
                                inputs[1].length() != 0) {
                            change = true;
                            text = inputs[1];

                            if (userNumberFormat != null) {
                                if (J.notEmpty(inputs[1])) {
                                    try {
                                        text = new Value(userNumberFormat.parse(inputs[1]).
                                                doubleValue()).stringValue();
                                    } catch (ParseException ex) {
                                        // reenter
                                        currency1Field.setText(inputs[0]);
                                        currency2Field.setText(inputs[1]);
                                        this.invalidInputValue = new Value(inputs[0]
                                                + "&" + inputs[1]);
                                        return;
                                    }
                                }
                            }

                            amount = new Value(text, Value.FLOAT);
                            // The second field is in the selected currency, so it is converted to
                            // the document currency at the DateSource date; if one selected unit
                            // is worth 0.5 document units, entering 100 stores 50.
                            amount = new Value(moneyExchange.convert(amount
                                    .doubleValue(), selectedCurrency,
                                    documentCurrency, dateSource.getDate()));
                        }
                    }
            } else {
                // A programmatic value without '&' is compared numerically against the stored
                // amount.
                if (userNumberFormat != null) {
                    if (type == Value.FLOAT) {
                        // A FLOAT's Value string is first formatted in the user's locale so the
                        // parse below treats programmatic and typed text alike.
                        value = userNumberFormat.format(new Value(value, Value.FLOAT).doubleValue());
                    }

                    try {
                        // parseWhole rejects trailing text, so "12x" is shown as typed and
                        // returned by getValue instead of being read as 12.
                        value = new Value(NumberField.parseWhole(userNumberFormat, value).doubleValue()).stringValue();
                    } catch (ParseException ex) {
                        currency1Field.setText(value);
                        this.invalidInputValue = new Value(value);
                        return;
                    }
                }

                // if (:amount [txt] neq :TextfieldValue [txt]) amount = TextfieldValue
                // if (:amount [num] neq :TextfieldValue [num]) amount = TextfieldValue

                if (value == null ^ amount.stringValue() == null) {
                    // if TextfieldValue or :amount was deleted
                    amount = new Value(value, Value.FLOAT);
                    // Exactly one of the new string and the baseline from the first field is null,
                    // for example a value arriving for an empty field.
                    change = true;
                } else {
                    // Otherwise the new value and the stored this.amount are both rounded to the
                    // currency precision; with precision 2, a stored 10.004 and an incoming 10.001
                    // both give 10.0, so nothing changes.
                    double amountRounded = (new Value(value, Value.FLOAT)).doubleValue();
                    double oldAmountRounded = this.amount.doubleValue();
                    int precision = moneyExchange.getPrecision(documentCurrency);
                    amountRounded = Value.round(amountRounded, precision);
                    oldAmountRounded = Value.round(oldAmountRounded, precision);

                    if (oldAmountRounded != amountRounded) {
                        // if :amount [num] neq TextfieldValue [num] then :amount = TextfieldValue
                        amount = new Value(value, Value.FLOAT);
                        change = true;
                    }
                }
            }

            // Erasing keeps the chosen currency in the select box and resets the stored amount to
            // an empty FLOAT.
            if (erase) {
                // user has removed a value
                currency1Field.setText((String) null);

                if (secondCurrency == true) {
                    currency2Field.setText((String) null);
                    currencySelectField.setValue(selectedCurrency);
                }

                if (amountField != null) {
                    amountField.setText((String) null);
                }
                this.amount = new Value(Value.FLOAT);
                return;
            }

            // Both text fields are regenerated from the document-currency amount, so the field the
            // user typed in is reformatted and the other one is derived from it.
            if (change) {
                // user has entered a value, update both currencies
                currency1Field.setText(moneyExchange.format(amount.doubleValue(),
                        documentCurrency, userNumberFormat));

                if (secondCurrency == true) {
                    currencySelectField.setValue(selectedCurrency);
                    // The second field shows the amount converted from the document currency to
                    // the selected one at the DateSource date.
                    double amount2 = moneyExchange.convert(amount.doubleValue(),
                            documentCurrency, selectedCurrency, dateSource.getDate());
                    currency2Field.setText(moneyExchange.format(amount2, selectedCurrency, userNumberFormat));
                }

                // Only here does a change reach the stored amount, rounded to six decimals, so
                // 12.3456789 becomes 12.345679.
                this.amount = new Value(Value.round(amount.doubleValue(), 6));

                if (amountField != null) {
                    text = this.amount.stringValue();

                    if (userNumberFormat != null) {
                        text = userNumberFormat.format(this.amount
                                .doubleValue());
                    }

                    amountField.setText(text);
                }
            }
        } catch (NoExchangeRateException ex) {
            // When a rate is missing, the steps after the failing convert call are skipped, so
            // this.amount keeps its previous value and the second field shows an error caption.
            if (secondCurrency == true) {
                currency2Field.setText(application.getCaption("Error", "No Exchange Rate"));
            }
        }
    }

    /**
     * Returns amount in document currency.
     *
     * @return The value
     */
    public Value getValue() {
        // Input that failed to parse takes precedence, so callers see the raw text instead of the
        // last valid amount.
        if (invalidInputValue != null) {
            return invalidInputValue;
        }
        return amount;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        currency1Field.setEnabled(enabled);

        if (secondCurrency == true) {
            currency2Field.setEnabled(enabled);
            currencySelectField.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        // Reports the first field alone, which setEnabled switches together with the others.
        return currency1Field.isEnabled();
    }

    /**
     * Linear search that returns the first position equal to currency, or -1 when there is none.
     */
    private static int getCurrencyIndex(List<String> currencies, String currency) {
        for (int i = 0; i < currencies.size(); i++) {
            String currencyName = currencies.get(i);
            if (currencyName.equals(currency)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Provides a date to determine the currency rate.
     *
     */
    public static class DateSource {

        /**
         * One constructor sets localTime and leaves the document fields null; the other does the
         * reverse, and getDate branches on which mode is set.
         */
        private LocalTime localTime;
        private Document sourceDocument;
        private String sourceField;

        /**
         * Use current date and time for the currency exchange rate.
         *
         * @param localTime local time
         */
        public DateSource(LocalTime localTime) {
            this.localTime = localTime;
        }

        /**
         * Use the current date of the record for the currency exchange rate.
         *
         * @param sourceDocument document from which the date will be taken
         * @param sourceField expression from which the date will be taken
         */
        public DateSource(Document sourceDocument, String sourceField) {
            this.sourceDocument = sourceDocument;
            this.sourceField = sourceField;
        }

        /**
         * Returns the date used to determine the rate.
         *
         * @return The date
         */
        public DateTime getDate() {
            // The localTime mode must return here, since sourceDocument is null in that mode.
            if (localTime != null) {
                // use the current time of the local machine
                return localTime.now();
            }

            // use the date from the current record
            Application appl = sourceDocument.getApplication();
            DateTime date = null;
            // Application values feed the expression as variables; without an application, none
            // are passed.
            Map<String, Value> variables = appl == null ? null
                    : appl.getApplicationValues();
            // The expression is evaluated against BasicParam.total for the document, with the
            // CURRENT age mode.
            FigureParam param = BasicParam.total(sourceDocument, false);
            FigureAgeDefinition maxAge = new FigureAgeDefinition(FigureAgeMode.CURRENT);

            try {
                Expression expression = Expression.parse(sourceField);
                DatedValue datedValue = expression.eval(null, param, false, maxAge, variables);

                // Only a non-null date result is used; any other result falls through to the
                // fallback below.
                if (datedValue != null && datedValue.getValue() != null &&
                        Value.isDate(datedValue.getValue()) == true) {
                    date = datedValue.getValue().dateTimeValue();
                }
            } catch (com.cyteto.v20.parser.report.ParseException ex) {
                // Parse and access failures are logged when an application exists and also fall
                // back to the current time.
                if (appl != null) {
                    appl.log(ex);
                }
            } catch (AccessException ex) {
                if (appl != null) {
                    appl.log(ex);
                }
            }

            // Fallback order: the evaluated date, then the application's now, then the server's
            // now when the document has no application.
            return date != null ? date : appl != null ? appl.now() : Server.getServer().now();
        }

    }

    /**
     * Returns currency for the given document or the default currency, or <code>null</code> if no MoneyExchange is available.
     *
     * @param appl Current application
     * @param link Document link
     * @return Currency
     */
    public static String getCurrency(Application appl, DocumentLink link) {
        Document doc = null;

        // A link that cannot be loaded is logged and treated like no document, which yields the
        // default currency.
        if (link != null) {
            try {
                doc = appl.load(link);
            } catch (DataNotFoundException ex) {
                appl.log(ex);
            }
        }

        return getCurrency(appl, doc);
    }

    /**
     * Returns currency for document or the default currency, or <code>null</code> if no MoneyExchange is available.
     *
     * @param appl Current application
     * @param localDoc Document
     * @return Currency
     */
    public static String getCurrency(Application appl, Document localDoc) {
        // Per-document currencies apply only with the MultiCurrency2 module: a Currency document
        // is used directly, any other document is followed to one, and the PrintConstant of the
        // result is returned.
        if (localDoc != null && appl.hasModule("MultiCurrency2")) {
            Document document = localDoc;
            if (!document.getType().equals("Currency")) {
                document = getCurrencyDocument(appl, localDoc);
            }

            if (document != null) {
                return document.stringValue("PrintConstant");
            }
        }

        // Reached without that module or when no currency document is found, so the MoneyExchange
        // default currency applies.
        MoneyExchange moneyExchange = (MoneyExchange) appl.getData("MoneyExchange");

        if (moneyExchange != null) {
            return moneyExchange.getDefaultCurrency();
        }

        appl.log(new NullPointerException("No MoneyExchange object available"));

        return null;
    }

    private static Document getCurrencyDocument(Application appl, Document localDoc) {
        // CurrencySource names a link path from the document; without it, no currency document
        // exists and null is returned.
        Value currencySourceProperty = localDoc.getProperty("CurrencySource");
        String sourceLink = null;

        if (!J.notNull(currencySourceProperty)) {
            return null;
        }

        sourceLink = currencySourceProperty.stringValue();

        Document currencyDocument = null;

        try {
            DocumentLink link = null;
            Document linkedDocument = localDoc.followLinks(sourceLink, false, false, false, false);
            // followLinks gives the linked document and getLinkedIndex the position whose value is
            // read; if either one fails, a warning is logged and no currency document is returned.
            int linkedIndex = localDoc.getLinkedIndex(null, sourceLink, false, false);

            if (linkedDocument == null || linkedIndex == -1) {
                appl.log(Application.WARN,
                                        "No CurrencySource available, use default currency");
            } else {
                Value value = linkedDocument.getValueForView(linkedIndex, true);

                if (J.notNull(value)) {
                    link = value.documentLinkValue();
                }
            }

            // Only links to documents of type Currency are loaded; any other link leaves the
            // result null.
            if (J.notNull(link) && link.getType().equals("Currency")) {
                currencyDocument = appl.load(link);
            }

        } catch (AccessException ex) {
            // Access and not-found errors are logged and yield null, so getCurrency falls back to
            // the default currency.
            appl.log(ex);
        } catch (DataNotFoundException ex) {
            appl.log(ex);
        }

        return currencyDocument;
    }

}
