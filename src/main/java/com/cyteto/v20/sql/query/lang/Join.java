/*
 * A non-negated equality between two columns, rendered after ON by Delete.addFromClause.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.common.Comparator;

public class Join extends Compare {

    public Join( Column column1, Column column2 ) {
        super( false, column1, Comparator.Type.Equal, column2 );
    }
}
