/*
 * An area sub-node for filtering one document type, with a single FilterNowNode child that runs
 * the filter. The filter form is created lazily by getParamView and kept, and filterNow reads its
 * execution from it, so the form must have been requested first. Running queries the application:
 * an empty result shows an info message; otherwise the rows go into an open AreaBrowseView for the
 * owning area, or the result is shown directly when none is found.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.datastore.filter.gui.FilterView;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

public class FilterNode extends AreaSubNode {

	private Application application;
	private DocumentTemplate documentType;
	private FilterView filterView;

	public FilterNode( Application application,
											AreaNode parent,
											DocumentTemplate documentType,
											BuildKey key,
											String icon,
											LocalizedString caption,
											AccessControlKey accessControlKey ) {

		super( parent, key, icon, caption, accessControlKey );
		
		this.application = application;
		this.documentType = documentType;
		// The child reads this node's build key and access key, which super has already set.
		add( new FilterNowNode( this ) );
	}


	/**
	 * Build key, caption and access key all derive from the template type; for example, type Order
	 * under parent key P gets build key (P, "Order"), the caption Document/"Order", and an access
	 * key named Order under the parent's.
	 */
	public static FilterNode create( Application application, AreaNode parent,
																		DocumentTemplate documentType ) {

		String name = documentType.getType();

		BuildKey key = new SimpleBuildKey( parent.getKey(), name );

		String icon = documentType.getIcon();

		LocalizedString caption =
				new LocalizedString( "Document", name );

		return new FilterNode( application, parent, documentType, key, icon,
									caption,
									new SimpleKey( parent.getAccessControlKey(), name,
														caption ) );
	}

	@Override
	protected void beforeAction() {
	}


	@Override
	protected void beforeChildAction() {
	}


	@Override
	public View getParamView() {
		if ( filterView == null ) {
			filterView = new FilterView( application, documentType );
		}
		return filterView;
	}

	
	public void filterNow() {
		// filterView stays null until getParamView has run at least once.
		FilterExecution execution = filterView.createExecution();
		CollectionDocument result = application.perform(execution.getQuery());
		if(result.getDocumentCount()==0) {
			application.getCurrentView().showInfo(new LocalizedString("System","No data found"));
		} else {
			// The cast requires the servlet-based application; any other Application type throws
			// ClassCastException.
			final ServletApplication servletApplication = (ServletApplication)application;
			
			AreaBrowseView areaBrowseView = null;
			// The view is looked up by the owning area's build key, so every filter in the area
			// fills the same open browse view.
			areaBrowseView = BrowseUtils.findAreaBrowseView(servletApplication, getArea().getBuildNode().getKey());
			if(areaBrowseView==null) {
				try {
					// An exception while showing the result is displayed to the user rather than
					// thrown.
					application.show( result );
				} catch ( Exception ex ) {
					application.show( ex );
				}
			} else {
				areaBrowseView.setCollection(result.getCollection());
			}
		}
	}

	
}
