/*
 * Declares which component classes the server side of the application uses. addClasses overrides a
 * hook of AbstractComponentRepository and receives a set, into which it adds one class literal per
 * line. Each literal must satisfy the bound Class<? extends Component>, so the compiler rejects
 * any class that is not a Component subtype. Because the target is a Set, adding a class that is
 * already present leaves the set unchanged. The two context flags mark this repository as
 * belonging to the server context and not the client context. The AbstractComponentRepository code
 * decides how and when the collected classes are used.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.RestrictionManager;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AuthenticationMethod;
import com.cyteto.v20.access.authentication.plugins.TicketAuthentication;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketCreator;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMaster;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMasterTemplates;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.access.password.LockedLogins;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.persistence.DatastoreAccessPersister;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.application.ApplicationConfig;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.TimeDifferenceSetter;
import com.cyteto.v20.application.action.ActionPersister;
import com.cyteto.v20.application.action.ActionTemplates;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.CronDaemonRegistry;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.archive.ArchiveContainerConfig;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.area.constants.EditAction;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.cms.CMSConfigRealm;
import com.cyteto.v20.cms.impl.StandardCMSConfig;
import com.cyteto.v20.common.CommonEnums;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.common.constants.DurationFormat;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.common.constants.QuickPeriod;
import com.cyteto.v20.common.constants.ScriptingEngine;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.condition.config.ConditionConfigRealm;
import com.cyteto.v20.condition.config.ConditionFactory;
import com.cyteto.v20.condition.config.StandardConditionProvider;
import com.cyteto.v20.cron.base.SystemCronJobRegistry;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.crypt.impl.FileMasterKey;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.DatastoreConfigRealm;
import com.cyteto.v20.datastore.DatastoreFactory;
import com.cyteto.v20.datastore.ExcludeFromSearch;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.sql.ConnectionPoolConfig;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.datastore.util.WordQueryType;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.OperandMode;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.event.dispatch.SingletonEventDispatcher;
import com.cyteto.v20.event.provider.BshRouteProvider;
import com.cyteto.v20.event.provider.MemoryRouteProvider;
import com.cyteto.v20.event.sender.ChangeValueEventManager;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicIdManager;
import com.cyteto.v20.figures.cache.FiguresCacheRealm;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.cache.PersistentFigureCache;
import com.cyteto.v20.figures.config.DefaultFiguresConfig;
import com.cyteto.v20.figures.config.FiguresConfigRealm;
import com.cyteto.v20.figures.service.RecalculateAllFiguresAction;
import com.cyteto.v20.figures.service.RecalculateFiguresAction;
import com.cyteto.v20.flow.FlowManager;
import com.cyteto.v20.flow.base.FlowLog;
import com.cyteto.v20.flow.constants.TapType;
import com.cyteto.v20.flow.constants.TriggerType;
import com.cyteto.v20.flow.outlet.Conflict;
import com.cyteto.v20.flow.provider.BshFlowProvider;
import com.cyteto.v20.flow.tap.TapFactory;
import com.cyteto.v20.flow.trigger.TriggerFactory;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.format.block.BlocksDatastoreConfiguration;
import com.cyteto.v20.gui.cgi.base.WebAppImages;
import com.cyteto.v20.gui.cgi.hypergrid.config.HypergridConfigurationsImpl;
import com.cyteto.v20.gui.cgi.list.config.DefaultListConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedColumnConfigContainer;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.gui.layouts.LayoutManager;
import com.cyteto.v20.gui.util.NiceBackgroundColors;
import com.cyteto.v20.gui.util.NiceForegroundColors;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.intro.constants.IntroType;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.likes.AsyncLikeDeleter;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.CaptionsConfig;
import com.cyteto.v20.locale.Locales;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.util.LogTemplates;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailerDaemon;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.mail2.persistency.PersistentRecipient;
import com.cyteto.v20.message.MessageTemplatesAdapter;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.Clients;
import com.cyteto.v20.openoffice.OOConnectionType;
import com.cyteto.v20.openoffice.config.DefaultOfficeConfig;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.SingletonReportContainer;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ReportDesignerAggregations;
import com.cyteto.v20.report.base.ReportDesignerChartData;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.base.ReportFonts;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.ReportTemplates;
import com.cyteto.v20.scripting.bsh.BshClassPool;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.timedaction.impl.TimedActionData;
import com.cyteto.v20.watch.WatchChecker;
import com.cyteto.v20.workflow.ActionOnNoVoters;
import com.cyteto.v20.workflow.ActionOnRejection;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.IsWorkflowConfigApplicable;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.persistence.BallotCache;
import com.cyteto.v20.workflow.ballot.persistence.BallotTemplates;
import com.cyteto.v20.workflow.base.GenericWorkflow;
import com.cyteto.v20.workflow.eventlog.EventLogTemplates;
import com.cyteto.v20.workflow.osworkflow.SimpleConfiguration;
import com.cyteto.v20.workflow.osworkflow.WorkflowRegistry;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetTemplates;
import com.cyteto.v20.workflow.osworkflow.persistence.WorkflowTemplates;
import com.cyteto.v20.workflow.user.BsmVoterResolver;

import java.util.Set;

public class BSMServerComponentRepository extends AbstractComponentRepository {

    private static final long serialVersionUID = 1L;

    /**
     * Hook override that fills the caller's set with the server component classes. It only adds
     * entries and never removes any, so classes the superclass or another caller has already put
     * into the set stay there. The lines are grouped loosely by the package each class is imported
     * from. To add a new server component, add one line here, plus an import if the class lives
     * outside this package.
     */
    @Override
    protected void addClasses ( Set<Class<? extends Component>> classes ) {
        // Logging classes come first: the application logger and the log templates.
        classes.add( BsmLogger.class );
        classes.add( LogTemplates.class );
        // CurrentYears sits in this same package and needs no import. It is followed by constant
        // types from common.constants and gui.constants: formats, operators, comparators, periods,
        // scripting engine and toolbar buttons.
        classes.add( CurrentYears.class );
        classes.add( DurationFormat.class );
        classes.add( BinaryBooleanOperator.class );
        classes.add( Comparator.class );
        classes.add( TimeInterval.class );
        classes.add( NamedPeriod.class );
        classes.add( QuickPeriod.class );
        classes.add( ScriptingEngine.class );
        classes.add( ToolbarButton.class );
        // Classes from the multiclient package.
        classes.add( ClientManager.class );
        classes.add( Clients.class );
        // Encryption: the file-based master key and the standard encryption manager from the
        // crypt.impl package.
        classes.add( FileMasterKey.class );
        classes.add( StandardEncryptionManager.class );
        // Application version, system properties and system and application configuration.
        // SystemProperties is another class from this package that needs no import.
        classes.add( BsmVersion.class );
        classes.add( SystemProperties.class );
        classes.add( DefaultSystemConfig.class );
        classes.add( TimeDifferenceSetter.class );
        classes.add( ApplicationConfig.class );
        // Document pool configuration and the pool itself, then the BeanShell class pool from
        // scripting.bsh.
        classes.add( DocumentPoolConfig.class );
        classes.add( DocumentPool.class );
        classes.add( BshClassPool.class );
        // Captions, encodings and locales from the locale packages, then the shared enums from the
        // common package.
        classes.add( Captions.class );
        classes.add( CaptionsConfig.class );
        classes.add( EncodingManager.class );
        classes.add( Locales.class );
        classes.add( CommonEnums.class );
        // Datastore event manager, factory, word query type and config realm, followed by
        // RealmWorld from the entity package.
        classes.add( DatastoreEventManager.class );
        classes.add( DatastoreFactory.class );
        classes.add( WordQueryType.class );
        classes.add( DatastoreConfigRealm.class );
        classes.add( RealmWorld.class );
        // Classes from the likes package.
        classes.add( AllLikes.class );
        classes.add( AsyncLikeDeleter.class );
        // StandardApplicationFactory is another class from this package, added without an import.
        // It is followed by relations, symbolic names and web app images.
        classes.add( StandardApplicationFactory.class );
        classes.add( RelationManager.class );
        classes.add( SymbolicNames.class );
        classes.add( WebAppImages.class );
        // Classes from the access package and its persistence, password and authentication
        // subpackages. The list ends with the ticket authentication plugin and its creator, master
        // and templates.
        classes.add( AccessManager.class );
        classes.add( DatastoreAccessPersister.class );
        classes.add( RestrictionManager.class );
        classes.add( AccessLevel.class );
        classes.add( PasswordManager.class );
        classes.add( LockedLogins.class );
        classes.add( AuthenticationMethod.class );
        classes.add( AuthenticationManager.class );
        classes.add( TicketAuthentication.class );
        classes.add( TicketCreator.class );
        classes.add( TicketMaster.class );
        classes.add( TicketMasterTemplates.class );
        // Classes from the application.action and action packages, followed by the layout manager.
        classes.add( ActionTemplates.class );
        classes.add( ActionPersister.class );
        classes.add( ActionListenerManager.class );
        classes.add( LayoutManager.class );
        // Search exclusion, the server collection manager, the timed action classes, the watch
        // checker and the query manager.
        classes.add( ExcludeFromSearch.class );
        classes.add( ServerCollectionManager.class );
        classes.add( TimedActionData.class );
        classes.add( TimedActionManager.class );
        classes.add( WatchChecker.class );
        classes.add( QueryManager.class );
        // History (attic) templates and the archive configuration and container.
        classes.add( AtticTemplates.class );
        classes.add( ArchiveContainerConfig.class );
        classes.add( ArchiveManagerContainer.class );
        // Quartz-based cron manager and the cron registries.
        classes.add( QuartzCronManager.class );
        classes.add( CronDaemonRegistry.class );
        classes.add( SystemCronJobRegistry.class );
        // JDBC configuration: connection pool configuration, the JDBC configuration container and
        // the connection pools.
        classes.add( ConnectionPoolConfig.class );
        classes.add( JdbcConfigurationContainer.class );
        classes.add( ConnectionPools.class );
        // Value formats, colour palettes for charts, GUI foreground and background, and document
        // types, then the operand mode from document.format.
        classes.add( ValueFormatContainer.class );
        classes.add( NiceColors.class );
        classes.add( NiceForegroundColors.class );
        classes.add( NiceBackgroundColors.class );
        classes.add( NiceColorsForDocumentTypes.class );
        classes.add( OperandMode.class );
        // Classes from the report packages: manager, templates, designer collections,
        // aggregations, chart data and fonts, column and sum modes, and the singleton report
        // container.
        classes.add( ReportManager.class );
        classes.add( ReportTemplates.class );
        classes.add( ReportDesignerCollections.class );
        classes.add( ReportDesignerAggregations.class );
        classes.add( ReportDesignerChartData.class );
        classes.add( ReportFonts.class );
        classes.add( PeriodicColumnMode.class );
        classes.add( ShowSums.class );
        classes.add( SingletonReportContainer.class );
        // Blocks datastore configuration, then the list column and hypergrid configuration classes
        // from the gui.cgi packages.
        classes.add( BlocksDatastoreConfiguration.class );
        classes.add( DefaultListConfig.class );
        classes.add( TemplateBasedColumnConfigContainer.class );
        classes.add( HypergridConfigurationsImpl.class );
        // Message templates adapter, then ServerModuleLoader, which comes from this package
        // without an import.
        classes.add( MessageTemplatesAdapter.class );
        classes.add( ServerModuleLoader.class );
        // Classes from the mail packages, followed by the info market implementation.
        classes.add( BsmMailer.class );
        classes.add( PersistentRecipient.class );
        classes.add( MailerDaemon.class );
        classes.add( MailFolderCache.class );
        classes.add( InfoMarketImpl.class );
        // Classes from the workflow package and its ballot, eventlog, user and osworkflow
        // subpackages. The flow Conflict and NotificationType appear between them.
        classes.add( ActionOnNoVoters.class );
        classes.add( ActionOnRejection.class );
        classes.add( IsWorkflowConfigApplicable.class );
        classes.add( BallotCache.class );
        classes.add( BallotMode.class );
        classes.add( BallotTemplates.class );
        classes.add( EventLogTemplates.class );
        classes.add( UserManager.class );
        classes.add( BsmVoterResolver.class );
        classes.add( Conflict.class );
        classes.add( DatastoreBasedWorkflowStore.class );
        classes.add( NotificationType.class );
        classes.add( WorkflowContainer.class );
        classes.add( PropertySetDatastoreConfiguration.class );
        classes.add( PropertySetTemplates.class );
        classes.add( SimpleConfiguration.class );
        classes.add( WorkflowTemplates.class );
        classes.add( WorkflowRegistry.class );
        classes.add( GenericWorkflow.class );
        // Flyer utilities and offline index from flyer2, then intro type, the CMS config realm and
        // standard config, and the area edit action.
        classes.add( FlyerUtils.class );
        classes.add( OfflineIndex.class );
        classes.add( IntroType.class );
        classes.add( CMSConfigRealm.class );
        classes.add( StandardCMSConfig.class );
        classes.add( EditAction.class );
        // Classes from the flow packages: BeanShell flow provider, flow log, manager, and the tap
        // and trigger factories and types.
        classes.add( BshFlowProvider.class );
        classes.add( FlowLog.class );
        classes.add( FlowManager.class );
        classes.add( TapFactory.class );
        classes.add( TapType.class );
        classes.add( TriggerFactory.class );
        classes.add( TriggerType.class );
        // Event dispatching and routing: the singleton dispatcher, the change-value event manager,
        // and the memory and BeanShell route providers.
        classes.add( SingletonEventDispatcher.class );
        classes.add( ChangeValueEventManager.class );
        classes.add( MemoryRouteProvider.class );
        classes.add( BshRouteProvider.class );
        // Classes from the condition packages.
        classes.add( ConditionType.class );
        classes.add( ConditionFactory.class );
        classes.add( ConditionConfigRealm.class );
        classes.add( ConditionManager.class );
        classes.add( StandardConditionProvider.class );
        // Classes from the figures packages: id manager, recalculation actions, configuration,
        // cache realms, memory and persistent caches, and the manager.
        classes.add( BasicIdManager.class );
        classes.add( RecalculateFiguresAction.class );
        classes.add( RecalculateAllFiguresAction.class );
        classes.add( DefaultFiguresConfig.class );
        classes.add( FiguresCacheRealm.class );
        classes.add( FiguresConfigRealm.class );
        classes.add( MemoryFigureCache.class );
        classes.add( PersistentFigureCache.class );
        classes.add( FiguresManager.class );
        // Office configuration, connection pool and connection type from the openoffice packages.
        // The list ends with the delegation and state-flow managers.
        classes.add( DefaultOfficeConfig.class );
        classes.add( OOConnectionPool.class );
        classes.add( OOConnectionType.class );
        classes.add( DelegationManager.class );
        classes.add( StateFlowManager.class );
    }


    /**
     * Always true: this repository belongs to the server context.
     */
    @Override
    public boolean isServerContext () {
        return true;
    }


    /**
     * Always false, the counterpart of isServerContext.
     */
    @Override
    public boolean isClientContext () {
        return false;
    }

}
