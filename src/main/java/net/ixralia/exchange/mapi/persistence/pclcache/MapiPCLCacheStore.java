/*
 * JDBC store for PCL cache entries in t_mapi_pclcache, keyed by replica GUID and a container item
 * id. The id is derived from the caller's global counter by toContainerItemId. store upserts an
 * entry, while get, contains and delete address a single row by that key. cleanOrphan removes at
 * most 1000 rows per call whose container item is missing. Each SQLException is rethrown as
 * ServerFault.
 */
package net.ixralia.exchange.mapi.persistence.pclcache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import javax.sql.DataSource;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.container.persistence.IntegerCreator;
import net.ixralia.core.jdbc.JdbcAbstractStore;
import net.ixralia.core.jdbc.JdbcHelper;
import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.repository.IMapiPCLCacheStore;

public class MapiPCLCacheStore extends JdbcAbstractStore implements IMapiPCLCacheStore {

	/**
	 * Upsert on the (replica_guid, container_item_id) key: a second store for the same key
	 * overwrites the four value columns instead of failing.
	 */
	private static final String INSERT = "INSERT INTO t_mapi_pclcache (" + MapiPCLCacheColumns.cols.names()
			+ ") VALUES (" + MapiPCLCacheColumns.cols.values()
			+ ") ON CONFLICT (replica_guid, container_item_id) DO UPDATE SET modification_nano = EXCLUDED.modification_nano, server_replica_guid = EXCLUDED.server_replica_guid, version = EXCLUDED.version, changekey_size = EXCLUDED.changekey_size";
	private static final String SELECT = "SELECT " + MapiPCLCacheColumns.cols.names()
			+ " FROM t_mapi_pclcache WHERE replica_guid=? AND container_item_id=?";
	private static final String EXISTS = "SELECT 1 FROM t_mapi_pclcache WHERE replica_guid=? AND container_item_id=?";
	private static final String DELETE = "DELETE FROM t_mapi_pclcache WHERE replica_guid=? AND container_item_id=?";
	/**
	 * Picks up to 1000 cache rows with no matching t_container_item by physical row id (ctid). It
	 * locks them and skips rows another transaction holds, so concurrent runs do not wait on each
	 * other. Materializing the CTE evaluates it once before the delete; any rows left over are
	 * handled by later calls.
	 */
	private static final String CLEAN_ORPHANS = """
			WITH orphaned_records AS materialized (
			    SELECT p.ctid
			    FROM t_mapi_pclcache p
			    LEFT JOIN t_container_item c ON p.container_item_id = c.id
			    WHERE c.id IS NULL
			    LIMIT 1000
			    FOR UPDATE OF p SKIP LOCKED
			)
			DELETE FROM t_mapi_pclcache
			USING orphaned_records
			WHERE t_mapi_pclcache.ctid = orphaned_records.ctid;
			""";

	/**
	 * Bounds one cleanup statement so a slow batch cannot hold the connection indefinitely.
	 */
	private static final int CLEAN_ORPHANS_TIMEOUT_SECONDS = 60;

	public MapiPCLCacheStore(DataSource ds) {
		super(ds);
		logger.debug("Created for ds {}", ds);
	}

	@Override
	public void store(UUID replicaGuid, Long globalCounter, MapiPCLCacheEntry entry) throws ServerFault {
		try {
			insert(INSERT, entry, MapiPCLCacheColumns.values(replicaGuid, toContainerItemId(globalCounter)));
		} catch (SQLException e) {
			throw new ServerFault(e);
		}

	}

	@Override
	public MapiPCLCacheEntry get(UUID replicaGuid, Long globalCounter) throws ServerFault {
		try {
			return unique(SELECT, rs -> new MapiPCLCacheEntry(), MapiPCLCacheColumns.populator(), replicaGuid,
					toContainerItemId(globalCounter));
		} catch (SQLException e) {
			throw new ServerFault(e);
		}
	}

	@Override
	public boolean contains(UUID replicaGuid, Long globalCounter) throws ServerFault {
		try {
			// No populators are needed because IntegerCreator.FIRST reads the selected constant.
			// The method returns true only when a row came back with that value 1.
			Integer exists = unique(EXISTS, IntegerCreator.FIRST, new ArrayList<>(0), replicaGuid,
					toContainerItemId(globalCounter));
			return exists != null && exists == 1;
		} catch (SQLException e) {
			throw new ServerFault(e);
		}
	}

	@Override
	public void delete(UUID replicaGuid, Long globalCounter) {
		try {
			delete(DELETE, replicaGuid, toContainerItemId(globalCounter));
		} catch (SQLException e) {
			throw new ServerFault(e);
		}
	}

	/**
	 * Returns the number of rows deleted by one batch, at most 1000. The statement and connection
	 * are released in the finally block even when execution fails.
	 */
	public long cleanOrphan() {
		PreparedStatement st = null;
		try {
			Connection con = getConnection();
			try {
				st = con.prepareStatement(CLEAN_ORPHANS);
				st.setQueryTimeout(CLEAN_ORPHANS_TIMEOUT_SECONDS);
				return st.executeUpdate();
			} finally {
				JdbcHelper.cleanup(con, null, st);
			}
		} catch (SQLException e) {
			throw new ServerFault(e);
		}
	}

	// reverses the order of the low 6 bytes
	private long toContainerItemId(long l) {
		// Example: 0x010203040506 becomes 0x060504030201. The two highest bytes of the input are
		// discarded, so counters differing only there map to the same id.
		return ((l & 0xFFL) << 40) | (((l >>> 8) & 0xFFL) << 32) | (((l >>> 16) & 0xFFL) << 24)
				| (((l >>> 24) & 0xFFL) << 16) | (((l >>> 32) & 0xFFL) << 8) | ((l >>> 40) & 0xFFL);
	}

}
