/*
 * Builds the application's user-facing message texts. Most methods pass a fixed English template
 * and their arguments to Loc.phrase and return the result unchanged. Arguments fill the $0, $1 and
 * $2 markers by position, so the first argument after the template lands in $0. The or, and and
 * chain methods are the exception: they join several localizable parts into one LocalizeableChain
 * made of SimpleLocalizeableChain nodes, with a separate separator in front of the last part.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.util.NumberUtils;

import java.util.Collection;
import java.util.Iterator;

public class Phrase {

    /**
     * Shared instance under the class's own name; every member shown here is static, so it holds
     * no state and calls do not need it.
     */
    public static final Phrase Phrase = new Phrase();



    /**
     * Yields a question rather than a statement, with the passed object inserted in front of the
     * spaced question mark, as overwrite does.
     */
    public static LocalizedString reallyDelete (Object of) {

        return Loc.phrase ( "Really delete $0 ?", of );

    }



    public static LocalizedString recalculate (Object of) {

        return Loc.phrase ( "Recalculate $0", of );

    }



    /**
     * The object follows a colon, so it is shown as the thing to confirm; pleaseSelect and
     * pleasePerform use the same colon pattern.
     */
    public static LocalizedString pleaseConfirm (Object of) {

        return Loc.phrase ( "Please confirm: $0", of );

    }



    /**
     * The template has no closing punctuation, so callers that want a full stop or other ending
     * must add it around the result.
     */
    public static LocalizedString pleaseEnter (Object what) {

        return Loc.phrase ( "Please enter $0", what );

    }



    /**
     * The template starts in lowercase and has no subject, so the result is a fragment meant to
     * follow another text, such as a field name.
     */
    public static LocalizedString mustBe (Object what) {

        return Loc.phrase ( "must be $0", what );

    }
    
    
    
    /**
     * Like the other int overloads, num is passed to Loc.phrase ahead of the template.
     */
    public static LocalizedString mustBe (int num, Object what) {

        return Loc.phrase ( num, "must be $0", what );

    }



    public static LocalizedString mustNotBeEmpty (Object what) {

        return Loc.phrase ( "$0 must not be empty", what );

    }
    
    
    
    public static LocalizedString mustNotBeEmpty (int num, Object what) {

        return Loc.phrase ( num, "$0 must not be empty", what );

    }
    
    
    
    /**
     * This is the opposite of mustNotBeEmpty, and the two templates differ only by the word not,
     * so picking the wrong method inverts the message.
     */
    public static LocalizedString mustBeEmpty (Object what) {

        return Loc.phrase ( "$0 must be empty", what );

    }
    
    
    
    public static LocalizedString mustBeEmpty (int num, Object what) {

        return Loc.phrase ( num, "$0 must be empty", what );

    }



    /**
     * Adds an overwrite question to the alreadyExists statement, so the result reads as a yes/no
     * prompt rather than a report.
     */
    public static LocalizedString existsOverwrite (Object what) {

        return Loc.phrase ( "$0 already exists. Overwrite?", what );

    }



    public static LocalizedString existsOverwrite (int num, Object what) {

        return Loc.phrase ( num, "$0 already exists. Overwrite?", what );

    }



    public static LocalizedString pleaseSelect (Object what) {

        return Loc.phrase ( "Please select: $0", what );

    }



    public static LocalizedString pleasePerform (Object of) {

        return Loc.phrase ( "Please perform: $0", of );

    }



    /**
     * delete, load, manage, transfer, change, create, show and select all use lowercase verb
     * templates, so their results start in lowercase.
     */
    public static LocalizedString delete (Object what) {

        return Loc.phrase ( "delete $0", what );

    }



    public static LocalizedString load (Object what) {

        return Loc.phrase ( "load $0", what );

    }

    

    public static LocalizedString manage (Object what) {

        return Loc.phrase ( "manage $0", what );

    }

    

    public static LocalizedString transfer (Object what) {

        return Loc.phrase ( "transfer $0", what );

    }

    

    /**
     * Differs from delete only by the word now, which follows the argument.
     */
    public static LocalizedString deleteNow (Object what) {

        return Loc.phrase ( "delete $0 now", what );

    }



    public static LocalizedString change (Object what) {

        return Loc.phrase ( "change $0", what );

    }


    public static LocalizedString create (Object what) {

        return Loc.phrase ( "create $0", what );

    }


    /**
     * The past-tense reports (wasDeleted, wasLoaded, wasSaved and the others) put the argument
     * first, as the subject of the sentence.
     */
    public static LocalizedString wasDeleted (Object what) {

        return Loc.phrase ( "$0 was deleted", what );

    }



    /**
     * Built once when the class is initialised, so every caller shares this one object; it takes
     * no argument and is not rebuilt per use.
     */
    public static final LocalizedString noEntriesFound = Loc.phrase ( "No entries found" );
    
    

    public static LocalizedString wasDeleted (int num, Object what) {

        return Loc.phrase ( num, "$0 was deleted", what );

    }



    public static LocalizedString wasLoaded (Object what) {

        return Loc.phrase ( "$0 was loaded", what );

    }



    public static LocalizedString wasLoaded (int num, Object what) {

        return Loc.phrase ( num, "$0 was loaded", what );

    }



    /**
     * Unlike wasDeleted and wasLoaded, this report has no int overload.
     */
    public static LocalizedString wasSaved (Object what) {

        return Loc.phrase ( "$0 was saved", what );

    }



    public static LocalizedString show (Object what) {

        return Loc.phrase ( "show $0", what );

    }



    /**
     * Question form without the already-exists statement; existsOverwrite combines both.
     */
    public static LocalizedString overwrite (Object what) {

        return Loc.phrase ( "Overwrite $0 ?", what );

    }


    
    /**
     * The argument follows 'while' directly, so it should read as an activity such as 'loading';
     * errorWhilePerforming instead takes the name of an action.
     */
    public static LocalizedString errorWhile (Object what) {
        
        return Loc.phrase ( "Error while $0", what );
        
    }
    
    
    
    public static LocalizedString errorWhilePerforming (Object what) {
        
        return Loc.phrase ( "Error while performing $0", what );
        
    }
    
    
    
    /**
     * object fills $0 and reason fills $1, joined by a comma; reason(...) builds a similar text
     * with a full stop instead.
     */
    public static LocalizedString cannotChangeReason (Object object, Object reason) {

        return Loc.phrase ( "Cannot change $0, reason: $1", object, reason );

    }



    public static LocalizedString cannotSave (Object object) {

        return Loc.phrase ( "Cannot save $0", object );

    }



    /**
     * The template puts a full stop right after $0, so an object text that already ends in a full
     * stop gives two in a row, as in 'Saved.. Reason: x'.
     */
    public static LocalizedString reason (Object object, Object reason) {

        return Loc.phrase ( "$0. Reason: $1", object, reason );

    }



    public static LocalizedString noAccessTo (Object what) {

        return Loc.phrase ( "No access to $0", what );

    }



    public static LocalizedString mustBeEnabled (Object what) {

        return Loc.phrase ( "$0 must be enabled", what );

    }


    /**
     * A statement without punctuation, with the argument as its subject; noEntriesFound covers the
     * case where there is no subject.
     */
    public static LocalizedString notFound (Object what) {

        return Loc.phrase ( "$0 not found", what );

    }
    
    
    
    public static LocalizedString showAll (Object what) {

        return Loc.phrase ( "Show all $0", what );

    }
    
    
    
    /**
     * count is formatted by NumberUtils.formatInt and placed in $0, with what in $1, so the result
     * reads 'Show all <formatted count> <what>'. Here the number is a template argument, not the
     * leading int the other overloads pass.
     */
    public static LocalizedString showAll (int count, Object what) {

        return Loc.phrase ( 
            "Show all $0 $1", 
            NumberUtils.formatInt ( count ),
            what );

    }



    public static LocalizedString select (Object what) {

        return Loc.phrase ( "select $0", what );

    }



    public static LocalizedString stillExists (Object what) {

        return Loc.phrase ( "$0 still exists", what );

    }



    /**
     * The argument names the item whose begin and end dates are in the wrong order.
     */
    public static LocalizedString wrongDateSpanOrder (Object what) {

        return Loc.phrase ( "Dates of begin and end of $0 in wrong order", what );

    }



    /**
     * The container goes into $0 and the contained object into $1, giving 'A may not contain B';
     * swapping the arguments reverses the meaning.
     */
    public static LocalizedString mayNotContain (Object containerObject, Object containedObject) {

        return Loc.phrase ( "$0 may not contain $1", containerObject, containedObject );

    }



    /**
     * limitObject names what the limit applies to ($0), and exceededObject names what it was
     * exceeded by ($1).
     */
    public static LocalizedString limitExceededBy (Object limitObject, Object exceededObject) {

        return Loc.phrase ( "Limit exceeded for $0 by $1", limitObject, exceededObject );

    }



    public static LocalizedString perform (Object what) {

        return Loc.phrase ( "Perform: $0", what );

    }



    /**
     * A lowercase fragment, 'all' followed by the argument, meant to be combined with other text,
     * unlike showAll.
     */
    public static LocalizedString all (Object what) {

        return Loc.phrase ( "all $0", what );

    }

    

    public static LocalizedString alreadyExists (Object what) {

        return Loc.phrase ( "$0 already exists", what );

    }
    

    
    public static LocalizedString alreadyExists (int num, Object what) {

        return Loc.phrase ( num, "$0 already exists", what );

    }
    

    
    /**
     * The template wraps $1 in single quotes, so callers pass the bare state name; a state that
     * carries its own quotes would show doubled quotes.
     */
    public static LocalizedString alreadyHasState (Object what, Object state) {

        return Loc.phrase ( "$0 already has state '$1'", what, state );

    }
    

    
    public static LocalizedString alreadyHasState (int num, Object what, Object state) {

        return Loc.phrase ( num, "$0 already has state '$1'", what, state );

    }
    

    
    /**
     * Quotes $1 the same way as alreadyHasState, without the word already.
     */
    public static LocalizedString hasState (Object what, Object state) {

        return Loc.phrase ( "$0 has state '$1'", what, state );

    }
    

    
    public static LocalizedString hasState (int num, Object what, Object state) {

        return Loc.phrase ( num, "$0 has state '$1'", what, state );

    }
    

    
    /**
     * what1 is the item that belongs ($0), and what2 is the owner ($1).
     */
    public static LocalizedString belongsTo (Object what1, Object what2) {

        return Loc.phrase ( "$0 belongs to $1", what1, what2 );

    }
    

    
    public static LocalizedString belongsTo (int num, Object what1, Object what2) {

        return Loc.phrase ( num, "$0 belongs to $1", what1, what2 );

    }



    /**
     * Joins the parts with ', ' and puts the word or, itself a phrase, before the last part,
     * wrapped in single spaces. For A, B and C, chain(...) appends B after ', ' and C after ' or
     * ', giving 'A, B or C'. One part gives just A, and no parts give null.
     */
    public static LocalizeableChain or (LocalizeableObject... of) {

        return chain ( ", ", Loc.wrap ( " ", Loc.phrase ( "or" ), " " ), of );

    }



    /**
     * Collection form of the same join; parts are taken in the collection's iteration order.
     */
    public static LocalizeableChain or (Collection<LocalizeableObject> of) {

        return chain ( ", ", Loc.wrap ( " ", Loc.phrase ( "or" ), " " ), of );

    }



    /**
     * Same join as or, with the word and in front of the last part.
     */
    public static LocalizeableChain and (LocalizeableObject... of) {

        return chain ( ", ", Loc.wrap ( " ", Loc.phrase ( "and" ), " " ), of );

    }



    public static LocalizeableChain and (Collection<LocalizeableObject> of) {

        return chain ( ", ", Loc.wrap ( " ", Loc.phrase ( "and" ), " " ), of );

    }



    /**
     * Declared as LocalizeableObject rather than LocalizedString, as forStatement is, so callers
     * see only that type.
     */
    public static LocalizeableObject of (Object object, Object subject) {

        return Loc.phrase ( "$0 of $1", object, subject );

    }



    public static LocalizeableObject forStatement (Object forStatement, Object statement) {

        return Loc.phrase ( "$0 for $1", forStatement, statement );

    }



    /**
     * Creates a LocalizeableChain.
     *
     * @param sep
     *            Separator between elements of the chain. Will be
     *            localized if it is a LocalizeableObject.
     * @param lastSep
     *            Separator between the last but one and the last
     *            element.
     * @param elements
     *            Elements to chain.
     * @return LocalizeableChain, or null if there are no elements.
     */
    public static LocalizeableChain chain (Object sep, Object lastSep, LocalizeableObject... elements) {

        // chain stays null until the first element, which seeds a SimpleLocalizeableChain with no
        // separator in front of it; an empty array therefore returns null.
        LocalizeableChain chain = null;
        
        for ( int i=0; i<elements.length; i++ ) {

            if ( chain == null ) {
                
                chain = new SimpleLocalizeableChain ( elements [ i ] );
                
            } else {
            
                Object currrentSep = null;

                // Only the final index takes lastSep. With four elements, indexes 1 and 2 get sep
                // and index 3 gets lastSep; with two elements, the single join uses lastSep.
                if ( i < elements.length-1 ) {
                    
                    currrentSep = sep;
                    
                } else {
                
                    currrentSep = lastSep;
                    
                }
                
                // append adds at the end of the chain's suffix list, so the elements keep their
                // array order.
                chain.append ( currrentSep, elements [ i ] );

            }
            
        }

        return chain;

    }
    
    

    /**
     * Creates a LocalizeableChain.
     *
     * @param sep
     *            Separator between elements of the chain. Will be
     *            localized if it is a LocalizeableObject.
     * @param lastSep
     *            Separator between the last but one and the last
     *            element.
     * @param elements
     *            Elements to chain.
     * @return LocalizeableChain, or null if there are no elements.
     */
    public static LocalizeableChain chain ( 
        Object sep,
        Object lastSep, 
        Collection<LocalizeableObject> elements ) {

        LocalizeableChain chain = null;
        
        // i counts every element including the first, so it matches the array index the varargs
        // version uses.
        int i=0;
        
        for ( Iterator<LocalizeableObject> ei = elements.iterator(); ei.hasNext(); ) {
            
            LocalizeableObject element = ei.next();

            if ( chain == null ) {
                
                chain = new SimpleLocalizeableChain ( element );
                
            } else {
            
                Object currrentSep = null;

                // This relies on size() equalling the number of elements the iterator yields;
                // otherwise lastSep lands on the wrong element.
                if ( i < elements.size()-1 ) {
                    
                    currrentSep = sep;
                    
                } else {
                
                    currrentSep = lastSep;
                    
                }
                
                chain.append ( currrentSep, element );

            }
            
            i++;
            
        }

        return chain;

    }



    /**
     * @param what
     * @return Add $0
     */
    public static LocalizedString add (Object what) {

        return Loc.phrase ( "Add $0", what );

    }



    public static LocalizedString wasRemoved (Object what) {

        return Loc.phrase ( "$0 was removed", what );

    }



    public static LocalizedString wasRemoved (int num, Object what) {

        return Loc.phrase ( num, "$0 was removed", what );

    }



    public static LocalizedString wasCopied (Object what) {

        return Loc.phrase ( "$0 was copied", what );

    }



    public static LocalizedString wasCopied (int num, Object what) {

        return Loc.phrase ( num, "$0 was copied", what );

    }



    public static LocalizedString notSupported (Object what) {

        return Loc.phrase ( "$0 is not supported", what );

    }



    public static LocalizedString notSupportedIn (Object what, Object in) {

        return Loc.phrase ( "$0 is not supported in $1", what, in );

    }



    public static LocalizedString wasSuccesful (Object what) {

        return Loc.phrase ( "Was sucessful: $0", what );

    }



    /**
     * doThis is the action the precondition is for ($0), and doThat is what must be done first
     * ($1); both parameters are typed LocalizedString, unlike the Object parameters elsewhere.
     */
    public static LocalizedString preconditionForThisIsThat (LocalizedString doThis, LocalizedString doThat) {

        return Loc.phrase ( "Precondition for: $0 is: $1", doThis, doThat );

    }



    public static LocalizedString notAllowed (Object what) {

        return Loc.phrase ( "Not allowed: $0", what );

    }




    public static LocalizedString onlyAllowed (int num, Object what) {

        return Loc.phrase ( num, "Only $0 is allowed", what );

    }



    public static LocalizedString noneAvailable (Object what) {

        return Loc.phrase ( "None available: $0", what );

    }



    public static LocalizedString notAvailable (Object what) {

        return Loc.phrase ( "Not available: $0", what );

    }
    
    
    
    /**
     * A lowercase fragment with no subject before the colon, so it reads as a continuation of
     * another text.
     */
    public static LocalizedString isAvailable (Object what) {

        return Loc.phrase ( "is available: $0", what );

    }
    
    
    
    public static LocalizedString isAvailable (int num, Object what) {

        return Loc.phrase ( num, "is available: $0", what );

    }



    public static LocalizedString discard (Object what) {

        return Loc.phrase ( "Discard $0", what );

    }

    
    
    
    public static LocalizedString wasStarted (Object what) {
        
        return Loc.phrase ( "$0 was started", what );
        
    }
    
    
    
    
    public static LocalizedString wasStopped (Object what) {
        
        return Loc.phrase ( "$0 was stopped", what );
        
    }
    
    
    
    /**
     * Takes three positional arguments: what was checked, the expected value and the found value.
     * For example, wrong(x, 5, 7) reads 'wrong: x, Expected 5, found 7'.
     */
    public static LocalizedString wrong (Object what, Object expected, Object found) {
        
        return Loc.phrase ( "wrong: $0, Expected $1, found $2", what, expected, found );
        
    }




    public static LocalizedString start (Object of) {
        
        return Loc.phrase ( "Start $0", of );
        
    }




    public static LocalizedString stop (Object of) {
        
        return Loc.phrase ( "Stop $0", of );
        
    }
    
    


    public static LocalizedString set (Object of) {
        
        return Loc.phrase ( "Set $0", of );
        
    }



    /**
     * what is the thing being set ($0), and in is where it is set ($1).
     */
    public static LocalizedString setIn (Object what, Object in) {
        
        return Loc.phrase ( "Set $0 in $1", what, in );
        
    }



    public static LocalizedString update (Object of) {
        
        return Loc.phrase ( "Update $0", of );
        
    }


    
    
    public static LocalizedString hide (Object of) {
        
        return Loc.phrase ( "hide $0", of );
        
    }




    /**
     * @param of
     * @return Related $0
     */
    public static LocalizedString related (Object of) {
        
        return Loc.phrase ( "Related $0", of );
        
    }




    public static LocalizedString hasFinished (Object of) {
        
        return Loc.phrase ( "Has finished: $0", of );
        
    }



    /**
     * <xsl:attr>Search for ... in ...</xsl:attr>
     * @param what
     * @param in
     * @return Search for $0 in $1
     */
    public static LocalizedString searchForIn (Object what, Object in) {
        
        return Loc.phrase ( "Search for $0 in $1", what, in );
        
    }



    /**
     * <xsl:attr>Search for ...</xsl:attr>
     * @param what
     * @return Search for $0
     */
    public static LocalizedString searchFor (Object what) {
        
        return Loc.phrase ( "Search for $0", what );
        
    }




    /**
     * @param of
     * @return Close $0
     */
    public static LocalizedString close (Object of) {
        
        return Loc.phrase ( "Close $0", of );
        
    }



    /**
     * <xsl:attr>Unknown: ...</xsl:attr>
     * @param of
     * @return Unknown: $0
     */
    public static LocalizedString unknown (Object of) {
        
        return Loc.phrase ( "Unknown: $0", of );
        
    }




    /**
     * @param of
     * @return About $0
     */
    public static LocalizedString about (Object of) {
        
        return Loc.phrase ( "About $0", of );
        
    }


    
    
    public static LocalizedString attention (Object what) {
        
        return Loc.phrase ( "Attention: $0", what );
        
    }




    public static LocalizedString wasCreated (Object what) {
        
        return Loc.phrase ( "$0 was created", what );
        
    }




    public static LocalizedString wasCreated (int num, Object what) {
        
        return Loc.phrase ( num, "$0 was created", what );
        
    }



    public static LocalizedString wasRenamed (Object what) {
        
        return Loc.phrase ( "$0 was renamed", what );
        
    }




    public static LocalizedString wasRenamed (int num, Object what) {
        
        return Loc.phrase ( num, "$0 was renamed", what );
        
    }



    public static LocalizedString resultOf (Object what) {
        
        return Loc.phrase ( "result of $0", what );
        
    }




    public static LocalizedString clickHere (Object what) {
        
        return Loc.phrase ( "click here: $0", what );

    }
    
    
    
    
    /**
     * Takes no argument yet is a method, so unlike noEntriesFound its value comes from a new
     * Loc.phrase call each time.
     */
    public static LocalizedString pleaseWait () {
        
        return Loc.phrase ( "Please wait" );

    }




    public static LocalizedString use (Object what) {
        
        return Loc.phrase ( "use $0", what );

    }
    
    


    /**
     * what goes into $0 and thanWhat into $1, so lessThan(a, b) reads 'a less than b'; greaterThan
     * keeps the same argument order.
     */
    public static LocalizedString lessThan (Object what, Object thanWhat) {

        return Loc.phrase ( "$0 less than $1", what, thanWhat );

    }




    public static LocalizedString greaterThan (Object what, Object thanWhat) {
        
        return Loc.phrase ( "$0 greater than $1", what, thanWhat );

    }




}
