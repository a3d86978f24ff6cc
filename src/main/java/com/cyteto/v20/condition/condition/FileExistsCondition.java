/*
 * Checks whether a directory holds at least one file matching a wildcard pattern, negates the
 * result on request, and reports the directory path joined with the pattern. A path that does not
 * exist, is not a directory or cannot be listed counts as no match.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.FileUtils;

import java.io.File;

public class FileExistsCondition extends AbstractCondition {


    public FileExistsCondition(
        String name, File directory, String filename, LocalizeableObject description, boolean not ) {

        super( name, description, not );
        this.directory = directory;
        this.filename = filename;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        ConditionResult.Type result = ConditionResult.Type.False;

        // A missing or non-directory path leaves the result False, so the negated form reports
        // True.
        if( directory.exists() && directory.isDirectory() ) {
            File[] files = directory.listFiles( FileUtils.wildcardFilter( filename ) );
            // listFiles returns null if the directory cannot be read
            result = files != null && files.length > 0 ? ConditionResult.Type.True : ConditionResult.Type.False;
        }

        if( not ) {
            result = ConditionResult.negate( result );
        }

		LocalizedString genericDescription = null;
		if( not ) {
			genericDescription = new LocalizedString(
				"Condition",
				"File '$0' does not exist",
				directory.getAbsolutePath() + File.separator + filename
			);
		} else {
			genericDescription = new LocalizedString(
				"Condition",
				"File '$0' exists",
				directory.getAbsolutePath() + File.separator + filename
			);
		}
        return createResult( result, genericDescription, fixedDescription, null, showMessageIf );

    }


    private File directory;
    private String filename;

}
