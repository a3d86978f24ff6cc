package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Class of the Autonumber object
 */
public class AutoNumber {
    
    /**
     * Definition document 
     */
    private Document definitionDocument;
    
    /**
     * Our application
     */
    protected Application application;
    
    /**
     * Number format to be added together with the parent number format
     */
    protected NumberFormat numberFormat;
    
    /**
     * Complete (parent+current) number format of the child
     */
    protected NumberFormat childNumberFormat;
    
    /**
     * Used to compare with the number of the currently saved document
     * for setting "CurrentNumber"
     */
    protected String currentNumberSave;
    
    
    /**
     * Check if Definition Document has all fields needed. Add if necessary
     * @param doc Autonumber definition document
     */
    public static void checkFields(Document doc) {
        // Fields added here are saved only when something was actually added, so a document that
        // is already complete is never saved.
        boolean changes=false;
        // defining new fields:
        if (!doc.hasValue("AutoCheckExistence")) {changes=true;doc.addValue("AutoCheckExistence",  new Value(true),false);}
        
        if (changes) {
            Datastore store=doc.getDatastore();
            // Without a datastore, "was" stays true; it is used only when a store exists.
            boolean was=true;
            if (store!=null) {
                was=store.actionsActivated();
                // Actions are switched off for this save and switched back to their earlier state
                // afterwards, even when the save fails, since the exception is caught and logged.
                store.activateActions(false);
            }
            try {doc.save(true);} catch (Exception e) {doc.getApplication().log(e);};
            if (store!=null) store.activateActions(was);
        }
    }
    
    /**
     * Constructor for subclasses
     */
    protected AutoNumber() { }
    
    /**
     * AutoNumber object constructor
     * @param definitionDocumentParam Definition document
     * @throws FormatException If the definition document is not in the correct format
     */
    public AutoNumber(Document definitionDocumentParam) throws FormatException {
        // checkFields may save the definition document before any format is parsed.
        definitionDocument=definitionDocumentParam;
        checkFields(definitionDocument);
        application=definitionDocument.getApplication();
        
        // NumberFormat is optional; if it is empty, numberFormat stays null and saveID and
        // generateID may return without doing anything.
        if ((definitionDocument.stringValue("NumberFormat")!=null)&&(!definitionDocument.stringValue("NumberFormat").equals("")))
            numberFormat=Parser.parseNumberFormat(definitionDocument.stringValue("NumberFormat"),application);
        // ChildNumberFormat and ParentField must be set together; setting only one of them is
        // rejected with a FormatException.
        if ((definitionDocument.stringValue("ChildNumberFormat")!=null)&&(!definitionDocument.stringValue("ChildNumberFormat").equals(""))) {
            if ((definitionDocument.stringValue("ParentField")==null)||(definitionDocument.stringValue("ParentField").equals("")))
                throw new FormatException("ChildNumberFormat requires ParentField set");
            childNumberFormat=Parser.parseNumberFormat(definitionDocument.stringValue("ChildNumberFormat"),application);
        } else
        if ((definitionDocument.stringValue("ParentField")!=null)&&(!definitionDocument.stringValue("ParentField").equals("")))
            throw new FormatException("ParentField requires ChildNumberFormat set");
        
        // UseCurrentNumber needs a NumberFormat that can be saved, because saveID writes the
        // generated number back to CurrentNumber.
        if (definitionDocument.booleanValue("UseCurrentNumber")&&((numberFormat==null)||(!numberFormat.allowsSaving())))
            throw new FormatException("UseCurrentNumber requires saveable NumberFormat");
    }

    
    /**
     * This method must be called as part of the parent document's save
     * process. If the number format allows it, the current number 
     * in the definition document is checked if it has to be increased
     * 
     * @param doc              Parent document
     * @param field            Parent document field that is to be re-set
     * @throws DatastoreException 
     * @throws ApplicationException 
     */
    public void saveID(Document doc, String field) throws DatastoreException, ApplicationException {
        //first check if parent document is given
        String parent=definitionDocument.stringValue("ParentField");
        // Runs only when there is no parent field or the parent value is null; child numbers never
        // update CurrentNumber.
        if (!((parent!=null)&&(!doc.getValue(parent).isNull()))) {
            if (numberFormat==null) return;
            if (numberFormat.allowsSaving()&&definitionDocument.booleanValue("UseCurrentNumber")) {
                // Only the id that this object generated last (currentNumberSave) is taken as the
                // new CurrentNumber; any other value in the field leaves it unchanged.
                if (doc.stringValue(field)==null) return;
                // standard case: ID has just been saved. Increase Current number in autonumber document
                else
                    if (!doc.stringValue(field).equals(currentNumberSave)) return;
                else
                    if ((numberFormat.isValid(doc.stringValue(field),doc))&&((definitionDocument.stringValue("CurrentNumber")==null)||(numberFormat.isHigherThan(doc.stringValue(field), definitionDocument.stringValue("CurrentNumber"),doc)))) {
                        // CurrentNumber only moves up: the new value must be valid and either
                        // higher than the stored one or the first one stored.
                        definitionDocument.setValue("CurrentNumber", doc.getValue(field));
                        definitionDocument.save(true);
                    }
            }
        }
    }

    
    /**
     * The heart of the AutoNumber class. Generates a new ID. 
     * 
     * @param doc				The document for which a new ID is to be generated
     * @param field				The document field in which the ID is to be set
     * @param generateNext		If this is true, the current value of the field is the number to start with
     * @param overrideParent	If this is not null, it is used as the number to start with
     * @param increaseAuto		Passed on to the number format when generating the number
     * 
     * @throws NumberExceededException 
     * @throws DatastoreException 
     */
    public void generateID(Document doc, String field, boolean generateNext, String overrideParent, boolean increaseAuto) throws NumberExceededException, DatastoreException {
        // A NullPointerException anywhere in this block is caught below, clears the field and is
        // passed to the application instead of being thrown.
        try {

            String id=null;
            String number=null;
            
            // Number of this document is number to start with
            if (generateNext)
                number=doc.stringValue(field);
            // Unless the user has overriden it
            if (overrideParent!=null)
                number=overrideParent;
            String highestNumber=null;
            // Current number read from autonumber document is also set, if UseCurrentNumber is set
            if (definitionDocument.booleanValue("UseCurrentNumber")) {
                // Reloaded first so the number is taken from the latest saved CurrentNumber and
                // not from an old copy in memory.
                definitionDocument.reload();
                highestNumber=definitionDocument.stringValue("CurrentNumber");
            }
            
            String parent=definitionDocument.stringValue("ParentField");
            if ((parent!=null)&&(!doc.getValue(parent).isNull())) {    
                if (childNumberFormat!=null) {
                    // child format, calculate new parent number
                    
                    // No parent-prefix for increase
                    if (increaseAuto)
                        id=childNumberFormat.getNewNumber(doc, field,parent,number,null,definitionDocument.booleanValue("AutoCheckExistence"),increaseAuto);
                    else {
                        // If numberFormat or number is null here, the resulting
                        // NullPointerException ends up in the catch below.
                        id=numberFormat.getNewNumber(doc, field,null,number,highestNumber,definitionDocument.booleanValue("AutoCheckExistence"),increaseAuto);
                        // Append the part of the start number from its first dot on
                        int index=number.indexOf(".");
                        if (index>-1) {
                            String childNumber=number.substring(index);
                            id=id+childNumber;
                        }
                    }
                } else {
                    //fixed parent-child format, take child number directly
                    if (numberFormat==null) return;
                    id=numberFormat.getNewNumber(doc,field,null,number,highestNumber,definitionDocument.booleanValue("AutoCheckExistence"),increaseAuto);                        
                }
            } else {
                if (parent==null) {
                    // no hierarchy, take straight number
                    if (numberFormat==null) return;
                    id=numberFormat.getNewNumber(doc,field,null,number,highestNumber,definitionDocument.booleanValue("AutoCheckExistence"),increaseAuto);                        
                } else {
                    // hierarchy, but no parent. take parent
                    if (numberFormat==null) return;
                    id=numberFormat.getNewNumber(doc,field,parent,number,highestNumber,definitionDocument.booleanValue("AutoCheckExistence"),increaseAuto);                                                
                }
            }
                // Remembered so that saveID can tell its own id apart from one the user typed in.
                currentNumberSave=id;
            doc.setValue(field, new Value(id));
        } catch (NullPointerException ex) {
            // Handles null string values by clearing the field
            doc.setValue(field,new Value(""));
            application.handleException(ex);
        } catch (NumberExceededException ex) {
            // The field receives a visible error caption before the exception is thrown again to
            // the caller.
            doc.setValue(field,new Value(application.getCaption("Error", "NumberExceededException: number exceeded or exists already")));
            throw ex;
        }
    }
    
    /**
     * @return The name (nickname) of the autonumber file
     */
    public String getName() {
        return definitionDocument.stringValue("Name");
    }
    
}
