/*
 * Asks the user to confirm deleting, archiving or flagging a selection of documents and then
 * carries it out. The constructor fills the dialog's own document with the selection, an archive
 * choice and empty read-only lists; update then installs the layout and runs the first check. Each
 * check (checkBrokenLinks calling findDependent) recomputes dependents, refused documents and
 * broken-link lists. The check runs again on RELOAD and before OK. deniedDocuments, filled by the
 * check, decides which documents delete and setFlag skip.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DeleteSelectionDialog extends View implements ExtendedActionListener {

  /**
   * Told OK or CANCEL once the dialog finishes; may be null.
   */
  private ExtendedActionListener parent;

  /**
   * Links processed by the last delete or setFlag; null until OK has been handled.
   */
  private ValueList deleted;

  private ArchiveManagerContainer archives;

  /**
   * Selected document links to skip because they, or one of their dependents, were refused access;
   * rebuilt on every findDependent run.
   */
  private Set<Value> deniedDocuments = new HashSet<Value>();


  /**
   * DocumentLinks to all selected documents are collected in 'Documents'.
   * 'Archive' starts with the default archive of the documents' datastore.
   * If archive = "" then delete without archiving.
   * If archive = <flag> then set the flag in document and all dependents
   * Else archive to the archive with given name.
   */
  public DeleteSelectionDialog(Application a, ExtendedActionListener parent,
      ValueList documents, ArchiveManagerContainer archives) {
    super(a);
    this.parent = parent;
    this.archives = archives;

    setRef(new Gui5Ref("DeleteSelectionDialog"));

    setActionListener((ExtendedActionListener) this);

    // The datastore of the first link picks the default archive; an empty selection falls back to
    // "Default".
    String datastore = "Default";
    if (documents.size() > 0)
      datastore = documents.get(0).documentLinkValue().getDatastore();

    Document doc = getDocument();
    try {
      ArchiveManager at = archives.getDefault(datastore);

      String archiveName = "";
      // Without a default archive for that datastore the Archive field starts empty.
      if (at != null) archiveName = at.getName();

      doc.addValue("Archive", new Value(archiveName), false);

      // Points the Archive field at the collection named by archives.getNamesPlusShredder().
      doc.setProperty("Archive", "Collection",
          new Value(archives.getNamesPlusShredder().getCollectionName()));

      doc.addValue("Documents", new Value(documents), false);
      // The five list fields are read-only; findDependent fills them, not the user.
      doc.setProperty("Documents", FieldProperty.ForceReadOnlyList, true);

      doc.addValue("Dependent", Value.create(new ValueList(a)), false);
      doc.setProperty("Dependent", FieldProperty.ForceReadOnlyList, true);

      doc.addValue("Denied", new Value(new ValueList(a)), false);
      doc.setProperty("Denied", FieldProperty.ForceReadOnlyList, true);

      doc.addValue("BrokenLinkWarning", new Value(new ValueList(a)), false);
      doc.setProperty("BrokenLinkWarning", FieldProperty.ForceReadOnlyList, true);

      doc.addValue("BrokenLinkError", new Value(new ValueList(a)), false);
      doc.setProperty("BrokenLinkError", FieldProperty.ForceReadOnlyList, true);

      // Applied to all five list fields at once: disabled, showing types, tag, tree and caption,
      // with editing, search and clipboard actions hidden.
      setFieldProperties("Enabled", false);

      setFieldProperties("ShowDocumentTypes", true);
      setFieldProperties("ShowListTag", true);
      setFieldProperties("ShowTree", true);

      setFieldProperties("ShowQuicksearch", false);
      setFieldProperties("ShowFind", false);
      setFieldProperties("ShowNew", false);
      setFieldProperties("ShowRemove", false);
      setFieldProperties("ShowCut", false);
      setFieldProperties("ShowCopy", false);
      setFieldProperties("ShowPaste", false);
      setFieldProperties("ShowInvert", false);

      setFieldProperties("ShowCaption", true);
    } catch (DuplicateValueException ex) {
    }

    // Must follow the field setup, because the first check reads these fields.
    update();
  }


  /**
   * Applies one property to each of the five list fields, so they look and behave alike.
   */
  private void setFieldProperties(String name, Value value) {
    Document doc = getDocument();
    doc.setProperty("Documents", name, value);
    doc.setProperty("Dependent", name, value);
    doc.setProperty("Denied", name, value);

    doc.setProperty("BrokenLinkWarning", name, value);
    doc.setProperty("BrokenLinkError", name, value);
  }


  private void setFieldProperties(String name, boolean value) {
    setFieldProperties(name, new Value(value));
  }


  private void update() {
    try {
      // The layout is read from DeleteSelectionDialog.rav; an IOException is only logged and the
      // link check still runs.
      RapidView rv = new RapidView(application, this, "DeleteSelectionDialog.rav");
      rv.install(this);

      redisplay();
    } catch (IOException ex) {
      application.log(ex);
    }

    checkBrokenLinks(getArchiving());
  }


  /**
   * Reruns findDependent, then reports both broken-link lists in one log that is shown only when
   * non-empty. Warnings leave deleting allowed; any entry in BrokenLinkError makes it return
   * false. Example: 2 warnings and 0 errors show "2 documents will have broken links after
   * deleting" and return true.
   */
  private boolean checkBrokenLinks(boolean archiving) {
    findDependent(archiving);

    boolean deletingAllowed = true;


    MemoryLog log = new MemoryLog(application);
    Document doc = getDocument();

    // display warnings, if documents have broken links after deleting
    ValueList broken =
        doc.collectionValue("BrokenLinkWarning");
    if (broken != null && broken.size() > 0) {
      log.log(Log.WARNING,
          new LocalizedString("System",
              "$0 documents will have broken links after deleting",
              new Integer(broken.size())));
    }

    // display errors, if documents have broken links after deleting
    // --> ABORT DELETING
    broken =
        doc.collectionValue("BrokenLinkError");
    if (broken != null && broken.size() > 0) {
      log.log(Log.ERROR,
          new LocalizedString("System",
              "$0 documents will have broken links after deleting. Deleting is denied.",
              new Integer(broken.size())));
      deletingAllowed = false;
    }

    if (log.size() > 0)
      showLog(log);

    return deletingAllowed;
  }


  /**
   * Collects first level of dependent documents and stores them in the collection
   * "Dependent".
   */
  private void findDependent(boolean archiving) {
    Document doc = getDocument();
    ValueList docs = doc.collectionValue("Documents");
    ValueList deps = doc.collectionValue("Dependent");
    ValueList denied = doc.collectionValue("Denied");
    AccessManager am = application.getAccessManager();

    // Clearing first makes each run reflect only the current selection and archive choice.
    deps.clear();
    denied.clear();
    deniedDocuments.clear();

    AccessContext acDoc = AccessContext.STANDARD;
    AccessContext ac = AccessContext.DEPENDENT_DELETE;
    // Archiving checks the selection with ARCHIVE and dependents with DEPENDENT_ARCHIVE; otherwise
    // STANDARD and DEPENDENT_DELETE apply.
    if (archiving) {
      acDoc = AccessContext.ARCHIVE;
      ac = AccessContext.DEPENDENT_ARCHIVE;
    }

    for (int i = 0; i < docs.size(); i++) {
      Value link = docs.get(i);
      try {
        Document d = application.getDocument(link.documentLinkValue());

        int flags = am.getAccess(d, acDoc, null);
        // Anything below Access.FULL refuses the selected document itself, and its dependents are
        // then not examined.
        if (flags < Access.FULL) {

          denied.add(link, ValueList.DISCARD_DUPLICATE);
          deniedDocuments.add(link);

        } else {
          ValueList[] dpLists = d.getForwardDeleteDocuments();
          // Only the first list returned by getForwardDeleteDocuments is used; a null list means
          // no dependents.
          ValueList dp = dpLists[0];
          for (int j = 0; dp != null && j < dp.size(); j++) {
            try {
              Document depDoc = application.getDocument(
                  dp.get(j).documentLinkValue());
              flags = am.getAccess(depDoc, ac, null);
              if (flags < Access.FULL) {

                // A refused dependent is listed in Denied, but the selected link is what goes into
                // deniedDocuments, so the whole selected document is skipped on OK.
                denied.add(dp.get(j));
                deniedDocuments.add(link);
              } else {
                deps.add(dp.get(j));
              }
            } catch (Exception ex) {
              // A dependent that fails to load or check is listed with its document reference
              // cleared; only an AccessException blocks the selected document, while other
              // failures just show up in Denied.
              DocumentLink dl = dp.get(j).documentLinkValue();
              dl.setDocument(null);
              denied.add(new Value(dl));
              if (ex instanceof AccessException)
                deniedDocuments.add(link);
            }
          }
        }
      } catch (Exception ex) {
        // Same handling for a selected document that fails to load or check.
        DocumentLink dl = link.documentLinkValue();
        dl.setDocument(null);
        denied.add(new Value(dl));
        if (ex instanceof AccessException)
          deniedDocuments.add(link);
      }
    }


    // now check if any of the documents has an incoming link
    // from a document which is not going to be deleted!

    // clear previous warnings
    ValueList broken =
        doc.collectionValue("BrokenLinkWarning");
    ValueList brokenError =
        doc.collectionValue("BrokenLinkError");
    broken.clear();
    brokenError.clear();

    // Selection and dependents are wrapped in unnamed CollectionDocuments, and the warnings and
    // errors of both are merged into the freshly cleared lists.
    CollectionDocument cdDocs = new CollectionDocument(application, "", docs);
    CollectionDocument cdDeps = new CollectionDocument(application, "", deps);

    // create warnings and errors for possibly broken links
    broken.add(cdDocs.getAllRIwarn().getCollection(), false);
    broken.add(cdDeps.getAllRIwarn().getCollection(), false);
    brokenError.add(cdDocs.getAllRIerror().getCollection(), false);
    brokenError.add(cdDeps.getAllRIerror().getCollection(), false);
  }


  @Override
  public void actionPerformed(ActionEvent e) throws Exception {
    // RELOAD only reruns the check with the current Archive choice and changes nothing.
    if (e.getActionCommand().equals("RELOAD")) {
      checkBrokenLinks(getArchiving());
    } else if (e.getActionCommand().equals("OK") && checkBrokenLinks(getArchiving())) {
      // Reached only when the check passes; with broken-link errors OK does nothing and the dialog
      // stays open with the error log shown.
      String archiveName = getDocument().stringValue("Archive");
      FlagType flag = null;
      try {
        // The Archive value is first tried as a flag action caption; a failed lookup leaves flag
        // null, so the value is used as an archive name.
        flag = FlagType.findByActionCaption(archiveName);
      } catch (Exception ex) {
      } // archive name is not a flag
      if (flag != null) {
        setFlag(flag);
      } else {
        delete(archiveName);
      }
      // delete and setFlag close the dialog themselves, so the parent hears OK afterwards.
      if (parent != null)
        parent.actionPerformed(new ActionEvent(this, 1001, "OK"));
    } else
    if (e.getActionCommand().equals("CANCEL")) {
      // Cancel closes the dialog before telling the parent, and nothing is changed.
      application.close(this);
      if (parent != null)
        parent.actionPerformed(new ActionEvent(this, 1001, "CANCEL"));
    }
  }


  /**
   * Deletes each selected document not in deniedDocuments, passing archiveName to Document.delete;
   * dependents are not looped over here. Failures are logged per document, and processing goes on
   * with the next one.
   */
  private void delete(String archiveName) {
    int numDeleted = 0;
    Document doc = getDocument();
    deleted = new ValueList(application);

    ValueList docs = doc.collectionValue("Documents");
    ValueList denied = doc.collectionValue("Denied");

    MemoryLog log = new MemoryLog(application);

    // Setting the system property bsm.delete.ignoreAccessDenied to a true value makes refusals
    // found by the check be ignored; it defaults to "0".
    boolean ignoreDenied = Value.toBoolean(
        System.getProperty("bsm.delete.ignoreAccessDenied", "0"));

    for (int i = 0; i < docs.size(); i++) {
      Value link = docs.get(i);
      if (ignoreDenied || !deniedDocuments.contains(link)) {
        Document d = null;
        try {
          d = application.getDocument(link.documentLinkValue());
          d.delete(archiveName);
          numDeleted++;
          deleted.add(link);
        } catch (ApplicationException ex) {
          LocalizeableChain message = new LocalizedString(
              "Error",
              "Error deleting document '$0'",
              d);
          // A ConstraintViolationException root cause adds a hint that the document may still be
          // referenced.
          if (ex.getRootCause() instanceof ConstraintViolationException) {
            message = message.append(Loc.system("Document might still be referenced elsewhere."));
            log.log(new LogMessage(LogLevel.ERROR, message, ex));
          } else {
            log.log(new LogMessage(LogLevel.ERROR, message, ex));
          }
          // Application and access failures add the link to Denied without duplicates;
          // missing-data and datastore failures are only logged.
          denied.add(new Value(link), ValueList.DISCARD_DUPLICATE);
        } catch (AccessException ex) {
          log.log(new LogMessage(LogLevel.ERROR, ex));
          denied.add(new Value(link), ValueList.DISCARD_DUPLICATE);
        } catch (DataNotFoundException ex) {
          log.log(new LogMessage(LogLevel.ERROR, ex));
        } catch (DatastoreException ex) {
          log.log(new LogMessage(LogLevel.ERROR, ex));
        }
      }
    }

    application.close(this);

    // The summary appears only when some selected document was not deleted. Example: 5 selected, 3
    // deleted and 2 entries in Denied give "2 dependent documents could not be deleted<br>3
    // Documents were successfully deleted".
    if (numDeleted != docs.size()) {

      String info = "";

      if (log.size() > 0) {
        // Under gui5 the log text is appended to the message; otherwise the log opens in a display
        // of its own.
        if (application.gui5())
          info = "\n" + log.getInfo(application);
        else
          application.getCurrentView().showLog(log, false);
      }

      application.getCurrentView().showMessage(denied.size() +
          " " + application.getCaption("System",
          "dependent documents could not be deleted") + "<br>" +
          numDeleted +
          " " + application.getCaption("System", "Documents") + " " +
          application.getCaption("System", "were successfully deleted") + info);
    }
  }


  /**
   * Sets the flag on the selected documents and their dependents together, skipping links in
   * deniedDocuments unless overridden, and always shows the resulting log.
   */
  private void setFlag(FlagType flag) {
    Document doc = getDocument();
    deleted = new ValueList(application);

    // Documents and Dependent are combined into one new list, so dependents get the flag as well.
    ValueList docs = new ValueList(doc.collectionValue("Documents"));
    docs.addAll(doc.collectionValue("Dependent"));
    ValueList denied = doc.collectionValue("Denied");

    MemoryLog log = new MemoryLog(application);

    boolean ignoreDenied = Value.toBoolean(
        System.getProperty("bsm.delete.ignoreAccessDenied", "0"));

    for (int i = 0; i < docs.size(); i++) {
      Value link = docs.get(i);
      if (ignoreDenied || !deniedDocuments.contains(link)) {
        Document d = null;
        try {
          d = application.getDocument(link.documentLinkValue());
          boolean ok = Flags.setFlag(d, flag);
          Refs.updateCaption(d); // caption may have to be updated after setting the flag
          // A link counts as processed even when no flag field was found; that case is logged as a
          // warning instead.
          deleted.add(link);
          if (ok)
            log.log(LogLevel.INFO, Loc.system("Flag $0 was set in $1",
                flag.getChar(), d.getDisplayName(true)));
          else
            log.log(LogLevel.WARNING, Loc.system("No flag field found in $0",
                d.getDisplayName(true)));
        } catch (ApplicationException ex) {
          LocalizeableChain message = new LocalizedString(
              "Error",
              "Error deleting document '$0'",
              d);
          log.log(new LogMessage(LogLevel.ERROR, message, ex));
          denied.add(new Value(link), ValueList.DISCARD_DUPLICATE);
        } catch (AccessException ex) {
          log.log(new LogMessage(LogLevel.ERROR, ex));
          denied.add(new Value(link), ValueList.DISCARD_DUPLICATE);
        } catch (DataNotFoundException ex) {
          log.log(new LogMessage(LogLevel.ERROR, ex));
        } catch (DatastoreException ex) {
          log.log(new LogMessage(LogLevel.ERROR, ex));
        }
      }
    }

    application.close(this);

    // Unlike delete, the log is shown every time, including an info line for each flag set.
    application.getCurrentView().showLog(log, false);
  }


  /**
   * Decides which access contexts findDependent uses. A named archive answers with its configured
   * delete override, and the NOFLAG action caption counts as archiving. A missing value, other
   * flags and unknown names do not.
   */
  private boolean getArchiving() {
    String archiveName = getDocument().stringValue("Archive");
    if (archiveName == null) return false;
    ArchiveManager at = archives.get(archiveName);
    if (at != null)
      return at.getConfig().getDeleteOverride();
    else if (archiveName.equals(FlagType.NOFLAG.getActionCaption()))
      return true;
    else
      return false;
  }


  public ValueList getDeleted() {
    return deleted;
  }


  /**
   * Reads Denied from the dialog document at call time, so it holds entries from both the check
   * and the last delete or setFlag.
   */
  public ValueList getDenied() {
    return getDocument().collectionValue("Denied");
  }

}
