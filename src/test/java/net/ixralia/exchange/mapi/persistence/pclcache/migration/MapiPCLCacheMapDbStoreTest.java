/*
 * Checks that a MapDb entry survives closing and reopening the mailbox's database, reads back with
 * a change key size of 22 trimming the version to its low six bytes, and is gone after delete; the
 * mailbox's files are removed whatever the outcome.
 */
package net.ixralia.exchange.mapi.persistence.pclcache.migration;

import static net.ixralia.exchange.mapi.persistence.PclTestSupport.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.ixralia.exchange.mapi.api.MapiPCLCacheEntry;
import net.ixralia.exchange.mapi.persistence.PclTestSupport;

import org.junit.jupiter.api.Test;

class MapiPCLCacheMapDbStoreTest {

	@Test
	void entriesOutliveCloseAndKeepTheVersionBytesOfTheChangeKey() {
		MapiPCLCacheMapDbStore store = MapiPCLCacheMapDbStore.get();
		UUID mailbox = UUID.randomUUID();
		UUID server = UUID.randomUUID();
		try {
			store.store(mailbox, 5L, new MapiPCLCacheEntry(1, server, 0x0A0B0C0D0E0F1011L, 22));
			// Close then reopen, so the reads that follow go through a newly opened database.
			store.close(mailbox);
			store.getMapDB(mailbox);

			// 22 - 16 bytes of guid leave the 6 low bytes of the version
			assertEquals(List.of(1L, server, 0x0C0D0E0F1011L, 22), fields(store.get(mailbox, 5L)));
			assertTrue(store.contains(mailbox, 5L));
			assertFalse(store.contains(mailbox, 6L));

			store.delete(mailbox, 5L);
			assertNull(store.get(mailbox, 5L));
			assertFalse(store.contains(mailbox, 5L));
		} finally {
			PclTestSupport.removeMapDb(mailbox);
		}
	}

}
