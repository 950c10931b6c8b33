/*
 * Describes the six t_mapi_pclcache columns and binds MapiPCLCacheEntry to them. The column order
 * in cols must match the order in which values writes parameters and populator reads results. The
 * store builds its INSERT and SELECT text from cols, so a reordered or added column must be
 * changed in all three places.
 */
package net.ixralia.exchange.mapi.persistence.pclcache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import net.ixralia.core.jdbc.Columns;
import net.ixralia.core.jdbc.JdbcAbstractStore;
import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;

public class MapiPCLCacheColumns {

	public static final Columns cols = Columns.create().col("replica_guid") // 00 UUID
			.col("container_item_id") // 01 Long
			.col("modification_nano") // 02 Long
			.col("server_replica_guid") // 03 UUID
			.col("version") // 04 Long
			.col("changekey_size") // 05 Short
	;

	/**
	 * The two key columns come from the arguments rather than from the entry. The method returns
	 * the next free parameter index; for example, pos 1 binds parameters 1 to 6 and returns 7.
	 */
	public static JdbcAbstractStore.StatementValues<MapiPCLCacheEntry> values(UUID replicaUid, Long itemId) {
		return new JdbcAbstractStore.StatementValues<MapiPCLCacheEntry>() {

			@Override
			public int setValues(Connection con, PreparedStatement insert, int pos, int revision, MapiPCLCacheEntry v)
					throws SQLException {
				int valueIndex = pos;

				insert.setObject(valueIndex++, replicaUid); // 00 UUID
				insert.setLong(valueIndex++, itemId); // 01 Long
				insert.setLong(valueIndex++, v.getModificationNanos()); // 02 Long
				insert.setObject(valueIndex++, v.getServerReplicaGuid()); // 03 UUID
				insert.setLong(valueIndex++, v.getVersion()); // 04 Long
				// The cast keeps only the low 16 bits of the change-key size before it is stored
				// in the smallint column.
				insert.setShort(valueIndex++, (short) v.getChangekeySize()); // 05 Short

				return valueIndex;
			}

		};
	}

	/**
	 * The SELECT returns all six columns, but the key is already known to the caller, so the first
	 * two are skipped. For example, index 1 reads columns 3 to 6 and returns 7.
	 */
	public static JdbcAbstractStore.EntityPopulator<MapiPCLCacheEntry> populator() {
		return (ResultSet rs, int index, MapiPCLCacheEntry row) -> {
			int valueIndex = index;
			valueIndex++; // 00 UUID, not read back
			valueIndex++; // 01 Long, not read back
			row.setModificationNanos(rs.getLong(valueIndex++)); // 02 Long
			row.setServerReplicaGuid(rs.getObject(valueIndex++, UUID.class)); // 03 UUID
			row.setVersion(rs.getLong(valueIndex++)); // 04 Long
			row.setChangekeySize(rs.getShort(valueIndex++)); // 05 Short
			return valueIndex;
		};
	}
}
