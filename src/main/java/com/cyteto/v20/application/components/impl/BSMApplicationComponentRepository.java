/*
 * Lists the classes that make up the application context and hands them to the base class, which
 * stores them at construction and registers each in a PicoContainer. Both context flags are false,
 * so registerAll expects every listed class to be an ApplicationComponent and only logs a warning
 * for one that is not. The list holds 141 add calls; because they go into a HashSet, their order
 * here has no effect on registration order.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.acl.classic.ActionBasedACL;
import com.cyteto.v20.access.acl.gui.AclRootMenuEntry;
import com.cyteto.v20.access.acl.migration.AclMigration;
import com.cyteto.v20.access.acl.migration.ExplicitMigration;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.ajax.extjs.GridMaster;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.ApplicationMenu;
import com.cyteto.v20.application.ContextManager;
import com.cyteto.v20.application.RecurringMessages;
import com.cyteto.v20.application.components.AdministrationCommandAction;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.application.impl.ApplicationCounters;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.application.impl.StandardToolbox;
import com.cyteto.v20.application.profiles.ProfileManager;
import com.cyteto.v20.application.transaction.TransactionEventManager;
import com.cyteto.v20.archive.gui.ArchiveSearchView;
import com.cyteto.v20.archive.gui.ArchivesAction;
import com.cyteto.v20.area.Areas;
import com.cyteto.v20.background.BackgroundTasksMenuPlugin;
import com.cyteto.v20.background.BackgroundTasksView;
import com.cyteto.v20.build.impl.MainBuilding;
import com.cyteto.v20.build.menu.impl.MenuMessageImpl;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.build.standard.TeamMenu;
import com.cyteto.v20.cms.CMSDataRealm;
import com.cyteto.v20.cms.gui.AllSitesAction;
import com.cyteto.v20.cms.gui.CmsArea;
import com.cyteto.v20.cms.impl.CMSManagerImpl;
import com.cyteto.v20.cms.impl.PageRendererImpl;
import com.cyteto.v20.cms.impl.SitePublisherImpl;
import com.cyteto.v20.cms.web.WebUtils;
import com.cyteto.v20.condition.ConditionResultCache;
import com.cyteto.v20.controlling.ControllingArea;
import com.cyteto.v20.controlling.drill.impl.StandardDrilling;
import com.cyteto.v20.datastore.AvailableDocumentTypesSearch;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.datastore.TempDatastore;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.gui.StandardQueryManagerNode;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.idql.LatestQueries;
import com.cyteto.v20.datastore.idql.gui.IdqlNavigator;
import com.cyteto.v20.datastore.idql.gui.IdqlNavigatorAction;
import com.cyteto.v20.datastore.idql.gui.QueryManagerMenuPlugin;
import com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.flow.gui.FlowManagerView;
import com.cyteto.v20.flow.gui.FlowMenuPlugin;
import com.cyteto.v20.flyer.FlyerAction;
import com.cyteto.v20.forum.ForumMenuEntry;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.gui.access.ToolAccessManager;
import com.cyteto.v20.gui.cgi.CreateFolderInClipboard;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.PersonalClipboardData;
import com.cyteto.v20.gui.cgi.PersonalClipboardTag;
import com.cyteto.v20.gui.cgi.impl.AdminTag;
import com.cyteto.v20.gui.cgi.impl.DesktopController;
import com.cyteto.v20.gui.cgi.impl.MenuPaneTag;
import com.cyteto.v20.gui.cgi.impl.WindowListTag;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.config.UserBasedColumnConfigContainer;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.menubar.MainMenu;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.portal.EmptyPortletFactory;
import com.cyteto.v20.gui.portal.PortalManager;
import com.cyteto.v20.gui.portal.PortletManager;
import com.cyteto.v20.gui.topbar.Ribbons;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.importing.base.BshConfigurations;
import com.cyteto.v20.importing.base.ImporterImpl;
import com.cyteto.v20.importing.base.ProviderContainerImpl;
import com.cyteto.v20.importing.gui.ImportView;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.base.DocumentBasedFactory;
import com.cyteto.v20.infomarket.base.LastVisitTrackerImpl;
import com.cyteto.v20.infomarket.component.InfoMarketIntroPlugin;
import com.cyteto.v20.infomarket.component.InfoMarketViewComponent;
import com.cyteto.v20.infomarket.gui.InfoMarketAction;
import com.cyteto.v20.infomarket.gui.InfoMarketController;
import com.cyteto.v20.infomarket.gui.InfoMarketMenuEntry;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.intro.base.IntroView;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.intro.classic.impl.ClassicIntroPortletFactory;
import com.cyteto.v20.intro.consolidate.ConsolidatePluginContainer;
import com.cyteto.v20.intro.consolidate.ConsolidateView;
import com.cyteto.v20.intro.consolidate.ConsolidateViewComponent;
import com.cyteto.v20.intro.consolidate.ConsolidateViewIntroPlugin;
import com.cyteto.v20.intro.hypergrid.impl.HypergridIntroImpl;
import com.cyteto.v20.intro.my.PluginRegistry;
import com.cyteto.v20.intro.templates.IntroTemplates;
import com.cyteto.v20.likes.MyLikes;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.MailerAction;
import com.cyteto.v20.mail.MailerMenuPlugin;
import com.cyteto.v20.mail.consolidate.MailPlugin;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.queue.QueueTasksMenuPlugin;
import com.cyteto.v20.queue.QueueTasksView;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.access.ReportAccessManager;
import com.cyteto.v20.report.charting.DashboardIntroPlugin;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.report.selection.persistence.DatastoreReportSelectionPersister;
import com.cyteto.v20.scripting.ScriptInterpreterAction;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacade;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.workflow.CollectedWorkflowMails;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.admin.AdminView;
import com.cyteto.v20.workflow.admin.DefaultWorkflowAdmin;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerAction;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.base.WorkflowStartingImpl;
import com.cyteto.v20.workflow.eventlog.DatastoreBasedEventLog;
import com.cyteto.v20.workflow.eventlog.gui.AllEventsLogView;
import com.cyteto.v20.workflow.eventlog.gui.LatestLogView;
import com.cyteto.v20.workflow.gui.UserInitiatedWorkflows;
import com.cyteto.v20.workflow.gui.WorkflowMenuEntry;
import com.cyteto.v20.workflow.gui.WorkflowMessage;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Set;

/**
 * Specific implementation of a component container for BSM.
 */
public class BSMApplicationComponentRepository extends AbstractComponentRepository {
	
	
	private static final long serialVersionUID = 1L;
	

	
	/**
	 * Called once, from the superclass constructor; it touches no instance state, so it does not
	 * depend on this subclass being initialized yet. The set's element type only accepts Component
	 * subclasses, so a class outside that hierarchy fails to compile here.
	 */
	@Override
	protected void addClasses( Set<Class<? extends Component>> classes ) {
		// Grouping here is for reading only: the HashSet discards order, and the container
		// resolves constructor dependencies by type when it builds instances, not by when classes
		// were added.
		classes.add( Log4JLog.class );
		classes.add( ContextManager.class );
		classes.add( ApplicationCounters.class );
		classes.add( BackgroundTasksMenuPlugin.class );
		classes.add( QueueTasksMenuPlugin.class );
		classes.add( CollectionManager.class );
		classes.add( ClientsDatastore.class );
		classes.add( BackgroundTasksView.class );
		classes.add( QueueTasksView.class );
		classes.add( RecurringMessages.class );
		classes.add( ProfileManager.class );
		classes.add( AvailableDocumentTypesSearch.class );
		classes.add( NewDocumentsCreatable.class );
		classes.add( AclMigration.class );
		classes.add( PasswordView.class );
		classes.add( ActionBasedACL.class );
		classes.add( FieldCredentials.class );
		classes.add( AclRootMenuEntry.class );
		classes.add( DocumentActionAccessManager.class );
		classes.add( MenuAccessManager.class );
		classes.add( ToolAccessManager.class );
		classes.add( ExplicitMigration.class );
		classes.add( ReportAccessManager.class );
		classes.add( TransactionEventManager.class );
		// Each entry is keyed by its own class. A constructor asking for a supertype is matched by
		// type, so two listed classes sharing that supertype could make such a request ambiguous.
		classes.add( SimpleLocalTime.class );
		classes.add( ActionManager.class );
		classes.add( CreateFolderInClipboard.class );
		classes.add( AdministrationCommandAction.class );
		classes.add( MenuMessageImpl.class );
		classes.add( NavigatorMenuPlugin.class );
		classes.add( Ribbons.class );
		classes.add( ScriptInterpreterAction.class );
		classes.add( ApplicationMenu.class );
		classes.add( StandardToolbox.class );
		classes.add( AdminTag.class );
		classes.add( DesktopController.class );
		classes.add( GuiHistory.class );
		classes.add( OpenViews.class );
		classes.add( MainMenu.class );
		classes.add( MenuPaneTag.class );
		classes.add( MultiSelectPane.class );
		classes.add( PersonalClipboardData.class );
		classes.add( PersonalClipboardTag.class );
		classes.add( VisualConfig.class );
		classes.add( WindowListTag.class );
		// ApplicationModuleLoader, added further down, takes a ConfigDatastore in its constructor;
		// registering this class in the same container is what lets the container supply that
		// argument.
		classes.add( ConfigDatastore.class );
		classes.add( DatastoreContainer.class );
		classes.add( MyLikes.class );
		classes.add( TempDatastore.class );
		classes.add( IdqlNavigator.class );
		classes.add( IdqlNavigatorAction.class );
		classes.add( LatestQueries.class );
		classes.add( QueryManagerAction.class );
		classes.add( QueryManagerMenuPlugin.class );
		classes.add( QueryManagerView.class );
		classes.add( IdqlQueryManager.class );
		classes.add( StandardQueryManagerNode.class );
		classes.add( UserPreferences.class );
		classes.add( UserPrefDatastoreFacade.class );
		// Classes here that implement InstantiatingComponent get a constructor-injection adapter
		// from registerAll, and all others get the container default; that choice is made per
		// class in registerAll, not in this list.
		classes.add( VelocityComponent.class );
		classes.add( TemplateManager.class );
		classes.add( AutoNumbers.class );
		classes.add( DocumentTypeValueFormat.class );
		classes.add( ReportManager.class );
		classes.add( DatastoreReportSelectionPersister.class );
		classes.add( ReportDefinitionDatastore.class );
		classes.add( ArchiveSearchView.class );
		classes.add( ArchivesAction.class );
		classes.add( CurrentlyOpenedEntry.class );
		classes.add( GridMaster.class );
		classes.add( UserBasedColumnConfigContainer.class );
		classes.add( ClassicIntroPortletFactory.class );
		classes.add( EmptyPortletFactory.class );
		classes.add( IntroView.class );
		classes.add( IntroConfiguration.class );
		classes.add( IntroTemplates.class );
		classes.add( PortalManager.class );
		classes.add( PortletManager.class );
		classes.add( HypergridIntroImpl.class );
		classes.add( PluginRegistry.class );
		classes.add( QueryManagerIntroPlugin.class );
		classes.add( IntroAccessManager.class );
		classes.add( StandardSearchAction.class );
		classes.add( DashboardIntroPlugin.class );
		// This class implements ApplicationComponent, so the application-context check passes
		// without a warning; removing ConfigDatastore above would leave its constructor argument
		// without a registered source here.
		classes.add( ApplicationModuleLoader.class );
		classes.add( MailerMenuPlugin.class );
		classes.add( MailPlugin.class );
		classes.add( MailerAction.class );
		classes.add( MailMessage.class );
		classes.add( InfoMarketAction.class );
		classes.add( InfoMarketMenuEntry.class );
		classes.add( InfoMarketController.class );
		classes.add( DocumentBasedFactory.class );
		classes.add( InfoMarketClient.class );
		classes.add( InfoMarketPersister.class );
		classes.add( InfoMarketViewComponent.class );
		classes.add( LastVisitTrackerImpl.class );
		classes.add( InfoMarketIntroPlugin.class );
		classes.add( ForumMenuEntry.class );
		classes.add( DatastoreBasedEventLog.class );
		// A class added twice anywhere in this list is kept only once by the set, so a repeated
		// line has no effect.
		classes.add( WorkflowStartingImpl.class );
		classes.add( BsmWorkflowUser.class );
		classes.add( BsmActionContext.class );
		classes.add( WorkflowMenuEntry.class );
		classes.add( DefaultWorkflowAdmin.class );
		classes.add( AdminView.class );
		classes.add( BallotManager.class );
		classes.add( BallotManagerView.class );
		classes.add( LatestLogView.class );
		classes.add( AllEventsLogView.class );
		classes.add( CollectedWorkflowMails.class );
		classes.add( WorkflowConfigRealm.class );
		classes.add( BallotManagerAction.class );
		classes.add( UserInitiatedWorkflows.class );
		classes.add( WorkflowMessage.class );
		classes.add( ConsolidatePluginContainer.class );
		classes.add( ConsolidateView.class );
		classes.add( ConsolidateViewComponent.class );
		classes.add( ConsolidateViewIntroPlugin.class );
		// A class in this list that is not an ApplicationComponent still gets registered; the
		// mismatch only shows as a warning on the "bsm" logger.
		classes.add( CMSManagerImpl.class );
		classes.add( CMSDataRealm.class );
		classes.add( PageRendererImpl.class );
		classes.add( SitePublisherImpl.class );
		classes.add( WebUtils.class );
		classes.add( CmsArea.class );
		classes.add( AllSitesAction.class );
		classes.add( ImportView.class );
		classes.add( ImporterImpl.class );
		classes.add( ProviderContainerImpl.class );
		classes.add( BshConfigurations.class );
		classes.add( FlowManagerView.class );
		classes.add( FlowMenuPlugin.class );
		classes.add( MainBuilding.class );
		classes.add( StandardApplicationBuilder.class );
		classes.add( TeamMenu.class );
		classes.add( FlyerAction.class );
		classes.add( Directories.class );
		classes.add( ConditionResultCache.class );
		classes.add( Areas.class );
		classes.add( StandardDrilling.class );
		// On an already populated container, registerAll unregisters and re-registers only the
		// classes listed here, so a class removed from this list keeps any earlier registration it
		// had.
		classes.add( ControllingArea.class );
	}

	
	
	/**
	 * False sends every class into the ApplicationComponent branch of registerAll, where
	 * isClientContext is never consulted.
	 */
	@Override
	public boolean isServerContext() {
		return false;
	}



	/**
	 * Only read by registerAll when isServerContext is true, so this value has no effect while the
	 * server flag stays false.
	 */
	@Override
	public boolean isClientContext() {
		return false;
	}

	
	
}
