/*
 * Checks that ProblemRegistry paths cover only their dot-separated sub-paths. A problem stored
 * under a child path counts only when sub-paths are requested. A sibling whose name merely starts
 * with the same text never counts, and clearing a path leaves that sibling until it is cleared
 * itself.
 */
package com.cyteto.v20.problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class ProblemRegistryTest {


    @Test
    public void pathsCoverTheirSubPathsOnly() {
        ProblemRegistry registry = ProblemRegistry.getInstance();
        String domain = ProblemUtils.makePath( "test", "registry" );
        assertEquals( "test.registry", domain );
        registry.addProblem( domain, "a.java", "first", null );
        registry.addProblem( domain, "a.java", "again", new RuntimeException() );
        registry.addProblem( ProblemUtils.makePath( domain, "Default", "Task" ), "Link", "bad link", null );
        // Appending text without a dot gives a sibling path that shares the prefix but must not
        // fall under the domain.
        registry.addProblem( domain + "Other", "b.java", "sibling", null );

        // Both a.java entries share the path and source, so only the later one remains, together
        // with its cause.
        Set<Problem> own = registry.getProblems( domain, false );
        assertEquals( 1, own.size() );
        Problem problem = own.iterator().next();
        assertEquals( "again", problem.getMessage() );
        assertTrue( problem.getCause() instanceof RuntimeException );
        assertEquals( 2, registry.getProblems( domain, true ).size() );

        registry.clearProblems( domain );
        assertTrue( registry.getProblems( domain, true ).isEmpty() );
        assertEquals( 1, registry.getProblems( domain + "Other", true ).size() );
        registry.clearProblems( domain + "Other" );
        assertTrue( registry.getProblems( "test", true ).isEmpty() );
    }

}
