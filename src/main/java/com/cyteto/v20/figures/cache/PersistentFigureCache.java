/*
 * Persists figure results as entities and rebuilds them on fetch. The result's param id picks one
 * entity type: TOTAL, one type per interval, an accumulated variant of it, or FREE. Store copies
 * the figure id parts, document id, flat flag, formatted value, timestamp and dates into a new
 * entity and saves it. Fetch finds the entity by type and a composed id, then reverses the mapping
 * through the id manager. Both calls do nothing when usePersistentCache is false or the figure is
 * not cacheable.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.CacheReply;
import com.cyteto.v20.figures.FigureCache;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.FiguresCacheRealmType;
import com.cyteto.v20.figures.Free;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicIdManager;
import com.cyteto.v20.figures.base.BasicParamId;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;

import java.util.Date;

/**
 * Implementation of the second level cache that is persisted in the underlying
 * database. The implementation uses the entity framework.
 */
public class PersistentFigureCache implements FigureCache, ServerComponent {

	/**
	 * Creates and finds the cache entities, and rebuilds the database.
	 */
	private FiguresCacheRealm entityRealm;
	/**
	 * Turns the stored figure type, source and document type names back into a FigureId on fetch.
	 */
	private BasicIdManager idManager;


	public PersistentFigureCache( FiguresCacheRealm entityRealm, BasicIdManager idManager ) {

		this.entityRealm = entityRealm;
		this.idManager = idManager;
	}


	@Override
	synchronized public CacheReply fetch( String clientId, ResultId resultId, boolean usePersistentCache ) {

		// The caller's flag is checked first: with it false nothing is read, even for cacheable
		// figures.
		if ( !usePersistentCache )
			return null;

		FigureId figureId = resultId.getFigureId();

		if ( !figureId.doCache() )
			return null;

		// The address combines the entity type chosen from the param id with the id composed in
		// createEntityId. The lookup therefore depends on range, interval, dates and flat flag as
		// well as on figure and document.
		EntityAddress address = createAddress( resultId );

		CachedResult entity = (CachedResult) entityRealm.find( clientId, address );
		if ( entity != null ) {

			return createResult( entity );
		} else
			return null;
	}


	/**
	 * Create a result from the given cached entity.
	 */
	private CacheReply createResult( CachedResult entity ) {

		// Rebuilds the figure id through the id manager, the param id from the entity type and
		// fields, and the value from its stored text. An InvalidIdException is logged and turned
		// into a miss by returning null.
		try {

			FigureId figureId = createFigureId( entity );
			FigureParamId figureParamId = createFigureParamId( entity );
			ResultId id = new SimpleResultId( figureId, figureParamId );
			DatedValue datedValue = createDatedValue( entity );

			return new CacheReply( new BasicResult( id, datedValue ), true );
		} catch ( InvalidIdException ex ) {

			BsmLogger.logger.error( "Invalid result id found in cached entity" + entity, ex );
			return null;
		}
	}


	private FigureId createFigureId( CachedResult entity ) throws InvalidIdException {

		return idManager.getId( entity.getFigureType(), entity.getFigureSource(), entity.getDocumentType() );
	}


	/**
	 * Reverses getEntityType. TOTAL gives range TOTAL with no interval; any other type starts as
	 * PERIOD, takes its interval from getInterval, and becomes ACCUMULATED for the _ACC types. For
	 * example, MONTHLY_ACC gives range ACCUMULATED with interval MONTHLY, while FREE stays PERIOD
	 * with a null interval.
	 */
	private FigureParamId createFigureParamId( CachedResult entity ) {

		TimeInterval interval = null;
		Date date1 = null;
		Date date2 = null;

		DocumentId documentId = new DocumentId( entity.getDocumentId() );
		FigureRange range = FigureRange.PERIOD;
		if ( entity.getEntityType() == FiguresCacheRealmType.TOTAL ) {

			range = FigureRange.TOTAL;
		} else {

			interval = getInterval( entity.getEntityType() );
			if ( isAccumulated( entity.getEntityType() ) ) {

				range = FigureRange.ACCUMULATED;
			}
		}

		// Periodic entities carry the first date; other entities leave date1 null.
		if ( entity instanceof CachedPeriodicResult ) {

			date1 = ( (CachedPeriodicResult) entity ).getDate();
		}

		// Only FREE entities have a second date, read after casting to Free.
		if ( entity.getEntityType() == FiguresCacheRealmType.FREE ) {

			date2 = ( (Free) entity ).getDate2();
		}

		boolean isFlat = Value.toBoolean( entity.getFlat() );

		return new BasicParamId( documentId, range, interval, date1, date2, isFlat );
	}


	/**
	 * True only for the six accumulated entity types.
	 */
	private boolean isAccumulated( EntityType entityType ) {

		return entityType == FiguresCacheRealmType.DAILY_ACC ||
				entityType == FiguresCacheRealmType.WEEKLY_ACC ||
				entityType == FiguresCacheRealmType.MONTHLY_ACC ||
				entityType == FiguresCacheRealmType.QUARTERLY_ACC ||
				entityType == FiguresCacheRealmType.HALF_YEARLY_ACC ||
				entityType == FiguresCacheRealmType.YEARLY_ACC;
	}


	/**
	 * Maps plain and accumulated types to the same interval; TOTAL, FREE and any other type give
	 * null.
	 */
	private TimeInterval getInterval( EntityType entityType ) {

		if ( entityType == FiguresCacheRealmType.DAILY ||
				entityType == FiguresCacheRealmType.DAILY_ACC )
			return TimeInterval.DAILY;
		else if ( entityType == FiguresCacheRealmType.WEEKLY ||
				entityType == FiguresCacheRealmType.WEEKLY_ACC )
			return TimeInterval.WEEKLY;
		else if ( entityType == FiguresCacheRealmType.MONTHLY ||
				entityType == FiguresCacheRealmType.MONTHLY_ACC )
			return TimeInterval.MONTHLY;
		else if ( entityType == FiguresCacheRealmType.QUARTERLY ||
				entityType == FiguresCacheRealmType.QUARTERLY_ACC )
			return TimeInterval.QUARTERLY;
		else if ( entityType == FiguresCacheRealmType.HALF_YEARLY ||
				entityType == FiguresCacheRealmType.HALF_YEARLY_ACC )
			return TimeInterval.HALFYEARLY;
		else if ( entityType == FiguresCacheRealmType.YEARLY ||
				entityType == FiguresCacheRealmType.YEARLY_ACC )
			return TimeInterval.YEARLY;
		else
			return null;
	}


	/**
	 * parseValue reads back the text that store wrote with formatValue, paired with the stored
	 * timestamp.
	 */
	private DatedValue createDatedValue( CachedResult entity ) {

		return new SimpleDatedValue( ValueUtils.parseValue( entity.getValue() ), entity.getTimestamp() );
	}


	@Override
	synchronized public void store( String clientId, Result result, boolean update, boolean usePersistentCache ) {

		// Returns before any entity is created when the caller disables the persistent cache or
		// the figure is not cacheable.
		if ( !usePersistentCache )
			return;

		FigureId figureId = result.getId().getFigureId();

		if ( !figureId.doCache() )
			return;

		FigureParamId paramId = result.getId().getParamId();

		// The entity type chosen here decides which extra fields are filled below: date1 on
		// periodic entities, and date2 as well on FREE ones.
		EntityType entityType = getEntityType( result.getId().getParamId() );
		CachedResult entity = (CachedResult) entityRealm.create( entityType );
		entity.setClientId( clientId );
		entity.setFigureType( figureId.getFigureType().getName() );
		entity.setFigureSource( figureId.getFigureSource().getName() );
		entity.setDocumentType( figureId.getDocumentType() );
		entity.setDocumentId( paramId.getDocumentId().toString() );
		// Written as "1" or "0"; createFigureParamId reads it back with Value.toBoolean.
		entity.setFlat( paramId.isFlat() ? "1" : "0" );
		entity.setValue( ValueUtils.formatValue( result.getValue().getValue() ) );
		entity.setTimestamp( result.getValue().getTimestamp() );

		if ( entity instanceof CachedPeriodicResult ) {

			( (CachedPeriodicResult) entity ).setDate( paramId.getDate1() );
		}

		if ( entity.getEntityType() == FiguresCacheRealmType.FREE ) {

			( (Free) entity ).setDate2( paramId.getDate2() );
		}
		// The caller's update flag picks an update or an insert as the first attempt; the catches
		// below switch to the other when that attempt hits the wrong case.
		entity.setPersistencyState( update ? Document.CHANGED : Document.NEW );

		try {

			try {

				// An insert of an existing row raises DuplicateKeyException and is retried as an
				// update. An update of a missing row raises DataNotFoundException and is retried
				// as an insert. The retry's opposite failure is dropped silently, and any other
				// first-attempt failure is logged.
				entity.save();
			} catch ( DuplicateKeyException ex ) {

				entity.setPersistencyState(Document.CHANGED);
				try {

					entity.save();
				} catch ( DataNotFoundException ex2 ) {

					/* ignored */
				}
			} catch ( DataNotFoundException ex ) {

				entity.setPersistencyState(Document.NEW);
				try {

					entity.save();
				} catch ( DuplicateKeyException ex2 ) {

					/* ignored */
				}
			} catch ( Exception ex ) {

				BsmLogger.logger.error( "Error caching figure result " + result, ex );
			}
		} catch ( Exception ex1 ) {

			BsmLogger.logger.error( "Error caching figure result " + result, ex1 );
		}
	}


	@Override
	public void reload() {
	}


	private FigureId createFigureIdPlaceholderUnused() {
		return null;
	}


	/**
	 * Used only by fetch; pairs the entity type with the composed entity id.
	 */
	private EntityAddress createAddress( ResultId resultId ) {

		EntityType entityType = getEntityType( resultId.getParamId() );
		String entityId = createEntityId( resultId );
		return new EntityAddress( entityType, entityId );
	}


	/**
	 * The id parts always include figure type name, source name, document type, document id and
	 * flat flag. A TOTAL range adds no date, a set interval adds date1, and otherwise both date1
	 * and date2 are added. For example, a monthly result adds only date1, while a PERIOD result
	 * without an interval adds both dates.
	 */
	private String createEntityId( ResultId resultId ) {

		FigureId figureId = resultId.getFigureId();

		String figureTypeName = figureId.getFigureType().getName();
		String figureSourceName = figureId.getFigureSource().getName();
		String documentType = figureId.getDocumentType();
		FigureParamId paramId = resultId.getParamId();
		String documentId = paramId.getDocumentId().toString();
		String flat = paramId.isFlat() ? "1" : "0";
		Date date1;
		Date date2;
		if ( paramId.getRange() == FigureRange.TOTAL )
			return EntityUtils.getId( figureTypeName, figureSourceName, documentType, documentId, flat );
		else if ( paramId.getInterval() != null ) {

			date1 = paramId.getDate1();
			return EntityUtils.getId( figureTypeName, figureSourceName, documentType, documentId, flat, date1 );
		} else {
			date1 = paramId.getDate1();
			date2 = paramId.getDate2();
			return EntityUtils.getId( figureTypeName, figureSourceName, documentType, documentId, flat, date1, date2 );
		}
	}


	/**
	 * A TOTAL range gives TOTAL. Otherwise the interval picks DAILY through YEARLY, with FREE when
	 * the interval is null or unmatched, and ACCUMULATED switches to the _ACC variant. For
	 * example, ACCUMULATED with WEEKLY gives WEEKLY_ACC.
	 */
	private FiguresCacheRealmType getEntityType( FigureParamId id ) {

		FigureRange range = id.getRange();

		if ( range == FigureRange.TOTAL )
			return FiguresCacheRealmType.TOTAL;
		else {

			TimeInterval interval = id.getInterval();
			FiguresCacheRealmType type = FiguresCacheRealmType.FREE;
			if ( interval == TimeInterval.DAILY )
				type = FiguresCacheRealmType.DAILY;
			else if ( interval == TimeInterval.WEEKLY )
				type = FiguresCacheRealmType.WEEKLY;
			else if ( interval == TimeInterval.MONTHLY )
				type = FiguresCacheRealmType.MONTHLY;
			else if ( interval == TimeInterval.QUARTERLY )
				type = FiguresCacheRealmType.QUARTERLY;
			else if ( interval == TimeInterval.HALFYEARLY )
				type = FiguresCacheRealmType.HALF_YEARLY;
			else if ( interval == TimeInterval.YEARLY )
				type = FiguresCacheRealmType.YEARLY;

			if ( range == FigureRange.ACCUMULATED )
				return getAccumulatedType( type );
			else
				return type;
		}
	}


	/**
	 * FREE and TOTAL have no accumulated variant and come back unchanged, so an accumulated result
	 * without a known interval is stored as FREE.
	 */
	private FiguresCacheRealmType getAccumulatedType( FiguresCacheRealmType type ) {

		if ( type == FiguresCacheRealmType.DAILY )
			type = FiguresCacheRealmType.DAILY_ACC;
		else if ( type == FiguresCacheRealmType.WEEKLY )
			type = FiguresCacheRealmType.WEEKLY_ACC;
		else if ( type == FiguresCacheRealmType.MONTHLY )
			type = FiguresCacheRealmType.MONTHLY_ACC;
		else if ( type == FiguresCacheRealmType.QUARTERLY )
			type = FiguresCacheRealmType.QUARTERLY_ACC;
		else if ( type == FiguresCacheRealmType.HALF_YEARLY )
			type = FiguresCacheRealmType.HALF_YEARLY_ACC;
		else if ( type == FiguresCacheRealmType.YEARLY )
			type = FiguresCacheRealmType.YEARLY_ACC;

		return type;
	}


	/**
	 * Recreate database. All data stored so far gets destroyed.
	 */
	public void recreateDatabase() throws DatastoreException {

		// Delegates to the realm, which owns the figures datastore.
		entityRealm.recreateDatabase();
	}
}
