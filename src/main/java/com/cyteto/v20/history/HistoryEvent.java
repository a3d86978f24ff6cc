package com.cyteto.v20.history;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The history entries written for one document in one transaction: same Timestamp, Millis and
 * Type, one entry per changed field.
 */
public class HistoryEvent {

  private List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

  /**
   * The entries must not be empty; the event's timestamp, type and user are those of the first.
   */
  public HistoryEvent(CollectionDocument entryDocuments, EncodingManager encodingManager) {
    for (Document entryDocument : entryDocuments) {
      entries.add(new HistoryEntry(entryDocument, encodingManager));
    }
  }

  public byte getType() {
    return entries.get(0).getType();
  }

  public DateTime getTimestamp() {
    return entries.get(0).getTimestamp();
  }

  public int getMillis() {
    return entries.get(0).getMillis();
  }

  public Integer getUser() {
    return entries.get(0).getUser();
  }

  public int size() {
    return entries.size();
  }

  public HistoryEntry get(int index) {
    return entries.get(index);
  }

  public void apply(Document document) {
    for (HistoryEntry entry : entries) {
      entry.apply(document);
    }
  }
}
