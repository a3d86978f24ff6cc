/*
 * Builds and parses identifiers made of an ordered list of NumberFormatElement pieces, at most one
 * of which is an AutoNumberElement counter. addElement enforces the layout rules that parsing
 * depends on. getNewNumber may look up existing values in the datastore and reduce them to the
 * highest counter through parseNumber. It then joins each piece's value, with the counter
 * increased from that highest. With existence checking on, generation repeats until no other
 * document of the same type and client holds the candidate; NumberExceededException stops the loop
 * when a candidate repeats.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.datastore.IteratorControl;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class NumberFormat {
    /**
     * Pieces in output order; parseNumber and getEstimatedElements index their results by the same
     * positions.
     */
    protected Vector formatElements;
    protected Application application;
    /**
     * Set once an AutoNumberElement is added, so a second one is refused.
     */
    protected boolean hasAuto;
    /**
     * Stays true only while every added piece allows saving the current number. When true, a
     * supplied current value replaces the datastore search for the highest number.
     */
    protected boolean allowsSaving;
    
    
    public NumberFormat(
                Application _application) {
        application = _application;
        formatElements = new Vector();
        hasAuto = false;
        allowsSaving = true;
    }
    
    
    public boolean allowsSaving() {
        return(allowsSaving);
    }
    
    
    public void addElement(
                NumberFormatElement _element)
            throws FormatException {
        // A piece that is not both fixed in size and fixed in value may not follow a variable-size
        // piece. Parsing finds the end of a variable piece by searching for the next piece's
        // value. The first piece is exempt.
        if (
                    (formatElements.size() !=  0) &&
                    ((!_element.isFixedSize()) || 
                    (!_element.isFixedValue())) &&
                    (!((NumberFormatElement)formatElements.get(formatElements.size() - 1)).isFixedSize())) {
            throw(new FormatException("Elements of variable size must be followed by elements of fixed size and fixed value"));
        }

        if ((hasAuto) && (_element instanceof AutoNumberElement)) {
            throw(new FormatException("Only one AutoNumber element is allowed"));
        }

        if (_element instanceof AutoNumberElement) {
            hasAuto = true;
        }

        if (!_element.allowSaveCurrentNumber()) {
            allowsSaving = false;
        }

        formatElements.addElement(_element);
    }
    
    
    public String getNewNumber(
            Document _actualDocument,
            String _documentField,
            String _parentField,
            String _documentValue,
            String _currentValue,
            boolean _autoCheckExistence,
            boolean _increaseAuto)
        throws NumberExceededException
    {
        String newIDString = getNewNumber(_actualDocument, _documentField, _parentField, _documentValue, _currentValue, _autoCheckExistence, null, _increaseAuto);
        if (_autoCheckExistence) {
            boolean checkOk = false;
            // The document's own datastore is preferred, with the application's current one as
            // fallback.
            Datastore datastore = _actualDocument.getDatastore();

            if (datastore == null) {
                datastore = application.getCurrentDatastore();
            }

            // generate further numbers until one is not used by another document
            while (!checkOk) {
                Query query = new Query();
                query.setAccessControl(false);
                query.setClientId(_actualDocument.getClientId());
                query.setDocumentType(_actualDocument.getType());
                query.addQueryExpression(new QueryExpression(_documentField, Value.EQUAL, new Value(newIDString)));
                // A stored document must not clash with its own value; a new document has nothing
                // stored to exclude.
                if (_actualDocument.getState() != Document.NEW) {
                    query.add(Query.isNot(_actualDocument));
                }

                if (datastore.hasResult(query)) {
                    // The clashing candidate becomes both the base value and the last number, and
                    // the counter is forced up, so the next round starts above it. If that round
                    // yields the same text, the private method throws instead of looping forever.
                    newIDString = getNewNumber(_actualDocument, _documentField, _parentField, newIDString, _currentValue, _autoCheckExistence, newIDString, true);
                } else {
                    checkOk = true;
                }
            }
        }

        return(newIDString);
    }


    /**
     * Computes one candidate. It searches for the highest counter only when an increase is
     * requested and an AUTO piece exists. It then renders every piece in order, cuts the result to
     * the field's Size property and localizes it.
     */
    private String getNewNumber(
            Document _actualDocument,
            String _documentField,
            String _parentField,
            String _documentValue,
            String _currentValue,
            boolean _autoCheckExistence,
            String _lastNumber,
            boolean _increaseAuto)
        throws NumberExceededException
    {
        boolean need2calculateHighest = false;
        if (_increaseAuto) {
            Iterator i = formatElements.iterator();
            NumberFormatElement element;
            while (i.hasNext()) {
                element = (NumberFormatElement) i.next();
                if (element instanceof AutoNumberElement) {
                    need2calculateHighest = true;
                    break;
                }
            }
        }

        String highest = null;
        if (need2calculateHighest) {
            Datastore datastore = _actualDocument.getDatastore();

            if (datastore == null) {
                datastore = application.getCurrentDatastore();
            }

            List<String> values = new ArrayList<String>();
            // The passed value, such as a clashing candidate, always takes part in the
            // highest-number search.
            if (_documentValue != null) {
                values.add(_documentValue);
            }

            Vector estimatedElements = null;

            // With saving allowed, the stored current value stands in for all other documents and
            // no query runs; otherwise stored values are searched.
            if ((allowsSaving()) && (_currentValue != null)) {
                values.add(_currentValue);
            } else {
                SingleQuery query = new SingleQuery(_actualDocument.getType());
                query.setClientId(_actualDocument.getClientId());
                query.setAccessControl(false);
                query.setSpecialProperty("SQL_FieldRequired", new Value(_documentField));
                query.setSpecialProperty("LoadRelations", new Value(false));

                //
                // restrict to documents with the same parent
                //
                if (_parentField != null) {
                    // Counting restarts per parent: only documents with the same parent field
                    // value are searched.
                    query.addQueryExpression(
                        new QueryExpression(
                            _parentField,
                            Value.EQUAL,
                            _actualDocument.getValue(_parentField)));
                }

                // Fixed-text and ONCHANGE RESET pieces give known strings; all other entries are
                // null.
                estimatedElements = getEstimatedElements(_actualDocument);

                String startString = "";
                String endString = "";
                boolean increaseStart = true;
                String part;
                // startString joins the known parts before the first null, and endString joins the
                // known parts after the last null. For ["A", "B", null, "C"] the loop gives start
                // "AB" and end "C", because the null clears endString.
                for (int i = 0; i < estimatedElements.size(); i++) {
                    part = (String) estimatedElements.get(i);
                    if (part == null) {
                        increaseStart = false;
                        endString = "";
                    } else {
                        endString = endString + part;
                        if (increaseStart) {
                            startString = startString + part;
                        }
                    }
                }

                // Empty strings add no condition, for example when the first piece is unknown.
                if (startString.length() > 0) {
                    query.add(
                        new QueryExpression(
                            _documentField,
                            Value.STARTS_WITH,
                            new Value(startString)));
                }

                if (endString.length() > 0) {
                    query.add(
                        new QueryExpression(
                            _documentField,
                            Value.ENDS_WITH,
                            new Value(endString)));
                }

                //
                // exclude the current document by its key fields
                //
                Vector keyFields = new Vector();
                // Each key field adds a not-equal condition; several are combined into one grouped
                // expression below.
                for (int i = 0; i < _actualDocument.size(); i++) {
                    if (_actualDocument.isKey(i)) {
                        keyFields.addElement(
                            Query.exp(
                                _actualDocument.getName(i),
                                "!=",
                                _actualDocument.getValue(i)));
                    }
                }

                if (keyFields.size() != 0) {
                    if (keyFields.size() == 1) {
                        query.add((QueryExpression) keyFields.get(0));
                    } else {
                        QueryExpression[] expressions = new QueryExpression[keyFields.size()];
                        for (int i = 0; i < keyFields.size(); i++) {
                            expressions[i] = (QueryExpression) keyFields.get(i);
                        }
                        query.add(new QueryExpression(false, expressions));
                    }
                }


                //
                // collects all non-null values of the document field
                //
                class MyIterator implements FindIterator {

                    private List<String> values;
                    private String documentField;

                    public MyIterator(
                                final List<String> values,
                                final String documentField ) {
                        this.values = values;
                        this.documentField = documentField;
                    }

                    @Override
                    public IteratorControl iterate( FindRow row ) {
                        Value value = row.get( this.documentField );
                        // Null field values are skipped, so parseNumber never receives null; every
                        // row is visited.
                        if( value.isNull() == false ) {
                            this.values.add( value.stringValue() );
                        }
                        return( IteratorControl.CONTINUE );
                    }
                }

                datastore.find(
                    query,
                    new FindFields(_actualDocument, _documentField),
                    new MyIterator(values, _documentField));
            }

            // Only the branch that uses the supplied current value leaves this unset.
            if (estimatedElements == null) {
                estimatedElements = getEstimatedElements(_actualDocument);
            }

            // Each value that parses keeps or raises highest via getHigher. Values that do not
            // match the format leave it unchanged, so with no matching value highest stays null.
            for (int i = 0; i < values.size(); i++) {
                highest = parseNumber(values.get(i), highest, _actualDocument, estimatedElements);
            }
        }

        //
        // generate next number string
        //

        StringBuffer newID = new StringBuffer();
        NumberFormatElement element;
        for (int i = 0; i < formatElements.size(); i++) {
            element = (NumberFormatElement) formatElements.get(i);

            String delimeter = null;

            // A variable-size piece that is not last gets the next piece's value as its delimiter,
            // which format masks inside the piece's text.
            if ((!element.isFixedSize()) && (i != formatElements.size() - 1)) {
                delimeter = ((NumberFormatElement) formatElements.get(i + 1)).getValue(_actualDocument, null);
            }

            if (element instanceof AutoNumberElement) {
                if (_increaseAuto) {
                    newID.append(((AutoNumberElement) element).increase(
                        _actualDocument,
                        highest,
                        delimeter));
                } else {
                    // Without increasing, the AUTO part is copied from the document value; a
                    // missing or unparsable value gives the element's START.
                    String autoNumberValue = (_documentValue == null) ? null : parseNumber(_documentValue, null, _actualDocument);
                    newID.append((autoNumberValue != null) ? autoNumberValue : element.getValue(_actualDocument, delimeter));
                }
            } else {
                newID.append(element.getValue(_actualDocument, delimeter));
            }
        }

        String newIDString = newID.toString();

        //
        // cut value string length if necessary.
        //
        if (_actualDocument.getProperty(
                _documentField,
                "Size") != null) {
            int size = _actualDocument.getProperty(
                _documentField,
                "Size").intValue();
            // A Size of zero or less means no limit; Size 5 turns "AB-0042" into "AB-00".
            if ((size > 0) && (newIDString.length() > size)) {
                newIDString = newIDString.substring(0, size);
            }
        }

        //
        // localize value string
        //
        Value idValue = new Value(newIDString, _actualDocument.getType(_documentField));
        // Localizing before the repeat check means the check compares the same form the public
        // method's query uses.
        newIDString = _actualDocument.getLocalizedValue(_documentField,idValue);


        // Reaching the same candidate again means the counter cannot advance, so generation fails
        // rather than letting the public loop run endlessly.
        if ((_autoCheckExistence) && (_lastNumber != null) && (_lastNumber.equals(newIDString))) {
            throw(new NumberExceededException(application.getCaption(
                "Error",
                "Unable to generate next Number for '"+_actualDocument+"' field '" + _documentField + "', current one exists:\"" + _lastNumber + "\"")));
        }

        return(newIDString);
    }


    public boolean isValid(
            String _number,
            Document _actualDocument) {
        // A number is valid only when it parses and yields a counter part.
        return(parseNumber(_number, null, _actualDocument) != null);
    }
    

    /**
     * Returns one entry per piece: the current value for fixed-text and ONCHANGE RESET pieces, and
     * null for all others, including the AUTO piece. Since parseNumber requires estimated entries
     * to match exactly, stored numbers whose reset part differs are not counted.
     */
    protected Vector getEstimatedElements(Document _actualDocument) {
        Vector elements = new Vector();
        String elementString;
        NumberFormatElement element;
        for (int i = 0; i < formatElements.size(); i++) {
            elementString = null;
            element = (NumberFormatElement) formatElements.get(i);
            if ((element.onChangeReset()) ||
                    (element instanceof FixedNumberElement)) {
                String delimeter = null;
                if ((!element.isFixedSize()) && (i != formatElements.size() - 1)) {
                    delimeter = ((NumberFormatElement) formatElements.get(i + 1)).getValue(_actualDocument, null);
                }
                if (!(element instanceof AutoNumberElement)) {
                    elementString = element.getValue(_actualDocument, delimeter);
                }
            }
            elements.addElement(elementString);
        }
        return(elements);
    }


    protected String parseNumber(
           String _number,
           String _highest,
           Document _actualDocument) {
        // Returns _highest (null if not given) if number is invalid
        return(parseNumber(
            _number,
            _highest,
            _actualDocument,
            null));
    }


    /**
     * Splits _number left to right with the cursor charID. Each piece is checked against its
     * estimated string when one exists, and against its own isValid otherwise. Any mismatch
     * returns _highest unchanged. On success it returns the counter part, or the higher of that
     * part and _highest, and null when no piece is an AutoNumberElement.
     */
    protected String parseNumber(
            String _number,
            String _highest,
            Document _actualDocument,
            Vector _estimatedElements) {
        Vector local = new Vector();
        int charID = 0;
        NumberFormatElement element;

        for (int i = 0; i < formatElements.size(); i++) {
            element = (NumberFormatElement) formatElements.get(i);

            String value;

            String estimatedValue = null;

            if (_estimatedElements != null) {
                estimatedValue = (String) _estimatedElements.get(i);
            }

            // Fixed pieces take a known width: the estimated string's length, or else getLength.
            if (element.isFixedSize()) {
                int length = 0;
                if (estimatedValue != null) {
                    length = estimatedValue.length();
                } else {
                    length =  element.getLength(_actualDocument, null);
                }

                // Input too short for this piece means no match.
                if (length + charID > _number.length()) {
                    return(_highest);
                }

                // A first piece estimated as "A-" on input "A-17" takes "A-" and moves charID to
                // 2.
                value = _number.substring(charID, charID + length);
                charID += length;

                if (estimatedValue != null) {
                    if (estimatedValue.equals(value)) {
                        local.addElement(value);
                    } else {
                        return(_highest);
                    }
                } else {
                    if (element.isValid(value, _actualDocument, null)) {
                        local.addElement(value);
                    } else {
                        return(_highest);
                    }
                }
            } else {
                // The last variable piece takes all remaining text.
                if (i == formatElements.size() - 1) {
                    value = _number.substring(charID);
                    if (element.isValid(value, _actualDocument, null)) {
                        local.addElement(value);
                        charID = _number.length();
                    } else {
                        return(_highest);
                    }
                } else {
                    if (estimatedValue != null) {
                        // With an estimate, the known text must start exactly at the cursor.
                        int index = _number.indexOf(estimatedValue, charID);

                        if (index != charID) {
                            return(_highest);
                        }

                        value = _number.substring(charID, charID + estimatedValue.length());

                        if (element.isValid(value, _actualDocument, estimatedValue)) {
                            local.addElement(value);
                            charID += estimatedValue.length();
                        } else {
                            return(_highest);
                        }
                    } else {
                        // Without an estimate, the piece ends where the next piece's value next
                        // occurs, and the cursor stops there so the next piece begins with that
                        // value. With "A-17/X", next value "/X" and cursor 2, the piece takes
                        // "17".
                        NumberFormatElement nextElement = (NumberFormatElement) formatElements.get(i + 1);
                        String searchString = nextElement.getValue(_actualDocument, null);
                        int index = _number.indexOf(searchString, charID);
                        if (index == (-1)) {
                            return(_highest);
                        } else {
                            value = _number.substring(charID, index);
                            if (element.isValid(value, _actualDocument, searchString)) {
                                local.addElement(value);
                                charID = index;
                            } else {
                                return(_highest);
                            }
                        }
                    }
                }
            }
        }

        // local has exactly one entry per piece here, so the AUTO piece's index selects its text.
        for (int i = 0; i < formatElements.size(); i++) {
            element = (NumberFormatElement) formatElements.get(i);
            if (element instanceof AutoNumberElement) {
                if (_highest != null) {
                    return(((AutoNumberElement) element).getHigher(_highest, (String) local.get(i)));
                } else {
                    return((String) local.get(i));
                }
            }
        }

        return(null);
    }

    
    public boolean isHigherThan(
            String _number1,
            String _number2,
            Document _document) {
        // Either parse can return null for input that does not match; a first number that does
        // not match is never higher.
        String value1 = parseNumber(_number1, null, _document);
        // A second number that does not parse is passed to getHigher as null.
        String value2 = parseNumber(_number2, null, _document);
        if (value1 == null) {
            return(false);
        }

        NumberFormatElement element;

        for (int i = 0; i < formatElements.size(); i++) {
            element = (NumberFormatElement) formatElements.get(i);
            if (element instanceof AutoNumberElement) {
                // The first number is higher when getHigher picks its counter part.
                if (value1.equals(((AutoNumberElement) element).getHigher(value1, value2))) {
                    return(true);
                } else {
                    return(false);
                }
            }
        }

        return(false);
    }
}
