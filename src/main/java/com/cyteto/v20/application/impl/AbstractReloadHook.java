package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

public abstract class AbstractReloadHook implements ReloadHook {
	
	private String uniqueId;
	private boolean early;
	
	/**
	 * @param uniqueId any (unique) name 
	 * @param early true: Will be executed as early as possible
	 */
	public AbstractReloadHook( String uniqueId, boolean early ) {
		this.uniqueId = uniqueId;
		this.early = early;
		// The hook registers itself before the constructor returns, so a subclass constructor's
		// own fields are not yet set when the manager first holds it.
		ReloadManager.register( this );
	}
	
	public String getUniqueId() {
		return uniqueId;
	}

	public int compareTo( ReloadHook o ) {
		// Early hooks compare as smaller than late hooks; hooks of the same kind are ordered by
		// their unique id.
		if ( o instanceof AbstractReloadHook ) {
			AbstractReloadHook other = (AbstractReloadHook) o;
			if ( early != other.early ) {
				return early ? -1 : 1;
			}
			return uniqueId.compareTo( other.uniqueId );
		}
		return early ? -1 : 1;
	}
	
}
