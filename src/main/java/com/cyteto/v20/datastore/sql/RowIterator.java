package com.cyteto.v20.datastore.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This interface supports the iteration over a SQL result.
 */
public interface RowIterator {

	/**
	 * Is called once for each row within the result.
	 * @param rowNumber The row number.
	 * @param resultSet The result set. Do not modify the result set (except for iteration).
	 * @throws SQLException In case of SQL errors.
	 */
	void iterate( int rowNumber, ResultSet resultSet ) throws SQLException;

}
