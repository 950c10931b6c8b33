/*
 * Lazily opens, once per JVM, the test database from the pcl.jdbc.url system property, runs the
 * schema script in it and registers it as the provider's mailbox data source, in the same order as
 * Main. sql runs ad hoc statements against it; fields flattens an entry into a list for equality
 * checks; removeMapDb closes a mailbox's MapDb and deletes its files.
 */
package net.ixralia.exchange.mapi.persistence;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.persistence.pclcache.migration.MapiPCLCacheMapDbStore;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The database that test.sh gives in pcl.jdbc.url, with the schema applied and handed to the
 * SYSTEM context as the program's start does.
 */
public class PclTestSupport {

	private static DataSource dataSource;

	public static synchronized DataSource dataSource() throws Exception {
		// synchronized plus the null check makes the schema run once even when tests race.
		if (dataSource == null) {
			PGSimpleDataSource ds = new PGSimpleDataSource();
			ds.setURL(System.getProperty("pcl.jdbc.url"));
			try (Connection con = ds.getConnection()) {
				con.createStatement().execute(new String(
						PclTestSupport.class.getResourceAsStream("/pclcache-schema.sql").readAllBytes()));
			}
			ServerSideServiceProvider.setMailboxDataSources(List.of(ds));
			dataSource = ds;
		}
		return dataSource;
	}

	/**
	 * Runs the statement and returns the first column of its first row, or the update count.
	 */
	public static long sql(String sql, Object... parameters) throws Exception {
		try (Connection con = dataSource().getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				st.setObject(i + 1, parameters[i]);
			}
			if (!st.execute()) {
				return st.getUpdateCount();
			}
			ResultSet rs = st.getResultSet();
			// An empty result gives -1.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	public static List<Object> fields(MapiPCLCacheEntry entry) {
		return List.of(entry.getModificationNanos(), entry.getServerReplicaGuid(), entry.getVersion(),
				entry.getChangekeySize());
	}

	public static void removeMapDb(UUID mailbox) {
		MapiPCLCacheMapDbStore.get().close(mailbox);
		// Matches any file whose name contains the mailbox id, so every file of that mailbox goes.
		for (File f : MapiPCLCacheMapDbStore.ROOT.listFiles((dir, name) -> name.contains(mailbox.toString()))) {
			f.delete();
		}
	}

}
