package com.cyteto.v20.document;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares Values. The comparison takes the following into account:
 * <ul>
 * <li>Null values are always in front.</li>
 * <li>Values with the same type are compared according to the "natural order" of
 * their type. Lists are compared for their length (therefore: empty lists are
 * always in front).
 * <li>Document links are not automatically linked.</li>
 * <li>Values having types that cannot be compared: they are compared by
 * number (longValue), in either order alike.</li>
 * </ul>
 */
public class ValueComparator
  implements Comparator<Value> {

  /**
   * Translator used to look up captions.
   */
  private Translator translator;

  /**
   * Category of captions to use.
   */
  private String captionsCategory;

  /**
   * Collator to compare strings
   */
  private Collator collator;

  /**
   * Initializes the comparator with a translator.
   * 
   * @param application The translator, used for captions and for string
   *                    comparison.
   */
  public ValueComparator( final Translator application ) {
    // No collator is created here, so type 0 strings are compared with a null collator, and
    // captions use a null category.
    this.translator = application;
  }

  /**
   * Initializes the comparator with a translator and a category. When comparing,
   * this category will be used for the caption retrieval.
   * 
   * @param application The translator, used for captions and string comparison.
   * @param captionsCategory Category of captions used.
   */
  public ValueComparator( final Translator application,
    final String captionsCategory ) {

    this.translator       = application;
    this.captionsCategory = captionsCategory;
    // The collator follows the translator's locale. A null translator gives no collator, but later
    // caption lookups still go through the translator.
    collator              = application == null ? null
    : Collator.getInstance( application.getLocale() );
  }

  /**
   * Compares two values. The ordering definition is non-linear - it defines only
   * a (partial) order because some type are incommensurable.
   * 
   * @param first Value to compare.
   * @param second Comparison value.
   * @return A negative value, if the object goes in front of another one, a posit-
   *         ive if it should go behind, and zero if the values are identical.
   */
  @Override
  public int compare( final Value first,
    final Value second ) {

    Value v1 = first;
    Value v2 = second;

    // null values always go in front :
    if( v1.isNull() ) {
      if( v2.isNull() ) {
        return 0;
      } else {
        return -1;
      }
    } else if( v2.isNull() ) {
      return 1;
    }

    // compare according to the type of the first value :
    if( v1.getType() == Value.STRING ) {
      String v1String = v1.stringValue();

      v1String = translator.getCaption( captionsCategory, v1String );

      String v2String = null;

      // A type 0 value compared with a link uses the link's cached caption when present and looks
      // it up through the translator otherwise.
      if( v2.getType() == Value.DOCUMENT_LINK ) {
        v2String = v2.documentLinkValue().checkCaption();

        if( v2String == null ) {
          v2String = translator.getCaption( v2.documentLinkValue() );
        }
      } else {
        v2String = translator.getCaption( captionsCategory, v2.stringValue() );
      }

      return StringUtils.compare( v1String, v2String, true, true, false, true, collator );
    } else if( v1.getType() == Value.INTEGER ) {
      // Integers are compared by value, without taking a difference.
      return Long.compare( v1.longValue(), v2.longValue() );
    } else if( v1.getType() == Value.FLOAT ) {
      // The sign of the difference is reduced to -1, 0 or 1.
      double diff = v1.doubleValue() - v2.doubleValue();

      if( diff < 0 ) {
        return -1;
      }

      if( diff > 0 ) {
        return 1;
      }

      return 0;
    } else if( v1.getType() == Value.BOOLEAN ) {
      // False sorts before true.
      if( v1.booleanValue() ) {
        if( v2.booleanValue() ) {
          return 0;
        } else {
          return 1;
        }
      } else {
        if( v2.booleanValue() ) {
          return -1;
        } else {
          return 0;
        }
      }
    } else if( ( v1.getType() == Value.DATE )
                || ( v1.getType() == Value.DATETIME ) ) {

      if( ( v2.getType() == Value.DATE )
            || ( v2.getType() == Value.DATETIME ) ) {

        return v1.dateTimeValue().compare( v2.dateTimeValue() );
      } else {

        // against any other type by number, as the integer branch compares:
        return Long.compare( v1.longValue(), v2.longValue() );
      }
    } else if( v1.getType() == Value.TIME ) {
      if( v2.getType() == Value.TIME ) {
        return v1.dateTimeValue().compareTo( v2.dateTimeValue() );
      } else {

        // against any other type by number, as the integer branch compares:
        return Long.compare( v1.longValue(), v2.longValue() );
      }
    } else if( v1.getType() == Value.COLLECTION ) {
      // Collections compare by size only, so two lists of equal length compare as 0. A collection
      // against any other type falls through to the comparison by number.
      if( v2.getType() == Value.COLLECTION ) {
        return v1.collectionValue().size() - v2.collectionValue().size();
      }
    } else if( v1.getType() == Value.DOCUMENT_LINK ) {
      String v1String = v1.documentLinkValue().checkCaption();

      if( v1String == null ) {
        v1String = translator.getCaption( v1.documentLinkValue(), false );
      }

      String v2String = null;

      if( v2.getType() == Value.DOCUMENT_LINK ) {
        v2String = v2.documentLinkValue().checkCaption();

        if( v2String == null ) {
          v2String = translator.getCaption( v2.documentLinkValue(), false );
        }
      } else {
        v2String = v2.stringValue();
      }

      // No collator is passed for link captions, unlike the type 0 branch.
      return StringUtils.compare( v1String, v2String, true, true, false, true, null );
    }

    // in all other cases, by number, as the integer branch compares:
    return Long.compare( v1.longValue(), v2.longValue() );
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {

    if( obj instanceof ValueComparator ) {
      ValueComparator other = ( ValueComparator ) obj;

      // This needs a non-null translator. hashCode is not overridden to match.
      return translator.equals( other.translator )
             && StringUtils.equal( captionsCategory, other.captionsCategory, true, true, false );
    } else {
      return false;
    }
  }

}
