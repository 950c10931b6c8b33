/*
 * Checks the Postgres store: a second store for the same key replaces the first, the key reads
 * back, a neighbouring counter is absent, and after delete get gives null and contains false.
 */
package net.ixralia.exchange.mapi.persistence.pclcache;

import static net.ixralia.exchange.mapi.persistence.PclTestSupport.fields;
import static net.ixralia.exchange.mapi.persistence.PclTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.persistence.PclTestSupport;

import org.junit.jupiter.api.Test;

class MapiPCLCacheStoreTest {

	@Test
	void storeOverwritesAndGetContainsDeleteFollow() throws Exception {
		MapiPCLCacheStore store = new MapiPCLCacheStore(PclTestSupport.dataSource());
		UUID replica = UUID.randomUUID();
		UUID server = UUID.randomUUID();
		// Six distinct bytes make any reordering visible in the stored column.
		long counter = 0x010203040506L;

		store.store(replica, counter, new MapiPCLCacheEntry(1, UUID.randomUUID(), 2, 20));
		store.store(replica, counter, new MapiPCLCacheEntry(3, server, 4, 22));
		assertEquals(List.of(3L, server, 4L, 22), fields(store.get(replica, counter)));
		// The counter's six bytes are stored reversed: 0x010203040506 comes back from
		// container_item_id as 0x060504030201.
		assertEquals(0x060504030201L,
				sql("SELECT container_item_id FROM t_mapi_pclcache WHERE replica_guid = ?", replica));
		assertTrue(store.contains(replica, counter));
		assertFalse(store.contains(replica, counter + 1));

		store.delete(replica, counter);
		assertNull(store.get(replica, counter));
		assertFalse(store.contains(replica, counter));
	}

}
