package net.ixralia.core.container.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.ixralia.core.jdbc.JdbcAbstractStore.Creator;

public class IntegerCreator implements Creator<Integer> {

	/**
	 * The first column of the row, as an Integer.
	 */
	public static final IntegerCreator FIRST = new IntegerCreator();

	@Override
	public Integer create(ResultSet rs) throws SQLException {
		return rs.getInt(1);
	}

}
