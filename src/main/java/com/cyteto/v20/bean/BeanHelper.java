package com.cyteto.v20.bean;

import com.cyteto.v20.bean.util.Renamer;
import com.cyteto.v20.bean.util.Retyper;
import com.cyteto.v20.document.Document;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.DynaBean;

/**
 * Copies bean properties with its own register of {@link Converter}s, keyed by the target type,
 * and its own renames and retypes for document beans.
 */
public class BeanHelper {

	protected Renamer renamer = new Renamer();
	protected Retyper retyper = new Retyper();

	/**
	 * A BeanUtilsBean of its own, so registered converters do not touch the shared one.
	 */
	private NullAwareBeanUtilsBean beanUtils = new NullAwareBeanUtilsBean();


	/**
	 * Converts every value copied into a property of the given type with the converter.
	 */
	public void registerConverstion( Converter converter, Class<?> type ) {
		beanUtils.getConvertUtils().register( converter, type );
	}


	/**
	 * @param copyNullValues false means null source values leave the destination untouched
	 */
	public void setCopyNullValues( boolean copyNullValues ) {
		beanUtils.setCopyNullValues( copyNullValues );
	}


	public void copyProperties( Object dest, Object orig )
		throws
			IllegalAccessException,
			InvocationTargetException {
		beanUtils.copyProperties( dest, orig );
	}


	public BeanUtilsBean getBeanUtils() {
		return beanUtils;
	}


	public void rename( String internalName, String externalName ) {
		renamer.rename( internalName, externalName );
	}


	public void retype( String propertyName, TwoWayConverter converter ) {
		retyper.retype( propertyName, converter );
	}


	public DynaBean createBean( Document document, BeanAccessControl accessControl ) {
		return new DocumentBean( document, accessControl );
	}

}
