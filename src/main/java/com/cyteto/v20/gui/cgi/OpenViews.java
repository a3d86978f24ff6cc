/*
 * Keeps track of the views open in the GUI in two lists of ViewProxy objects. visibleHistory holds
 * one proxy per open view, in the order the views were opened. sequentialList is the back/forward
 * navigation sequence, and the same proxy can appear in it several times. currentTileIndex points
 * into sequentialList. Showing a view appends to the sequence and makes the new entry current.
 * Closing removes the proxy from both lists. removeViews clears proxies that have gone unused for
 * a while, after which they are matched by their creator instead of their window tag.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.gui.RedisplayCache;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCreator;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.impl.ViewProxy;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.cgi.impl.WindowTag;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.history.OpenDocumentAction;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.ClassUtils;

/**
 * The purpose of this class is to manage the open views that stand on the
 * visibleStack stack.
 * Basically it's a stack but it also supports forward / backward modifications.
 */
public final class OpenViews implements ApplicationComponent {

	/**
	 * One proxy per open view, oldest at the bottom; indexes from findIndex refer to this stack.
	 */
	private Stack<ViewProxy> visibleHistory = new Stack<ViewProxy>();
	/**
	 * Navigation sequence, which may hold the same proxy more than once, for example [A, B, A]
	 * after A, B and then A again are shown.
	 */
	private List<ViewProxy> sequentialList = new ArrayList<ViewProxy>();
	/**
	 * Index into sequentialList of the current entry; it is -1 only while sequentialList is empty.
	 */
	private int currentTileIndex = -1;
	private ServletApplication application;
	private ReportManager reportManager;
	private ArchiveManagerContainer archives;
	private VisualConfig visualConfig;
	private TemplateManager templateManager;
	/** In seconds */
	private long cacheTime;

	public OpenViews(
		ServletApplication application,
		ReportManager reportManager,
		ArchiveManagerContainer archives,
		VisualConfig visualConfig ) {

		this.application = application;
		this.reportManager = reportManager;
		this.archives = archives;
		this.visualConfig = visualConfig;

		// Falls back to "60" when the system property is unset, so by default a view is unloaded
		// after one minute without being shown.
		cacheTime = Value.toLong( System.getProperty(
			"bsm.gui4.unload_unused_views_after_n_seconds", "60" ) );
	}

	public void show( WindowTag contentTile ) {

		// The tile is looked up by its view, so a proxy whose window tag was cleared still matches
		// through its creator.
		int i = findIndex( contentTile );
		if( i == -1 ) {

			push( contentTile );
		} else {

			// Uses the index-based lookup, which also finds unloaded proxies.
			sequentialList.add( getViewProxy( i ) );
		}
		// The shown entry is always last in the sequence, and setLast also refreshes its timestamp
		// for removeViews.
		setLast();
	}

	private void push( WindowTag contentTile ) {

		// Creating a proxy adds it to both lists, so visibleHistory and sequentialList stay
		// consistent for a newly opened view.
		ViewProxy proxy = new ViewProxy( contentTile, this );
		visibleHistory.push( proxy );
		sequentialList.add( proxy );
	}

	public void showView( View view ) {

		showView( view, false );
	}

	public void showView( View view, boolean force ) {

		int i = findIndex( view );

		// With force, an already open copy is closed without the unsaved-data prompt and then
		// looked up again. After a successful close findIndex returns -1 and a fresh window tag is
		// pushed. Any exception from the close is swallowed, so the lookup is simply repeated.
		if( force && i != -1 ) {

			try {
				WindowTag window = get( i, false );
				if( window != null )
					close( window.getView(), true, false );
			} catch( Exception e ) {}

			i = findIndex( view );
		}

		if( i == -1 ) {

			push( createWindowTag( view ) );
		} else {

			// Uses the index-based lookup, which also finds unloaded proxies.
			sequentialList.add( getViewProxy( i ) );
		}
		setLast();
	}

	public WindowTag createWindowTag( View view ) {

		// Each window gets its own new RedisplayCache, while the template manager is shared
		// through the lazy getter.
		ViewTag viewTag = new ViewTag(
			application,
			view,
			false,
			new RedisplayCache(),
			visualConfig,
			reportManager,
			archives,
			getTemplateManager(),
			true );

		WindowTag window = new WindowTag(
			application,
			viewTag,
			visualConfig,
			DefaultSystemConfig.getInstance() );
		window.add( viewTag );
		return window;
	}

	private TemplateManager getTemplateManager() {

		if (templateManager == null) {

			// Looked up only on the first call and cached in the field afterwards.
			templateManager = application.
				getComponentOfType(TemplateManager.class);
		}

		return templateManager;
	}

	/**
	 * Returns:
	 * The current view. Could still be stored in history,
	 * as opposed to the most recent view available by {@link #visibleStack()}.top()
	 */
	public WindowTag getCurrent() {

		// Logs both lists for diagnosis and returns null instead of indexing with -1.
		if( sequentialList.size() == 0 ) {

			application.log( debug() );
			return null;
		}
		// get(true) is passed, unlike the get(false) checks elsewhere, so a proxy whose window tag
		// was cleared is asked to provide one again.
		return sequentialList.get( currentTileIndex ).get( true );
	}

	private void remove( int index, boolean showIntro ) {

		// Removing by index shifts every later proxy down by one, which is why closeAll walks the
		// stack from the top.
		ViewProxy proxy = visibleHistory.remove( index );

		if( proxy.hasView() ) {

			// there is a window tag
			View view = proxy.get( false ).getView();
			// The creator is informed only for closable proxies, and only when a window tag is
			// present.
			if( proxy.isClosable() ) {

				// inform creator
				proxy.getCreator().update( view );
			}

			if( view.getDocument() != null ) {

				application.getViewManager().unregisterViewForDocument(
					view,
					view.getDocument().createDocumentLink() );
			}
		}

		// Removes every occurrence of the proxy. The j-- re-checks the slot that the following
		// element has shifted into.
		for( int j = 0; j < sequentialList.size(); j++ ) {

			if( sequentialList.get( j ).equals( proxy ) ) {

				sequentialList.remove( j );
				j--;
			}
		}

		// Clamps the current index when it ran past the end. For example, [A, B, A, C] at index 3
		// becomes [B, C] after A is removed, and setLast moves the index to 1. An index that is
		// still in range is left as it was.
		if( currentTileIndex > sequentialList.size() - 1 ) {

			setLast();
		}

		if( showIntro && visibleHistory.size() == 0 ) {

			application.showIntro();
		}
	}

	public void removeViews() {

		// Unloading happens only in gui4 mode; otherwise views stay loaded.
		if( application.gui4() ) {

			Stack<ViewProxy> loadedProxies = getLoadedViewProxies();
			List<ViewProxy> closable = new ArrayList<ViewProxy>();

			for( ViewProxy proxy : loadedProxies ) {

				View view = proxy.get( false ).getView();
				Document document = view.getDocument();
				boolean isPersistent =
					document != null
					&& document.getDatastore() != null
					&& document.getChangeState().isPersistent();
				boolean isCurrent = getCurrent() != null
					&& view.equals( getCurrent().getView() );

				// Only closable, non-current views of persistent documents with a datastore and no
				// unsaved data are candidates, so clearing them cannot lose edits.
				if( proxy.isClosable() && ! isCurrent && isPersistent &&
					! view.hasUnsavedData( true ) )
				{
					closable.add( proxy );
				}
			}

			// The cutoff is in milliseconds. With the default cacheTime of 60, a candidate is
			// cleared if it was last made current by setLast more than 60000 ms ago.
			long old = System.currentTimeMillis() - cacheTime * 1000;
			while( closable.size() > 0 ) {

				ViewProxy proxy = closable.remove( 0 );
				if( proxy.getTimestamp() < old )
					proxy.clear();
			}
		}
	}

	private void setLast() {

		// An empty sequence yields -1, and no timestamp is set.
		currentTileIndex = sequentialList.size() - 1;

		if( currentTileIndex > -1 ) {

			sequentialList.get( currentTileIndex ).setTimestamp(
				System.currentTimeMillis() );
		}
	}

	public Stack<WindowTag> visibleLoadedStack() {

		// Holds only the window tags of proxies that report hasView(), in history order; unloaded
		// proxies are skipped and not recreated.
		Stack<WindowTag> result = new Stack<WindowTag>();

		for( ViewProxy proxy : visibleHistory ) {

			if( proxy.hasView() ) {

				result.add( proxy.get( false ) );
			}
		}

		return result;
	}

	public Stack<ViewProxy> visibleStack() {

		// Returns the internal stack itself, not a copy, so callers that modify it change this
		// object's state directly.
		return visibleHistory;
	}

	public WindowTag get( int index, boolean create ) {

		// Index is into visibleHistory, not sequentialList; an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return visibleHistory.get( index ).get( create );
	}
	private ViewProxy getViewProxy( int index ) {

		return visibleHistory.get( index );
	}

	private Stack<ViewProxy> getLoadedViewProxies() {

		Stack<ViewProxy> result = new Stack<ViewProxy>();

		for( ViewProxy proxy : visibleHistory ) {

			if( proxy.hasView() ) {

				result.add( proxy );
			}
		}
		return result;
	}

	public int size() {

		return size( true );
	}

	/**
	 * true counts every proxy in visibleHistory; false counts only those with a view, such as 2
	 * for three proxies of which one was cleared.
	 */
	public int size( boolean all ) {

		if( all ) {

			return visibleHistory.size();
		} else {

			return getLoadedViewProxies().size();
		}
	}

	public WindowTag find( View view ) {

		int i = findIndex( view );
		// get(true) is used so that the returned window exists even if the proxy had been cleared.
		return i == -1 ? null : visibleHistory.get( i ).get( true );
	}

	private int findIndex( View view ) {

		// A loaded proxy matches when its window tag equals the view. An unloaded proxy matches
		// when its creator is equal, per J.equal, to the view's creator. The first match from the
		// bottom of the stack wins.
		for( int i = 0; i < size(); i++ ) {

			ViewProxy proxy = getViewProxy( i );
			WindowTag window = proxy.get( false );
			if( window != null ) {

				if( window.equals( view ) ) {

					return i;
				}
			} else {

				ViewCreator creator = proxy.getCreator();
				if( J.equal( creator, view.getCreator() ) ) {

					return i;
				}
			}
		}
		return -1;
	}

	private int findIndex( WindowTag windowTag ) {

		View findView = windowTag.getView();
		return findIndex( findView );
	}

	/**
	 * Returns the view of the first proxy, from the bottom of the stack, whose view class is
	 * assignable to the requested type. That proxy is loaded if needed; null is returned when none
	 * matches.
	 */
	public View getView( Class<? extends View> viewClassType ) {

		for( ViewProxy proxy : visibleHistory ) {

			// object or interface (not abstract)
			if( ClassUtils.isAssignable(
				proxy.getViewClass(), viewClassType ) )
			{
				return proxy.get( true ).getView();
			}
		}

		return null;
	}

	public Collection<View> getViewsImplementing(
		Class<? extends View> viewClass )
	{
		// Unlike getView, collects every match, loading each matching proxy through get(true).
		List<View> result = new ArrayList<View>();

		for( ViewProxy proxy : visibleHistory ) {

			// object or interface (not abstract)
			if( viewClass.isAssignableFrom( proxy.getViewClass() ) ) {

				result.add( proxy.get( true ).getView() );
			}
		}

		return result;
	}

	/**
	 * Closes all views not containing unsaved data.
	 * @return
	 * true if no view contains unsaved data.
	 * false if there is a view that could not be closed.
	 */
	public boolean closeAll( boolean showIntro ) {

		// Step 1: loop backwards checking for unsaved data
		for( int i = visibleHistory.size() - 1; i >= 0; i-- ) {

			// Proxies with no view cannot hold unsaved data and are removed straight away.
			if( visibleHistory.get( i ).hasView() ) {

				View view = visibleHistory.get( i ).get( false ).getView();

				if( ! view.hasUnsavedData( true ) )
					closeImpl( view, showIntro );
			} else {

				// no view object present
				remove( i, showIntro );
			}
		}

		// Step 2: loop backwards again and try to close the remaining views
		for( int i = visibleHistory.size() - 1; i >= 0; i-- ) {

			// Only views that still have unsaved data are left here. close() is called without
			// force, so, when WarnUnsavedData is enabled, the first such view opens the prompt and
			// the method returns false.
			ViewProxy proxy = visibleHistory.get( i );

			if( proxy.hasView() ) {

				if( ! close( proxy.get( false ).getView(), false, showIntro ) )
					return false;
			}
		}

		// Covers the case where the stack was already empty or ended up empty without remove()
		// showing the intro.
		if( size() == 0 && showIntro )
			application.showIntro();

		return true;
	}

	private void closeImpl( View view, boolean showIntro ) {

		try {
			// Unregistration failures of any kind are ignored, so that the view is still removed
			// from the lists.
			view.unregister();
		} catch( Throwable e ) {}

		int index = findIndex( view );
		if( index != -1 ) {
			remove( index, showIntro );
		} else {
			// The view is not tracked here, but the intro is still shown when nothing is open.
			if( size() == 0 && showIntro )
				application.showIntro();
		}
	}

	/**
	 * Closes the view but, unless forced, only if it contains no unsaved data.
	 * @return
	 * true if view was closed.
	 * false if view was not closed because there is unsaved data.
	 */
	public boolean close( View view, boolean force, boolean showIntro ) {

		boolean warnUnsavedData = false;

		// The unsaved-data check is active only when the system property WarnUnsavedData exists
		// and is true; otherwise every call closes the view.
		if( application.hasSystemProperty( "WarnUnsavedData" ) ) {

			warnUnsavedData = application.getSystemProperty(
				"WarnUnsavedData" ).booleanValue();
		}

		if( warnUnsavedData &&
			! force &&
			view.hasUnsavedData( true ) )
		{
			LocalizedString message = Loc.system( "Unsaved data" );

			// Details of the changed data are appended to the message only when the JVM property
			// debugUnsaved is "1" or in a develop build.
			if( System.getProperty( "debugUnsaved", "0" ).equals( "1" ) ||
				BsmVersion.getDevelop() )
			{
				message.append( "\n\n", Loc.untranslated(
					view.debugChanged( true ) ) );
			}

			final View closeView = view;
			final boolean closeShowIntro = showIntro;
			BSM.answer(
				application,
				Loc.untranslated( message ),
				new AnswerListener() {
					public void afterAnswer( BSM.Answer answer ) {

						if( answer == BSM.Answer.DISCARD ) {

							// DISCARD force-closes the view passed in, using the caller's intro
							// flag.
							OpenViews.this.close(
								closeView,
								true,
								closeShowIntro );
						}
					}
				},
				BSM.Answer.DISCARD,
				BSM.Answer.BACK );

			// The answer arrives later through the listener, so false here means "not closed yet",
			// not that the close was refused.
			return false;
		}

		closeImpl( view, showIntro );

		return true;
	}

	public boolean hasNext() {

		// False when the current entry is the last one or the sequence is empty (-1 < -1).
		return currentTileIndex < sequentialList.size() - 1;
	}

	public boolean hasPrevious() {

		return currentTileIndex > 0;
	}

	public void forward() {

		// Only moves the index; unlike show, it does not change the sequence or the timestamps.
		if( hasNext() ) {

			currentTileIndex++;
		}
	}

	public void backwards() {

		if( hasPrevious() ) {

			currentTileIndex--;
		}
	}

	public String debug() {

		StringList debug = new StringList( "\n" );
		debug.add( "" );
		debug.add( "GUI History - current index: " + currentTileIndex );
		debug.add( "" );
		debug.add( "sequentialList: " + sequentialList.size() );
		debug.add( CollectionUtils.toString( sequentialList, "\n", "####" ) );
		debug.add( "" );
		debug.add( "visibleHistory: " + visibleHistory.size() );
		debug.add( CollectionUtils.toString( visibleHistory, "\n", "####" ) );
		debug.add( "" );
		return debug.toString();
	}

	/**
	 * Runs the document's BeforeViewCreation property, if present, as a view action. Exceptions
	 * are logged, not rethrown. The view must have a document, because getDocument() is
	 * dereferenced without a check.
	 */
	public static void beforeViewCreation( View view ) {

		Document document = view.getDocument();
		Application application = view.getApplication();

		// before creation
		Value before = document.getProperty( "BeforeViewCreation" );

		if( before != null ) {

			try {

				application.performViewAction(
					view, before.stringValue() );
			} catch( Exception ex ) {

				application.log( ex );
			}
		}
	}

	public static void afterViewCreation( View view, GuiHistory guiHistory ) {

		Document document = view.getDocument();
		Application application = view.getApplication();

		// Matches a document of type "Collection" in the "Collections" datastore with a non-null
		// Name; a warning is shown when that name is not in the client's EditableCollections list.
		if( document.getType() != null &&
			document.getType().equals( "Collection" ) &&
			document.getDatastoreName() != null &&
			document.getDatastoreName().equals( "Collections" ) &&
			! document.getValue( "Name" ).isNull() )
		{
			// this is a collection

			ServerCollectionManager collectionManager =
				Server.getServerCollectionManager();

			ValueList editableCollections = collectionManager.getCollection(
				application.getClientId(),
				"EditableCollections" );

			if( ! editableCollections.contains( document.getValue( "Name" ) ) ) {

				view.showWarning( Loc.system(
					"Collection is vital for internal function "
					+ "of the application. Please do not alter "
					+ "without prior consent of Information Desire "
					+ "Software GmbH" ) );
			}
		}

		// after creation
		Value after = document.getProperty("AfterViewCreation");

		if( after != null ) {

			try {

				// Flyer folder info is set before the AfterViewCreation action runs, so the action
				// can rely on it.
				FieldFlyerUtils.setFlyerFolderInfo(view);
				application.performViewAction( view, after.stringValue() );
			} catch( Exception ex ) {

				application.log( ex );
			}
		}

		// Only persistent documents that have a datastore are recorded in the GUI history, as an
		// OpenDocumentAction.
		if( guiHistory != null &&
			document.getChangeState().isPersistent() &&
			document.getDatastore() != null )
		{
			// persistent document, supports history
			guiHistory.toHistory( new OpenDocumentAction( document ) );
		}
	}

	public void replace( View view, View newView ) {

		try {
			view.unregister();
		} catch( Throwable e ) {}

		int index = findIndex( view );

		if( index != -1 ) {

			// The new proxy takes the old one's place in visibleHistory and at every one of its
			// positions in sequentialList, so the navigation order and currentTileIndex stay as
			// they were.
			ViewProxy proxy = new ViewProxy( createWindowTag( newView ), this );
			ViewProxy oldProxy = visibleHistory.set( index, proxy );

			for( int j = 0; j < sequentialList.size(); j++ ) {

				if( sequentialList.get( j ).equals( oldProxy ) ) {

					sequentialList.set( j, proxy );
				}
			}
		} else {

			// When the old view is not tracked, the new one is shown as a fresh entry instead.
			showView( newView );
		}
	}
}
