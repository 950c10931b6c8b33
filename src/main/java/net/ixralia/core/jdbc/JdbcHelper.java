package net.ixralia.core.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcHelper {

	private static final Logger logger = LoggerFactory.getLogger(JdbcHelper.class);

	/**
	 * Closes whatever is not null, result set first, and logs a failure instead of throwing.
	 */
	public static void cleanup(Connection con, ResultSet rs, Statement st) {
		for (AutoCloseable c : new AutoCloseable[] { rs, st, con }) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				logger.warn("Not able to close {}", c, e);
			}
		}
	}

}
