package com.cyteto.v20.bean;

import com.cyteto.v20.bean.converter.XmlDateTimeConverter;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;
import com.cyteto.v20.util.xml.XmlNode;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.apache.commons.beanutils.DynaBean;

/**
 * Copies DynaBean properties into child nodes of an XmlNode, turning date and time values into
 * text.
 */
public class ToXmlBeanHelper extends BeanHelper {

	/**
	 * Creates a bean helper which converts java objects to xml objects.
	 * This will register DateTimeConverters for Date, PureDate and Time. All other
	 * types will be copied as is.
	 */
	public ToXmlBeanHelper() {
		XmlDateTimeConverter dateTimeConverter
			= new XmlDateTimeConverter( true );
		registerConverstion( dateTimeConverter, Date.class );
		registerConverstion( dateTimeConverter, PureDate.class );
		registerConverstion( dateTimeConverter, Time.class );
	}

	public void toXml( XmlNode parent, DynaBean dynaBean )
		throws
			IllegalAccessException,
			InvocationTargetException {
		// The XmlBean adds or updates children of parent directly.
		XmlBean xmlBean = new XmlBean( parent, dynaBean.getDynaClass() );
		copyProperties( xmlBean, dynaBean );
	}

}
