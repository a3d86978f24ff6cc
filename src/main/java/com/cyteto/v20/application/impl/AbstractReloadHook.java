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
		// The result ignores the other hook, so early hooks always compare as smaller and late
		// hooks as larger.
		return early ? Integer.MIN_VALUE : Integer.MAX_VALUE;
	}
	
}
