/*
 * Keeps the data cache of an evicted view and copies each of its entries into a new view for the
 * same ref through putData.
 */
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.Map;

public class ViewProxy {

	private Map<String,Object>
			dataCache;


	public ViewProxy( Gui5EnabledView view ) {
		this.dataCache = view.getDataCache();
	}


	public void prepareView( Gui5EnabledView view ) {
		if( this.dataCache != null ) {
			for( Map.Entry<String,Object> entry: this.dataCache.entrySet() ) {
				view.putData( entry.getKey(), entry.getValue() );
			}
		}
	}

}
