package com.cyteto.v20.bean;

import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.bean.converter.JsonDateTimeConverter;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.apache.commons.beanutils.DynaBean;

/**
 * Copies DynaBean properties into a JSONObject, turning date and time values into strings.
 */
public class ToJsonBeanHelper extends BeanHelper {

	/**
	 * Creates a bean helper which converts java objects to json objects.
	 * This will register DateTimeConverters for Date, PureDate and Time. All other
	 * types will be copied as is.
	 */
	public ToJsonBeanHelper() {
		JsonDateTimeConverter dateTimeConverter
			= new JsonDateTimeConverter( true );
		// The same converter instance handles all three date types; it picks the format from the
		// target type.
		registerConverstion( dateTimeConverter, Date.class );
		registerConverstion( dateTimeConverter, PureDate.class );
		registerConverstion( dateTimeConverter, Time.class );
	}

	public JSONObject toJson( DynaBean dynaBean )
		throws
			IllegalAccessException,
			InvocationTargetException {
		JSONObject json = new JSONObject();
		toJson( json, dynaBean );
		return json;
	}

	public void toJson( JSONObject json, DynaBean dynaBean )
		throws
			IllegalAccessException,
			InvocationTargetException {
		// The JsonBean writes into the given json object, so existing fields there may be
		// overwritten.
		JsonBean jsonBean = new JsonBean( json, dynaBean.getDynaClass() );
		copyProperties( jsonBean, dynaBean );
	}

}
