/*
 * Holds synchronisation settings as public mutable fields, with no behaviour of its own. syncKeys,
 * defaultValues, notOnUpdate, notOnCreate and conflictResolution start with values; the other
 * references start null, and the booleans start false.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.constants.SyncAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncConfig {

    public SyncTargetType targetType;
    public SyncAction onNotFound;
    public SyncAction onFound;
    public SyncAction onFoundMany;
    /**
     * An empty SyncKeys means an item's own key fields are used.
     */
    public SyncKeys syncKeys = new SyncKeys();
    public Datastore targetDatastore;
    public Map<String,Value> defaultValues = new HashMap<>();
    public Condition deleteCondition;
    public String deleteArchive;
    public Set<String> notOnUpdate = new HashSet<>();
    public Set<String> notOnCreate = new HashSet<>();
    public Actor afterDelete;
    public Actor afterUpdate;
    public Actor afterInsert;
    public Actor afterError;
    public Actor onNoChanges;
    public String[]  importFieldOrder;
    public SyncMarker onNotFoundMarker;
    public SyncMarker onFoundMarker;
    public SyncMarker onFoundManyMarker;
    /**
     * True: fetch UID after inserting the record
     */
    public boolean uidFetchAfterSave = false;

    public String uidFieldSource;

    public String uidFieldTarget;

    public boolean conflictChecking;

    /**
     * Used unless it is set to another value.
     */
    public Conflict.Resolution conflictResolution = Conflict.Resolution.MARK_SOURCE;
    public SyncMarker conflictMarker;
    public String field_oneTimeResolutionAction;
    public String field_lastSync;
    public String field_lastModifiedLocal;
    public String field_lastModifiedRemote;
    public String externalField_lastModifiedRemote;

    public boolean isExport;
}
