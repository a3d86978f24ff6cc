/*
 * Builds a BeanHelper preloaded with the XML-specific converters. One instance each of a trim,
 * date-time, array and extra-fields converter is created and passed to registerConverstion with
 * the target types it should serve.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.bean.converter.TrimConverter;
import com.cyteto.v20.bean.converter.XmlArrayConverter;
import com.cyteto.v20.bean.converter.XmlDateTimeConverter;
import com.cyteto.v20.bean.converter.XmlExtraFieldsConverter;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Special {@link BeanHelper} with built-in register of {@link Converter}s for XML
 * serialisation.
 *  
 */
public class FromXmlBeanHelper extends BeanHelper {


	/**
	 * Initialises the {@link BeanHelper} and pre-fills conversions.
	 */
	public FromXmlBeanHelper() {

		// One TrimConverter instance is registered for five target types; only the boxed classes
		// are listed, not primitives such as int.
		TrimConverter trimConverter = new TrimConverter();
		registerConverstion( trimConverter, String.class );
		registerConverstion( trimConverter, Double.class );
		registerConverstion( trimConverter, Float.class );
		registerConverstion( trimConverter, Integer.class );
		registerConverstion( trimConverter, Boolean.class );

		// Date, PureDate and Time share one XmlDateTimeConverter, so it has to cope with all three
		// types.
		XmlDateTimeConverter dateTimeConverter = new XmlDateTimeConverter( false );
		registerConverstion( dateTimeConverter, Date.class );
		registerConverstion( dateTimeConverter, PureDate.class );
		registerConverstion( dateTimeConverter, Time.class );

		// List and Map are registered as interface types, each with its own XML converter.
		XmlArrayConverter arrayConverter = new XmlArrayConverter( false );
		registerConverstion( arrayConverter, List.class );

		XmlExtraFieldsConverter extraFieldsConverter = new XmlExtraFieldsConverter( false );
		registerConverstion( extraFieldsConverter, Map.class );

	}


}
