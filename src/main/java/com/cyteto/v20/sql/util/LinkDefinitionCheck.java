/*
 * Validates how link and collection fields are declared in document templates. Each problem field
 * is reported both to the given log and to the problem registry. The three check overloads nest.
 * The datastore-level check walks every global template of the datastore, the template-level check
 * walks every field, and the field-level check applies the rules. Each level keeps going after a
 * failure and only clears a flag, so one call reports every bad field instead of stopping at the
 * first.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.J;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.problems.ProblemRegistry;
import com.cyteto.v20.problems.ProblemUtils;

public class LinkDefinitionCheck {


    /**
     * Root of every problem path registered here; makePath adds datastore, document type and field
     * name beneath it.
     */
    private static final String PROBLEM_DOMAIN = "bsm.templates.invalidLinkSpecs";


    public static boolean check( String datastoreName, Log log ) {

        // Starts true, so a datastore with no global templates passes.
        boolean ok = true;
        
        for ( DocumentTemplate template : Templates.getGlobalTemplates( datastoreName ) ) {
        
            // The nested check runs before ok is consulted, so later templates are still checked
            // and reported after one has failed.
            if ( !check( datastoreName, template, log ) ) {
                ok = false;
            }
        }
        
        return ok;
    }
    


    public static boolean check( String datastore, DocumentTemplate template, Log log ) {

        boolean ok = true;

        for ( DocumentField field : template ) {

            // Passes the template's type for the problem path, while the log message text uses the
            // field's own getDocumentType().
            if ( !check( datastore, template.getType(), field, log ) ) {
                ok = false;
            }
        }
        
        return ok;
    }



    public static boolean check( String datastore, String documentType, DocumentField field, Log log ) {

        // field type 7: link, 8: dynamic link
        if ( field.getType() == Value.COLLECTION ) {
            // A collection field fails here only when it has no DefaultType property, no allowed
            // document type and no UnspecifiedLinkType flag.
            Value defaultType = field.getProperty( "DefaultType" );
            if ( J.isNull( defaultType ) && J.isNull( field.getAllowedDocumentType() )
                    && !field.getUnspecifiedLinkType() ) {
                logError2( datastore, documentType, field, log );
                return false;
            } else {
                // A collection whose default entry type is a document link needs the same
                // AllowedDocumentType or UnspecifiedLinkType as a plain link. For example,
                // DefaultType set to a link with neither attribute passes the first test but fails
                // here.
                if ( field.getDefaultType() == Value.DOCUMENT_LINK ) {
                    if ( J.isNull( field.getAllowedDocumentType()) && !field.getUnspecifiedLinkType() ) {
                        logError( datastore, documentType, field, log );
                        return false;
                    }
                }
            }
        } else if ( field.getType() == Value.DOCUMENT_LINK ) {
            // DefaultType plays no part for a plain link field; only the allowed type or the
            // unspecified flag counts.
            if ( J.isNull( field.getAllowedDocumentType() ) && !field.getUnspecifiedLinkType() ) {
                logError( datastore, documentType, field, log );
                return false;
            } 
        }

        // Fields of any other type pass without checks.
        return true;
    }


    /**
     * Reports a link that lacks both AllowedDocumentType and UnspecifiedLinkType. The same text is
     * logged and stored in the registry under the field's problem path.
     */
    private static void logError( String datastore, String documentType, DocumentField field, Log log ) {

        LogMessage message = new LogMessage( LogLevel.ERROR, Loc.untranslated( "Field "
                + field.getDocumentType() + "." + field.getName() + " must either define AllowedDocumentType=\"...\" or UnspecifiedLinkType=\"1\"" ) );

        log.log( message );

        String problemPath = ProblemUtils.makePath( PROBLEM_DOMAIN, datastore, documentType, field.getName() );
        ProblemRegistry.getInstance().addProblem( problemPath, field.getName(),
                message.toString(), null );

    }


    /**
     * Variant for a collection field that also lacks DefaultType, so the message names all three
     * accepted attributes.
     */
    private static void logError2( String datastore, String documentType, DocumentField field, Log log ) {

        LogMessage message = new LogMessage(
                LogLevel.ERROR,
                Loc.untranslated( "Field "	+ field.getDocumentType() + "."	+ field.getName() 
                        + " must either define DefaultType=\"...\" or AllowedDocumentType=\"...\" or UnspecifiedLinkType=\"1\"" ) );

        log.log( message );

        String problemPath = ProblemUtils.makePath( PROBLEM_DOMAIN, datastore, documentType, field.getName() );
        ProblemRegistry.getInstance().addProblem( problemPath, field.getName(), message.toString(),
                null );

    }

}
