/*
 * Builds a BeanHelper preloaded with the JSON-specific converters. One instance each of a trim,
 * date-time, array and extra-fields converter is created and passed to registerConverstion with
 * the target types it should serve.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.bean.converter.JsonArrayConverter;
import com.cyteto.v20.bean.converter.JsonDateTimeConverter;
import com.cyteto.v20.bean.converter.JsonExtraFieldsConverter;
import com.cyteto.v20.bean.converter.TrimConverter;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Special {@link BeanHelper} with built-in register of {@link Converter}s for JSON
 * serialisation.
 *  
 */
public class FromJsonBeanHelper extends BeanHelper {


	/**
	 * Initialises the {@link BeanHelper} and pre-fills conversions.
	 */
	public FromJsonBeanHelper() {

		// One TrimConverter instance is registered for five target types; only the boxed classes
		// are listed, not primitives such as int.
		TrimConverter trimConverter = new TrimConverter();
		registerConverstion( trimConverter, String.class );
		registerConverstion( trimConverter, Double.class );
		registerConverstion( trimConverter, Float.class );
		registerConverstion( trimConverter, Integer.class );
		registerConverstion( trimConverter, Boolean.class );

		// Date, PureDate and Time share one JsonDateTimeConverter, so it has to cope with all
		// three types.
		JsonDateTimeConverter dateTimeConverter = new JsonDateTimeConverter( false );
		registerConverstion( dateTimeConverter, Date.class );
		registerConverstion( dateTimeConverter, PureDate.class );
		registerConverstion( dateTimeConverter, Time.class );

		// List and Map are registered as interface types, each with its own JSON converter.
		JsonArrayConverter arrayConverter = new JsonArrayConverter( false );
		registerConverstion( arrayConverter, List.class );

		JsonExtraFieldsConverter extraFieldsConverter = new JsonExtraFieldsConverter( false );
		registerConverstion( extraFieldsConverter, Map.class );

	}


}
