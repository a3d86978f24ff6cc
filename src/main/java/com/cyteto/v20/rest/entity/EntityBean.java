package com.cyteto.v20.rest.entity;

import com.cyteto.v20.J;
import com.cyteto.v20.bean.BeanAccessControl;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.bean.NullAwareBeanUtilsBean;
import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.LazyDynaClass;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.beanutils.WrapDynaClass;

public abstract class EntityBean<T> extends LazyDynaBean {


    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and threads; every read and write synchronizes on the map itself.
     */
    private static Map<Class<?>,DynaClass> cache = new HashMap<Class<?>,DynaClass>();

    private ApiBeanHelper helper;
    private Class<?> beanClass;
    private NullAwareBeanUtilsBean ignoreNulls = new NullAwareBeanUtilsBean(false);

    /**
     * Constructor
     */
    public EntityBean( Class<?> beanClass ) {
        super( getEntityDynaClass( beanClass ) );
        this.beanClass = beanClass;
    }
    
    
    /**
     * Returns one DynaClass per bean type, built from the type's properties through WrapDynaClass
     * and marked restricted so the bean cannot hold undeclared properties. Lookup and insert are
     * separate locked sections, so two threads can both build a class for one type; the later put
     * replaces the earlier, and each bean keeps the class it received.
     */
    private static DynaClass getEntityDynaClass( Class<?> type ) {

	    DynaClass entityDynaClass = null;
	    Object o;
	    
	    synchronized( cache ) {
	    	o = cache.get( type );
	    }
	    
	    if( o == null ) {
		    WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( type );
		    o = new LazyDynaClass( dynaClass.getName(), dynaClass.getDynaProperties() );
		    ( ( LazyDynaClass ) o ).setRestricted( true );
		    synchronized( cache ) {
		    	cache.put( type, (DynaClass)o );
		    }
	    }
	    
	    return (DynaClass)o;
    }
    
    
    /**
     * True only for properties stored on this instance, since values holds set entries rather than
     * every declared property.
     */
    public boolean has( String name ) {
    	return values.containsKey( name );
    }
    
    
    public void fromBean( Object bean ) throws IllegalAccessException, InvocationTargetException {
    	ignoreNulls.copyProperties( this, bean );
    }
    
    
    /**
     * Copies only properties that hold a value here and that the wrapped document bean can write.
     * A property never set on this entity is absent from values, so the document keeps its current
     * value. Checked reflection failures are rethrown as RuntimeException.
     */
    public void toDocument( Document document, BeanAccessControl accessControl ) {
    	
		ApiBeanHelper helper = getHelper( document.getTemplate() );
    	DynaBean documentBean = helper.createBean( document, accessControl );
    	documentBean          = helper.decorateAsBean( documentBean );
    	BeanUtilsBean utils   = helper.getBeanUtils();
    	PropertyUtilsBean propertyUtils = utils.getPropertyUtils(); 
    	
    	for( Object nameObject : values.keySet() ) {
    	
    		String name = "" + nameObject;
    		
    		if( propertyUtils.isReadable( this, name ) && propertyUtils.isWriteable( documentBean, name ) ) {
    			Object value = this.get( name );
    			try {
					// copyProperty converts the value to the document property's type through the
					// helper's BeanUtils.
					utils.copyProperty( documentBean, name, value );
				} catch( IllegalAccessException e ) {
					throw new RuntimeException( e );
				} catch( InvocationTargetException e ) {
					throw new RuntimeException( e );
				}
    		}
    	}
    	
    }
    
    
    /**
     * Copies every document value into this entity, then gathers the requested extra fields that
     * the document bean has into a map. That map is stored under bsmExtraFields only if it is
     * non-empty, so when no extra field is found the property stays unset. BeanAccessException
     * passes through unchanged, and any other failure is wrapped in RuntimeException.
     */
    public void fromDocument( Document document, List<String> bsmExtraFields, BeanAccessControl accessControl ) {
    	
		ApiBeanHelper helper = getHelper( document.getTemplate() );
		DynaBean documentBean = helper.createBean( document, accessControl );
		documentBean          = helper.decorateAsBean( documentBean );
	
		try {
			
			helper.copyProperties( this, documentBean );
			
			Map<String,Object> bsmExtraFieldValues = new HashMap<String, Object>();
			
			for( String bsmExtraField : J.iterable( bsmExtraFields ) ) {
				if( Beans.has( documentBean, bsmExtraField ) ) {
					Object value = documentBean.get( bsmExtraField );
					bsmExtraFieldValues.put( bsmExtraField, value );
				}
			}
			
			if( J.notEmpty( bsmExtraFieldValues ) ) {
				helper.getBeanUtils().setProperty( this, "bsmExtraFields", bsmExtraFieldValues );
			}
			
		} 
		catch( BeanAccessException ex ) {
			throw ex;
		} 
		catch( Exception ex ) {
			throw new RuntimeException( ex );
		}
		
    }
    
    
    /**
     * The template from the first call builds the helper, and later calls ignore their argument
     * and return that same helper. Renames and retypes are applied only when the helper is
     * created.
     */
    public ApiBeanHelper getHelper( DocumentTemplate documentTemplate ) {
    	if( helper == null ) {
    		helper = new ApiBeanHelper( documentTemplate, beanClass );
    		for( Map.Entry<String, String> rename : getRenames().entrySet() ) {
    			helper.rename( rename.getKey(), rename.getValue() );
    		}
    		for( Map.Entry<String, TwoWayConverter> rename : getRetypes().entrySet() ) {
    			helper.retype( rename.getKey(), rename.getValue() );
    		}
    	}
    	// Runs on every call and overrides the false set by the ApiBeanHelper constructor.
    	helper.setCopyNullValues( true );
    	return helper;
    }
    
    
    protected abstract Map<String, String> getRenames();
    protected abstract Map<String, TwoWayConverter> getRetypes();
    
	/**
	 * Extra BSM field values requested by the caller. Key is the field name, value the field value.
	 */
    public Map<String, Object> getBsmExtraFields() {
    	return ( Map<String, Object> ) get( "bsmExtraFields" );
    }
    
    
    public void setBsmExtraFields( Map<String, Object> value ) {
    	set( "bsmExtraFields", value );
    }
    
    
    /**
     * Look up renamed field
     */
    public String getInternalName( String field ) {
		// Reverse lookup over getRenames: returns the first key whose value equals field,
		// otherwise field unchanged. For example, with renames {a→b}, "b" gives "a" and "c" gives
		// "c".
		for( Map.Entry<String, String> entry : getRenames().entrySet() ) {
			if( entry.getValue().equals( field ) ) return entry.getKey();
		}
		return field;
    }


	@Override
	public String toString() {
		// Prints only the stored values, without the dyna class.
		return values.toString();
	}
    
}
