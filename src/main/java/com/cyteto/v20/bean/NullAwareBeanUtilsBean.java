package com.cyteto.v20.bean;

import com.cyteto.v20.J;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;

/**
 * 
 * {@link BeanUtilsBean}, that can ignore null values.
 * 
 */
public class NullAwareBeanUtilsBean extends BeanUtilsBean {

	
	/**
	 * Defaults to copying nulls, matching plain BeanUtilsBean behaviour.
	 */
	private boolean copyNullValues = true;

	
	/**
	 * Creates a NullAwareBeanUtilsBean with the given setting.
	 * @param copyNullValues false means ignore null values
	 */
	public NullAwareBeanUtilsBean(boolean copyNullValues)
	{
		this.copyNullValues = copyNullValues;
	}
	

	/**
	 * Creates a NullAwareBeanUtilsBean, which copies null values.
	 */
	public NullAwareBeanUtilsBean()
	{
		
	}


	/**
	 * @return false means ignore null values
	 */
	public boolean getCopyNullValues() {
		return copyNullValues;
	}


	/**
	 * Specify, if NullAwareBeanUtilsBean copies null values. The default is true. 
	 * @param copyNullValues false means ignore null values
	 */
	public void setCopyNullValues(boolean copyNullValues) {
		this.copyNullValues = copyNullValues;
	}
	

	@Override
	public void copyProperty(Object dest, String name, Object value) throws IllegalAccessException, InvocationTargetException {

        // Skipping happens per property, so destination values survive where the source is null.
        if (J.isNull(value) && !copyNullValues)
        {
            return;
        }
		
		super.copyProperty(dest, name, value);
	}

	
	
}
