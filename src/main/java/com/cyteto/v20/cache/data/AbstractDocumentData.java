package com.cyteto.v20.cache.data;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Set;

public abstract class AbstractDocumentData implements DocumentData {

  protected boolean exists;
  protected IndividualAccessRights accessRights;
  protected Long primaryKey;

  public AbstractDocumentData(boolean exists) {
    this.exists = exists;
  }

  @Override
  public boolean exists() {
    return exists;
  }

  @Override
  public void setExists(boolean exists) {
    this.exists = exists;
  }

  @Override
  public void fromDocument(Document document, Set<String> changedFields) {
    IndividualAccessRights documentAccess = document.getAccessRights();
    // A new IndividualAccessRights is built from the document's rights instead of keeping the
    // document's own instance; null stays null.
    accessRights = documentAccess == null ? null : new IndividualAccessRights(documentAccess);
    primaryKey = document.getPrimaryKey();
    storeValuesInCache(document, changedFields);
  }

  protected abstract void storeValuesInCache(Document document, Set<String> changedFields);

  @Override
  public void toDocument(Document document) {

    boolean oldNotify = document.isNotifyOn();
    // The finally block restores the earlier notify setting even when copying fails partway.
    document.setNotifyOn(false);
    try {

      document.setAccessRights(accessRights == null ? accessRights : new IndividualAccessRights(accessRights));
      document.setPrimaryKey(primaryKey);
      copyValuesToDocument(document);
    }
    finally {
      document.setNotifyOn(oldNotify);
    }
  }

  protected abstract void copyValuesToDocument(Document document);

  protected static Value createCopy(Value value) {
    Value newValue = new Value(value);
    newValue.unlink();
    return newValue;
  }

}
