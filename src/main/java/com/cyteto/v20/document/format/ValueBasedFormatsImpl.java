package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.RangeEnd;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.range.SimpleRangeEnd;
import com.cyteto.v20.util.range.SimpleRanges;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ValueBasedFormatsImpl implements MutableValueBasedFormats{


  private static final long serialVersionUID = 1L;
  private List<ValueBasedFormat> formats = new ArrayList<ValueBasedFormat>();
  private ValueBasedFormat defaultFormat;

  //---------------------------------------Evaluate Methods---------------------------------------------------------------------------------
  /**
   * Evaluates a value against the current ValueBasedFormats instance.
   * @param value the value to evaluate
   * @return ValueBasedFormat if any format evaluates to true, otherwise the default format
   */
  public ValueBasedFormat evaluate(Value value, Map<String, Value>variables){
    // Formats are tried in list order and the first match wins, so the order of add calls sets
    // precedence when conditions overlap.
    for(int i = 0; i < formats.size(); i++){
      // Every stored format must be a ValueBasedFormatImpl; any other implementation fails here
      // with a ClassCastException.
      ValueBasedFormatImpl format = (ValueBasedFormatImpl) formats.get(i);
      if(format.evaluate(value, variables))
        return format;
    }
    // Null when nothing matched and no default format was set.
    return defaultFormat;
  }


  /**
   * Add a ValueBasedFormat to the current instance
   * @param format the ValueBasedFormat to add
   */
  public void add(ValueBasedFormat format) {
    formats.add(format);

  }

  /**
   * Add a list of ValueBasedFormat to the current instance
   * @param formats List of ValueBasedFormats
   * */
  public void addAll(List<ValueBasedFormat> formats) {
    for(ValueBasedFormat format: formats)
      add(format);
  }


  //---------------------------------------Constructors, Parse, Format Methods --------------------------------------------------------------------------------------------
  /**
   * Constructs an empty container for storing ValueBasedFormat objects.
   */
  public ValueBasedFormatsImpl() {

  }


  /**
   * Clones the ValueBasedFormats at runtime. It allows generation of a clone at runtime from an existing instance.
   * @param orgiginal the ValueBasedFOrmats reference, which needs to be cloned
   */
  public ValueBasedFormatsImpl(ValueBasedFormats orgiginal) {

    // Only the list entries are copied, by reference; the default format of the source is not
    // taken over.
    for (ValueBasedFormat format: orgiginal){
      add(format);
    }
  }

  /**
   * Constructs a ValueBasedFormats from a string representation.
   * ValueBasedFormats are populated with look like below<br>
   *
   * <code>
   *   co >= 5000 => red #co >= 2000 && co <5000 argb 0XF392882
   * </code>
   *
   *
   * @param text Text with which the ValueBasedFormats is going to be initialized.
   * @throws ParseException if the string could not be parsed
   */
  public ValueBasedFormatsImpl(String text) throws ParseException {
    if (text != null) {
      // Each '#'-separated token is one format; empty tokens between consecutive '#' are skipped
      // by StringTokenizer, so "a##b" yields two formats.
      final StringTokenizer tokenizer = new StringTokenizer(text, "#", false);

      while (tokenizer.hasMoreTokens()) {
        add(ValueBasedFormatImpl.parse(tokenizer.nextToken()));
      }
    }
  }


  /**
   * Parses the ValueBasedFormats
   * @param text the text to be parsed
   * @return ValueBasedFormats instance
   * @throws ParseException if the string could not be parsed
   */
  public static ValueBasedFormats parse(String text) throws ParseException{
    return new ValueBasedFormatsImpl(text);
  }

  /**
   * Returns a text representation of the current ValueBasedFormats instance.
   *
   * @return text representation of the current ValueBasedFormats instance.
   */
  public String format() {
    // Uses the same '#' separator the string constructor splits on, so the output can be parsed
    // back.
    return CollectionUtils.toString(formats, "#");
  }


  /**
   * Delegation of {@link #format()}
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return format();
  }


  //---------------------------------------List Methods--------------------------------------------------------------------------------------------


  public int size() {
    return formats.size();
  }


  public ValueBasedFormat get(int i){
    return formats.get(i);
  }


  public void remove(int i) {
    formats.remove(i);
  }


  public void clear() {
    formats.clear();
  }


  public Iterator<ValueBasedFormat> iterator() {
    return formats.iterator();
  }


  //---------------------------------------Default Format Methods--------------------------------------------------------------------------------------------

  public ValueBasedFormat getDefaultFormat() {
    return defaultFormat;
  }


  public void setDefaultFormat(ValueBasedFormat defaultFormat) {
    this.defaultFormat = defaultFormat;
  }



  //---------------------------------------Range Utility Methods--------------------------------------------------------------------------------------------
  /**
   * Groups similar instances of the ValueBasedFormats together to generate a sorted map of Ranges with format as value.
   *
   *<b>Algorithm</b><br/>
   *<ul>
   *<li>In the first step we store the values in a treemap and compute the range object for settings coming in a format like this: s < 20, m > 50, xl >= 120</li>
   *<li>In the next step we add those range object to the final ranges object. The order of objects is very very important.</li>
   *</ul>
   *
   * @param variables map of Variables
   * @return a map containing only the ranges and the ValueBasedFormat
   */
  public SortedMap<Range<Double>, ValueBasedFormat> createRanges(Map<String,Value> variables){
    // Offset added to each range's low bound so the probe value lies inside ranges whose low end
    // is exclusive, e.g. low 20 probes 20.000001.
    double quantum = 0.000001;
    SortedMap<SimpleCompoundComparable, ValueBasedFormat> sorted = new TreeMap<SimpleCompoundComparable, ValueBasedFormat>();
    for ( ValueBasedFormat format: this){
      double value = Value.toDouble(format.getValue());
      // Secondary sort key: at equal thresholds '<' sorts before '<=' / '>=' (0), which sort
      // before '>' (1), e.g. "<20", "<=20", ">20".
      int aboveBelow = 0;
      if(format.getComparator() == Comparator.Type.Less)
        aboveBelow = -1;
      else if(format.getComparator() == Comparator.Type.Greater)
        aboveBelow = 1;

      // Two formats with the same value and the same key replace each other here, so only the last
      // one contributes a range.
      sorted.put(new SimpleCompoundComparable(value, aboveBelow), format);
    }

    // add ranges from lowest to highest
    Ranges<Double> ranges = new SimpleRanges<Double>();
    Range<Double> lastRange = null;
    for(Map.Entry<SimpleCompoundComparable, ValueBasedFormat> entry: sorted.entrySet()){
      Double value = (Double)entry.getKey().get(0);
      ValueBasedFormat format = entry.getValue();
      Comparator.Type op = format.getComparator();
      Range<Double> range = null;
      if(op == Comparator.Type.Less || op == Comparator.Type.LessOrEqual){
        RangeEnd<Double> low = null;
        // The first '<' range starts at -Double.MAX_VALUE and includes it.
        if(lastRange == null){
          low = new SimpleRangeEnd<Double>(-Double.MAX_VALUE, true, true);
        }else{
          RangeEnd<Double> lastHi = lastRange.getHigh();
          double lastHiValue = lastHi.getValue();
          // The low bound is capped at this value so a range never starts above its own high end.
          if(lastHiValue > value)
            lastHiValue = value;

          // Low end is the previous high end, inclusive only where the previous range excluded it,
          // so adjacent ranges neither overlap nor leave a gap.
          low = new SimpleRangeEnd<Double>(lastHiValue, true, !lastHi.isInclusive());
        }
        boolean inclusive = (op == Comparator.Type.LessOrEqual);
        RangeEnd<Double> hi = new SimpleRangeEnd<Double>(value, false, inclusive);
        range = new SimpleRange<Double>(low, hi);
      }else{
        // > || >=
        boolean inclusive = op == Comparator.Type.GreaterOrEqual;
        RangeEnd<Double> low = new SimpleRangeEnd<Double>(value, true, inclusive);
        // '>' and '>=' ranges always run up to Double.MAX_VALUE, inclusive.
        RangeEnd<Double> hi = new SimpleRangeEnd<Double>(Double.MAX_VALUE, false, true);
        range = new SimpleRange<Double>(low, hi);
      }

      // Frees the span first so the new range replaces whatever earlier ranges covered it.
      ranges.free(range);
      ranges.add(range);
      lastRange = range;
    }

    // now walk through the ranges
    SortedMap<Range<Double>, ValueBasedFormat> result = new TreeMap<Range<Double>, ValueBasedFormat> ();
    for(Range<Double> range: ranges){
      double lowValue = range.getLowValue() + quantum;
      // The format shown for each range is whatever evaluate picks for a value just above its low
      // end, which may be the default format.
      ValueBasedFormat format = evaluate (new Value(lowValue), variables);
      if (format != null)
        result.put(range, format);
    }
    return result;
  }
}
