/*
 * Base for stores that run one SQL statement per call against a DataSource: each call borrows a
 * fresh connection, binds parameters, runs the statement and closes result set, statement and
 * connection in a finally block through JdbcHelper.cleanup. Reads go through select, where a
 * Creator builds each row object and a chain of EntityPopulators fills it, each handing its next
 * column index to the following one; unique wraps select and keeps the first row.
 */
package net.ixralia.core.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcAbstractStore {

	/**
	 * Named after the runtime subclass, so log lines show the concrete store.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private final DataSource datasource;

	@FunctionalInterface
	public interface Creator<T> {
		T create(ResultSet rs) throws SQLException;
	}

	@FunctionalInterface
	public interface EntityPopulator<T> {
		/**
		 * Reads the columns from index on into row, and returns the next column index.
		 */
		int populate(ResultSet rs, int index, T row) throws SQLException;
	}

	@FunctionalInterface
	public interface StatementValues<T> {
		/**
		 * Binds the parameters from pos on, and returns the next parameter index.
		 */
		int setValues(Connection con, PreparedStatement statement, int pos, int revision, T value)
				throws SQLException;
	}

	protected JdbcAbstractStore(DataSource datasource) {
		this.datasource = datasource;
	}

	protected Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}

	/**
	 * Binding starts at parameter 1 with revision 0; the value's StatementValues decides which
	 * parameters it fills.
	 */
	protected <T> void insert(String sql, T value, StatementValues<T> values) throws SQLException {
		// Taken before the try, so a failed connect leaves nothing to close.
		Connection con = getConnection();
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(sql);
			values.setValues(con, st, 1, 0, value);
			st.executeUpdate();
		} finally {
			JdbcHelper.cleanup(con, null, st);
		}
	}

	protected void delete(String sql, Object... parameters) throws SQLException {
		Connection con = getConnection();
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(sql);
			setParameters(st, parameters);
			st.executeUpdate();
		} finally {
			JdbcHelper.cleanup(con, null, st);
		}
	}

	protected <T> T unique(String sql, Creator<T> creator, EntityPopulator<T> populator, Object... parameters)
			throws SQLException {
		return unique(sql, creator, List.of(populator), parameters);
	}

	/**
	 * The first row, or null when there is none.
	 */
	protected <T> T unique(String sql, Creator<T> creator, List<EntityPopulator<T>> populators,
			Object... parameters) throws SQLException {
		// Every matching row is built before the first is taken; with three matches, two are built
		// and dropped.
		List<T> rows = select(sql, creator, populators, parameters);
		return rows.isEmpty() ? null : rows.getFirst();
	}

	/**
	 * Each row is made by the creator, then filled by the populators in turn, starting at the
	 * first column.
	 */
	protected <T> List<T> select(String sql, Creator<T> creator, List<EntityPopulator<T>> populators,
			Object... parameters) throws SQLException {
		Connection con = getConnection();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement(sql);
			setParameters(st, parameters);
			rs = st.executeQuery();
			List<T> rows = new ArrayList<>();
			while (rs.next()) {
				T row = creator.create(rs);
				// Restarts at column 1 for each row; with populators reading 2 and then 3 columns,
				// the first returns 3 and the second 6.
				int index = 1;
				for (EntityPopulator<T> populator : populators) {
					index = populator.populate(rs, index, row);
				}
				rows.add(row);
			}
			return rows;
		} finally {
			JdbcHelper.cleanup(con, rs, st);
		}
	}

	private void setParameters(PreparedStatement st, Object... parameters) throws SQLException {
		for (int i = 0; i < parameters.length; i++) {
			// JDBC parameters are 1-based, so parameters[0] binds to the first placeholder.
			st.setObject(i + 1, parameters[i]);
		}
	}

}
