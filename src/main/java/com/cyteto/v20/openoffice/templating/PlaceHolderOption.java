/*
 * Defines the options that may follow a template placeholder and applies them to its text value in
 * apply(). apply() splits the options string at ':' characters that start a known option syntax.
 * It keys each piece by its enum order, so options run in declaration order whatever order they
 * are written in. It then rewrites the value through date shifting, date or number formatting,
 * value mapping, upper case, spacing, newline and value-based formatting. Each step reads the
 * previous step's result, and a failing step is logged through the document's application while
 * the value keeps its previous text.
 */
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.openoffice.report.OpenOfficeReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UnknownFormatConversionException;

public enum PlaceHolderOption {

  TYPE(0, "Type="),

  MOVE_DAYS(1, "MoveDays="),

  FORMATTER(2, "Formatter="),
  
  NUMBERFORMAT(3, "NumberFormat="),
  
  MAPPING(4, "Map["),

  UPPER(5, "upper"),

  SPACE(6, "Space"),

  AFTERSPACE(7, "AfterSpace"),

  NEWLINE(8, "NewLine"),
  
  VALUEBASEDFORMAT(9, "ValueBasedFormat");

  /**
   * Used as the key in apply()'s TreeMap: lower orders run first, and a second piece of the same
   * option replaces the first.
   */
  private int order;
  private String syntax;

  public static final String SEPARATOR = ":";

  public int getOrder() {
    return order;
  }

  public String getSyntax() {
    return syntax;
  }

  PlaceHolderOption(int order, String syntax) {
    this.order = order;
    this.syntax = syntax;
  }

  /**
   * Apply options if any for given placeholder
   *
   * @param placeholderName   name of the placeholder
   * @param placeHolderValue  placeholder value to apply formatting on
   * @param formats           formats of placeholder, null if empty
   * @param document          the document filled with context data set
   * @param currentColumnLine row of the collection entry used for linked documents
   * @return placeholder with applied formats
   */
  public static String apply(String placeholderName, String placeHolderValue, String formats, Document document,
                             int currentColumnLine) {

    // document must be non-null, since its application is read before anything else.
    Application application = document.getApplication();

    if (placeHolderValue == null) {
      placeHolderValue = "";
    }
    String newPlaceholderValue = placeHolderValue;
    
    // The value has already become "" if it was null, so a null options string returns either ""
    // or the value unchanged.
    if( formats == null) {
      return newPlaceholderValue;
    }

    // collect options
    List<String> optionsList = new ArrayList<String>();
    int index = 0;
    // Example: "Formatter=%1$tH:%1$tM:upper" splits only at the second ':' because "upper" is an
    // option syntax while "%1$tM" is not, giving "Formatter=%1$tH:%1$tM" and "upper"; the last
    // character always closes the final piece, even when it is a ':'.
    for (int i = 0; i < formats.length(); i++) {

      if (i == formats.length() - 1) {
        optionsList.add(formats.substring(index));
        continue;
      }

      if (formats.charAt(i) != SEPARATOR.charAt(0)) {
        continue;
      }

      // No syntax is a prefix of another, so at most one option matches after any ':'.
      for (PlaceHolderOption option : PlaceHolderOption.values()) {
        if (formats.substring(i + 1).startsWith(option.getSyntax())) {
          optionsList.add(formats.substring(index, i));
          index = i + 1;
        }
      }
    }

    // order options
    SortedMap<Integer, String> optionsSorted = new TreeMap<Integer, String>();
    // Pieces that match no syntax, such as the empty piece left by a leading ':', are dropped;
    // Type= pieces are kept, but no branch below changes the value for them.
    for (String element : optionsList) {

      for (PlaceHolderOption option : PlaceHolderOption.values()) {
        if (element.startsWith(option.getSyntax())) {
          optionsSorted.put(option.getOrder(), element);
        }
      }
    }

      // Example: "upper:Map[a=x]" on "a" runs Map (order 4) before upper (order 5), turning "a"
      // into "x" and then into "X".
      for (String option : optionsSorted.values()) {



          // apply upper case option
          if (option.equals( PlaceHolderOption.UPPER.getSyntax()) ) {
              newPlaceholderValue = newPlaceholderValue.toUpperCase();
          }

          // apply mapping option
          else if( option.startsWith(PlaceHolderOption.MAPPING.getSyntax() ) && option.endsWith("]")) {
              // Map[1=Yes;0=No] turns "1" into "Yes"; an entry without '=' maps its key to "", and
              // a value with no entry passes through unchanged.
              option = option.substring( PlaceHolderOption.MAPPING.getSyntax().length(),
                      option.length() - "]".length() );
              String[] valueAndFormats = option.split( ";" );
              Map<String,String> map = new HashMap<String,String>();
              for( int i = 0; i < valueAndFormats.length; i++ ) {
                  String[] valueAndFormat = valueAndFormats[i].split( "=" );
                  if( valueAndFormat.length < 2 ) {
                      map.put( valueAndFormat[0], "");
                  }
                  else {
                      map.put( valueAndFormat[0], valueAndFormat[1] );
                  }
              }
              if( map.get( newPlaceholderValue ) != null ) {
                  newPlaceholderValue = map.get( newPlaceholderValue );
              }
          }

          // apply movedays option
          else if (option.startsWith(PlaceHolderOption.MOVE_DAYS.getSyntax()) && J.notEmpty(newPlaceholderValue)) {
              try {
                  // A non-numeric shift is logged and leaves the value as it was; on success the
                  // value becomes the shifted date's date-only string.
                  String formatMoveDays = option.split("=")[1];
                  int moveDays = new Integer(formatMoveDays);

                  Value dateValue = new Value(newPlaceholderValue);
                  DateTime date = new DateTime(dateValue.dateTimeValue());
                  date.add(5, moveDays);
                  newPlaceholderValue = date.dateOnly().getDateString();

              } catch (NumberFormatException e) {
                  application.log("Invalid day shift for OpenOffice placeholder '" + option + "'");
              }
          }

          // insert a new line before placeholder
          else if (option.contains( PlaceHolderOption.NEWLINE.getSyntax() )) {
              // The option is matched with contains rather than startsWith, and the newline is
              // added only when there is text.
              if (J.notEmpty(newPlaceholderValue)) {
                  newPlaceholderValue = "\n" + newPlaceholderValue;
              }
          }

          else if (option.equals(PlaceHolderOption.SPACE.getSyntax())) {
              // Values that are empty or whitespace only get no extra space, and the same holds
              // for AfterSpace below.
              if (!newPlaceholderValue.trim().isEmpty()) {
                  newPlaceholderValue = " " + newPlaceholderValue;
              }
          }

          else if (option.equals( PlaceHolderOption.AFTERSPACE.getSyntax() )) {
              if (!newPlaceholderValue.trim().isEmpty()) {
                  newPlaceholderValue = newPlaceholderValue + " ";
              }
          }

          else if (J.notEmpty(newPlaceholderValue) &&
                  (option.startsWith(PlaceHolderOption.FORMATTER.getSyntax()) || 
                   option.startsWith(PlaceHolderOption.NUMBERFORMAT.getSyntax()))) {
              // The text after the first '=' is the pattern; an optional "__" suffix names a
              // three-letter ISO 639-2 language, so "NumberFormat=#,##0.00__deu" uses the first
              // available locale whose getISO3Language is "deu", and otherwise
              // application.getLocale() is used.
              String formatter = StringUtils.afterFirst(option, "=");
              try {
                  if( J.notEmpty( formatter ) ) {
                    Locale locale = application.getLocale();
                    String languageSeparator = "__";
                    // Exactly one "__" is needed; with none, or with several, the whole text stays
                    // the pattern.
                    if (formatter.split(languageSeparator).length == 2) {
                        String language = formatter.split(languageSeparator)[1];
                        formatter = formatter.split(languageSeparator)[0];

                        if (!language.equals("")) {
                            Locale[] availableLocales = Locale.getAvailableLocales();
                            for (int i = 0; i < availableLocales.length; i++) {
                                if (availableLocales[i].getISO3Language().equals(language)) {
                                    locale = availableLocales[i];
                                    break;
                                }
                            }
                        }
                    }
                    if( option.startsWith(PlaceHolderOption.FORMATTER.getSyntax()) ) {
                      Value dateValue = new Value(newPlaceholderValue);
                      DateTime dateTime = new DateTime(dateValue.dateTimeValue());
                      // The pattern is a java.util.Formatter string applied to the Calendar, for
                      // example "%1$td.%1$tm.%1$tY".
                      newPlaceholderValue = String.format(locale, formatter, dateTime.getCalendar());
                    }
                    else if( option.startsWith(PlaceHolderOption.NUMBERFORMAT.getSyntax()) ) {
                      // Example with a German locale: "1234,5" parses to 1234.5, and the pattern
                      // "#,##0.00" gives "1.234,50".
                      NumberFormat userNumberFormat = DecimalFormat.getInstance(locale);
                      Number number = userNumberFormat.parse(newPlaceholderValue);
                      DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale);
                      newPlaceholderValue = new DecimalFormat(formatter, formatSymbols).format(number);
                    }
                  }
              } catch (UnknownFormatConversionException e) {
                  // On any failure the value stays unchanged, because it is only assigned after
                  // formatting succeeds.
                  application.log("Unknown format for OpenOffice placeholder '" + formatter + "'");
              } catch (IllegalFormatConversionException e) {
                  application.log("Illegal format for OpenOffice placeholder '" + formatter + "'");
              } catch (Exception e) {
                  application.log("Cannot format OpenOffice placeholder '" + formatter + "'");
              }
          }

          // apply value based format option
          else if (option.startsWith(PlaceHolderOption.VALUEBASEDFORMAT.getSyntax())) {
              try {
                  Document linkedDocument = document.followLinks(placeholderName, false, false, false, false);
                  String placeHolderNow = placeholderName;
                  if (linkedDocument == null && placeholderName.indexOf(".") > -1) {
                      String field = placeholderName.substring(0, placeholderName.indexOf(".")).trim();
                      if (document.hasValue(field)) {
                          // 7: collection field
                          if (document.getField(field).getType() == Value.COLLECTION) {
                              ValueList valueList = document.collectionValue(field);
                              if( valueList.size() > 0 ) {
                                  DocumentLink docLink = valueList.get(currentColumnLine).documentLinkValue();
                                  docLink.setAccessControl(false);
                                  linkedDocument = application.getDocument(docLink);
                                  placeHolderNow = placeholderName.substring(placeholderName.indexOf(".") + 1).trim();
                              }
                          }
                      }
                  }

                  // If no linked document was found, the calls below throw and the catch only
                  // logs, so the value stays unformatted.
                  ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
                  ValueBasedFormats valueBasedFormats =
                          valueFormatContainer.getVisualFormat(application, linkedDocument.getTemplate(), placeHolderNow);
                  Value value = linkedDocument.getValue(placeHolderNow);
                  ValueBasedFormat valueBasedFormat = valueBasedFormats.evaluate(value, null);
                  newPlaceholderValue =
                          OpenOfficeReport.attachFormats(newPlaceholderValue, false, valueBasedFormat, false, null);

              } catch (Exception e) {
                  application.log("Error apply ValueBasedFormat for placeholder '" + placeholderName + "'");
              }
          }

      }

    return newPlaceholderValue;
  }

}
